/*
 * Checks when a book counts as licensed, and that an unlicensed book's PDF is never opened. The
 * helper bookWithPdf builds a book whose current licence is a PDF attachment, with or without an
 * activation key and with or without the file written to disk, so each test can vary one condition
 * at a time. The last test hands such a book to DocumentLoader with a factory that only records
 * whether it was called.
 */
package com.melvaren.scuolabook.model;

import static org.junit.Assert.*;

import com.artifex.mupdf.fitz.IMuPDFCore;
import com.melvaren.scuolabook.builder.AttachmentFactory;
import com.melvaren.scuolabook.model.BookFile.FileType;
import com.melvaren.scuolabook.module.DocumentFactory;
import com.melvaren.scuolabook.storage.LocalFileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * Within a test, every helper call uses this one store, so the file written in bookWithPdf is
     * the one the attachment's full path points at.
     */
    private final LocalFileStore store = new LocalFileStore();
    private final UserAccount owner = new UserAccount(1, "mario", "Mario", "", "", "", true, false, 0, "S1");

    private BookEntry bookWithPdf(String ref, String actKey, boolean fileOnDisk) {
        BookEntry book = new BookEntry(owner, BookEntry.BookSource.SB, ref, "Titolo", "Autore", "Editore",
                10, 1f, 1, 1, 0, 1, 1, 1, 1, 1, 0, "pdf", "");
        BookFile pdf = new AttachmentFactory(store).newAttachment(1, FileType.PDF, book.getStoragePath(),
                ref + ".pdf", "http://host/" + ref + ".pdf", 10, "md5");
        pdf.setActKey(actKey);
        // Passing false leaves no file at the attachment's path, which is the noFile case below.
        if (fileOnDisk) store.writeText(pdf.getFullPath(), "%PDF");
        book.setCurrentLicence(pdf);
        return book;
    }

    @Test
    public void bookWithoutAnActivationKeyOrItsFileIsNotLicensed() {
        // Each book lacks exactly one of the two conditions: first no key with the file present,
        // then a key with no file.
        assertFalse(bookWithPdf("noKey", null, true).isLicensed());
        assertFalse(bookWithPdf("noFile", "0a1b", false).isLicensed());
    }

    @Test
    public void bookWithoutLicenceFileIsNeitherLicensedNorActivated() {
        BookEntry book = new BookEntry(owner, BookEntry.BookSource.SB, "none", "T", "A", "E",
                10, 1f, 1, 1, 0, 1, 1, 1, 1, 1, 0, "pdf", "");
        assertFalse(book.isLicensed());
        assertFalse(book.isActivated());
    }

    @Test
    public void guideIsLicensedWithoutAnyKey() {
        BookEntry guide = new BookEntry(null, BookEntry.BookSource.SB, "guide", "Guida", "Manuale", "E",
                40, 3.8f, 9, 9, 0, 0, 0, 0, 0, 0, 0, "pdf", "");
        assertTrue(guide.isLicensed());
    }

    @Test
    public void unverifiedLicenceNeverOpensTheDocument() {
        // A one-element array, because the anonymous factory can capture only effectively final
        // locals but may still change an element.
        final boolean[] opened = {false};
        DocumentFactory factory = new DocumentFactory() {
            @Override
            public IMuPDFCore openDocument(String path, long key, int flags) {
                opened[0] = true;
                return null;
            }

            @Override
            public IMuPDFCore openDocument(String path, int flags) {
                opened[0] = true;
                return null;
            }
        };
        DocumentLoader loader = new DocumentLoader(RuntimeEnvironment.getApplication(), factory,
                bookWithPdf("locked", null, true), null, "device");
        assertFalse(opened[0]);
        assertNull(loader.getDocument());
        assertFalse(loader.isValidPage(1));
    }
}
