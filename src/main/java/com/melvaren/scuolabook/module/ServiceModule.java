package com.melvaren.scuolabook.module;

import com.google.inject.v;
import com.melvaren.scuolabook.network.SyncTask;

@v
public class ServiceModule {
    public SyncTask provideService() {
        return new SyncTask();
    }
}
