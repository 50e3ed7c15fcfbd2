// Stand-in for MuPDF's com.artifex.mupdf.fitz.Page: one page of a Document read by Apache PDFBox.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class Page {
    Document doc;
    final int number;

    Page(Document doc, int number) {
        this.doc = doc;
        this.number = number;
    }

    /** The page box in points (the crop box, turned by the page rotation), origin at 0,0. */
    public Rect getBounds() {
        PDPage page = doc.pdf.getPage(number);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return new Rect(0, 0, turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
    }

    /** Releases the page; it can not be used afterwards. */
    public void destroy() {
        doc = null;
    }
}
