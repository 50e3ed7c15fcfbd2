package com.artifex.mupdf.fitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.melvaren.scuolabook.exception.NetworkException;
import com.melvaren.scuolabook.module.DocumentFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MuPDFCoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File pdf;

    /** A two-page A4 PDF whose first page has a black square in its top-left quarter. */
    @Before
    public void setUp() throws Exception {
        Context.init(); // as activity.MainActivity.onResume does
        pdf = tmp.newFile("guide.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage first = new PDPage(PDRectangle.A4);
            doc.addPage(first);
            doc.addPage(new PDPage(PDRectangle.A4));
            try (PDPageContentStream cs = new PDPageContentStream(doc, first)) {
                cs.addRect(0, 421, 297, 421);
                cs.fill();
            }
            doc.save(pdf);
        }
    }

    @Test
    public void guideOpensWithoutKeyAndRendersPagesToTheRequestedWidth() throws Exception {
        IMuPDFCore core = new DocumentFactory().openDocument(pdf.getPath(), 256);

        assertEquals(2, (int) core.getPageCount());
        Bitmap page = core.drawPageBmp(0, 300, 500, 0, 0, 300, 500);
        assertEquals(300, page.getWidth());
        assertEquals(Math.round(PDRectangle.A4.getHeight() * 300 / PDRectangle.A4.getWidth()), page.getHeight());
        assertEquals(Color.BLACK, page.getPixel(50, 50));
        assertEquals(Color.WHITE, page.getPixel(250, 400));
        assertEquals(300, core.drawPageBmp(1, 300, 500, 0, 0, 300, 500).getWidth());
    }

    @Test
    public void pageSizeIsMeasuredFromThePage() throws Exception {
        IMuPDFCore core = new DocumentFactory().openDocument(pdf.getPath(), 256);

        PointF size = core.getPageSize(1);
        assertEquals(PDRectangle.A4.getWidth(), size.x, 0.01f);
        assertEquals(PDRectangle.A4.getHeight(), size.y, 0.01f);
    }

    @Test
    public void guideOpensFromBytes() throws Exception {
        IMuPDFCore core = new DocumentFactory().openDocument(pdf.getPath(), 256);

        core.openGuide(Files.readAllBytes(pdf.toPath()));
        assertEquals(2, core.countPages());
    }

    @Test
    public void bookWithAKeyIsRefused() {
        try {
            new DocumentFactory().openDocument(pdf.getPath(), 1234567L, 256);
            fail("a protected book opened");
        } catch (NetworkException expected) {
            assertTrue(expected.getMessage().contains(pdf.getPath()));
        }
    }
}
