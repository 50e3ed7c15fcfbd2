// Part of the stand-in for MuPDF's fitz library (not a fitz class): rasterises a Page with Apache
// PDFBox into a headless java.awt BufferedImage, for AndroidDrawDevice.
package com.artifex.mupdf.fitz;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

public final class PdfBoxRaster {
    private PdfBoxRaster() {
    }

    /**
     * The page at the given scale as ARGB pixels, row by row, on white; size receives width and
     * height in pixels.
     */
    public static int[] render(Page page, float scale, int[] size) {
        Rect bounds = page.getBounds();
        int w = Math.max(1, Math.round((bounds.x1 - bounds.x0) * scale));
        int h = Math.max(1, Math.round((bounds.y1 - bounds.y0) * scale));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setBackground(Color.WHITE); // PDFBox clears the page with the background colour
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            synchronized (page.doc) {
                page.doc.renderer.renderPageToGraphics(page.number, g, scale);
            }
        } catch (IOException e) {
            throw new RuntimeException("cannot draw page " + page.number, e);
        } finally {
            g.dispose();
        }
        size[0] = w;
        size[1] = h;
        return image.getRGB(0, 0, w, h, null, 0, w);
    }
}
