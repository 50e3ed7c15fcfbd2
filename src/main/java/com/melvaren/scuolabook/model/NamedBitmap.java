/*
 * Pairs a bitmap with a name; both are set once in the constructor and have no setters.
 */
package com.melvaren.scuolabook.model;

import android.graphics.Bitmap;

public class NamedBitmap {
    private Bitmap bitmap;
    private String name;

    public NamedBitmap(String name, Bitmap bitmap) {
        this.name = name;
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getName() {
        return name;
    }
}
