/*
 * Class marked as a Guice singleton that declares no members.
 */
package com.melvaren.scuolabook.module;

import com.google.inject.Singleton;

@Singleton
public class ConfigModule {
}
