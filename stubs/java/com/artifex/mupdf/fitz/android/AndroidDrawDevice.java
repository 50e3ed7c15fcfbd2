// Stand-in for MuPDF's com.artifex.mupdf.fitz.android.AndroidDrawDevice: renders a page with
// Apache PDFBox into a java.awt BufferedImage (headless) and copies the pixels into an android
// Bitmap (ARGB_8888).
package com.artifex.mupdf.fitz.android;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.PdfBoxRaster;
import com.artifex.mupdf.fitz.Rect;

public class AndroidDrawDevice {

    /** The page drawn on white at the matrix's scale. */
    public static Bitmap drawPage(Page page, Matrix ctm) {
        int[] size = new int[2];
        int[] pixels = PdfBoxRaster.render(page, ctm.a, size);
        return Bitmap.createBitmap(pixels, size[0], size[1], Bitmap.Config.ARGB_8888);
    }

    /** A matrix that scales the page to the given width in pixels. */
    public static Matrix fitPageWidth(Page page, int width) {
        Rect bounds = page.getBounds();
        return new Matrix(width / (bounds.x1 - bounds.x0));
    }
}
