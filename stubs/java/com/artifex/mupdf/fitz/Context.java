// Stand-in for MuPDF's com.artifex.mupdf.fitz.Context (the fitz library is not served by the
// package registries): init() loads the native library as the library does; here that is the
// C stand-in stubs/native/mupdf_java.c, which holds MuPDFCore's natives.
package com.artifex.mupdf.fitz;

public class Context {
    private static boolean inited = false;

    public static synchronized void init() {
        if (!inited) {
            System.loadLibrary("mupdf_java");
            inited = true;
        }
    }
}
