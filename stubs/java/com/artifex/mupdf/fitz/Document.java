// Stand-in for MuPDF's com.artifex.mupdf.fitz.Document: opens a PDF with Apache PDFBox instead of
// the native fitz library. Only the members MuPDFCore calls.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

public class Document {
    final PDDocument pdf;
    final PDFRenderer renderer;

    private Document(PDDocument pdf) {
        this.pdf = pdf;
        this.renderer = new PDFRenderer(pdf);
    }

    /** magic is the file name or mime type hint of the buffer; only PDF is read here. */
    public static Document openDocument(byte[] buffer, String magic) {
        try {
            return new Document(Loader.loadPDF(buffer));
        } catch (IOException e) {
            throw new RuntimeException("cannot open document: " + e.getMessage(), e);
        }
    }

    public static Document openDocument(String filename) {
        try {
            return new Document(Loader.loadPDF(new File(filename)));
        } catch (IOException e) {
            throw new RuntimeException("cannot open document: " + filename, e);
        }
    }

    public int countPages() {
        return pdf.getNumberOfPages();
    }

    /** Throws for an index outside 0..countPages()-1, as fitz does. */
    public Page loadPage(int number) {
        if (number < 0 || number >= countPages())
            throw new IllegalArgumentException("invalid page number: " + number);
        return new Page(this, number);
    }

    /** Lays out reflowable documents; a PDF has a fixed layout, so nothing changes. */
    public void layout(float width, float height, float em) {
    }
}
