/*
 * Reports a status code and each loaded bitmap with its order position.
 */
package com.melvaren.scuolabook.callback;

import android.graphics.Bitmap;

public interface ImageLoadListener {
    void onStatus(int status);

    void onImageLoaded(int order, Bitmap bitmap);
}
