// Stand-in for MuPDF's com.artifex.mupdf.fitz.Matrix: only the uniform scale that
// AndroidDrawDevice.fitPageWidth makes.
package com.artifex.mupdf.fitz;

public class Matrix {
    public float a, b, c, d, e, f;

    public Matrix(float scale) {
        a = d = scale;
    }
}
