package com.melvaren.scuolabook.module;

import com.google.inject.v;
import com.melvaren.scuolabook.network.ThumbnailLoadTask;

@v
public class ComponentModule {
    public ThumbnailLoadTask provideComponent(ThumbnailLoadTask.ThumbnailListener l) {
        return new ThumbnailLoadTask(l);
    }
}
