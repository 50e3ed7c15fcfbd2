/*
 * Guice-singleton provider returning a freshly constructed SyncTask on every call.
 */
package com.melvaren.scuolabook.module;

import com.google.inject.Singleton;
import com.melvaren.scuolabook.network.SyncTask;

@Singleton
public class ServiceModule {
    public SyncTask provideService() {
        return new SyncTask();
    }
}
