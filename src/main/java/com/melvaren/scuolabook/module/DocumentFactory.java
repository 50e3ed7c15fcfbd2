/*
 * Opens a document at a path by constructing a MuPDFCore with the given flags, optionally with a
 * time threshold, and returns it typed only as IMuPDFCore.
 */
package com.melvaren.scuolabook.module;

import com.artifex.mupdf.fitz.IMuPDFCore;
import com.artifex.mupdf.fitz.MuPDFCore;
import com.melvaren.scuolabook.exception.NetworkException;

/**
 * Factory class for {@link IMuPDFCore}.
 */
public class DocumentFactory {
    public IMuPDFCore openDocument(String path, int flags) throws NetworkException {
        return new MuPDFCore(path, flags);
    }

    public IMuPDFCore openDocument(String path, long timeThreshold, int flags) throws NetworkException {
        return new MuPDFCore(path, timeThreshold, flags);
    }
}
