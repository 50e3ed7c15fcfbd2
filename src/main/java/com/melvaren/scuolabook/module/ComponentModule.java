/*
 * Guice-singleton provider that constructs a new ThumbnailLoadTask around the given listener on
 * every call.
 */
package com.melvaren.scuolabook.module;

import com.google.inject.Singleton;
import com.melvaren.scuolabook.network.ThumbnailLoadTask;

@Singleton
public class ComponentModule {
    public ThumbnailLoadTask provideComponent(ThumbnailLoadTask.ThumbnailListener l) {
        return new ThumbnailLoadTask(l);
    }
}
