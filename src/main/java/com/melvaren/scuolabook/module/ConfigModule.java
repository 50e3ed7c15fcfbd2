package com.melvaren.scuolabook.module;

import com.google.inject.v;

@v
public class ConfigModule {
}
