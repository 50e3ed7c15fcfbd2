/*
 * Builds the bundled guide book, copies its cover and manual from raw resources into storage and
 * keeps a copy in the book database. getGuideBook looks up the record with ref "guide", deletes it
 * when its serial is not 9, builds and saves a new one, and closes the repository before
 * returning. The three attachments are made by the AttachmentFactory with the enabled flag already
 * set.
 */
package com.melvaren.scuolabook.builder;

import android.content.Context;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.StoragePaths;
import com.melvaren.scuolabook.database.BookDao;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.exception.DataException;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.model.BookFile.FileType;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class GuideBookProvider {
    private BookDao bookRepository;
    private AttachmentFactory attachmentFactory;

    public GuideBookProvider(DatabaseAccess source, FileStore storage) {
        this.bookRepository = source.getBookDao();
        this.attachmentFactory = new AttachmentFactory(storage);
    }

    // Write input stream data to file
    private void copyStream(InputStream input, String path) {

        try {
            // A path with no parent makes getParentFile return null. That NullPointerException is
            // caught below like any other failure.
            new File(path).getParentFile().mkdirs();
            BufferedOutputStream bos;
            FileOutputStream fis = new FileOutputStream(path);
            // The file is copied in 8 KiB chunks.
            byte[] buffer = new byte[8 * 1024];

            bos = new BufferedOutputStream(fis, buffer.length);
            int read;
            while ((read = input.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, read);
            }
            bos.flush();
            bos.close();
            fis.close();

        } catch (Exception ex) {
            // After a failure the copy stops and is only reported, so a partly written file may
            // remain.
            ViewUtils.handleException(ex);
        }
    }

    private BookEntry buildGuideBook(Context context) {

        // getGuideBook rebuilds stored copies whose getSerial() is not 9, so the fixed values here
        // must stay in step with that check.
        BookEntry guide = new BookEntry(null, BookEntry.BookSource.SB, "guide",
                "Guida all'utilizzo di Scuolabook", "Manuale",
                "Editrice Esempio", 40, 3.8f,
                9, 9, 0, 0, 0, 0, 0, 0, 0, "pdf", "");

        // The guide directory is passed as both the book directory and the file url.
        BookFile manual = attachmentFactory.newFlaggedAttachment(FileType.PDF,
                StoragePaths.guideDir, "manuale.pdf",
                StoragePaths.guideDir);
        guide.setCurrentLicence(manual); // pdf

        BookFile cover = attachmentFactory.newFlaggedAttachment(FileType.LOW_RES_IMAGE,
                StoragePaths.guideDir, "guida_cover.png",
                StoragePaths.guideDir);
        guide.setPendingLicence(cover);

        // Both images use the name "guida_cover.png", and only the low-res cover's path gets a
        // copied file below.
        BookFile file = attachmentFactory.newFlaggedAttachment(FileType.HIGH_RES_IMAGE,
                StoragePaths.guideDir, "guida_cover.png",
                StoragePaths.guideDir);
        guide.setActiveLicence(file); // High-res image

        // Copy the bundled cover and manual to their storage paths
        InputStream input1 = context.getApplicationContext().getResources().openRawResource(R.raw.guida_cover);
        // The copy runs after the attachments are made, because their full paths decide where the
        // resources are written.
        copyStream(input1, cover.getFullPath());

        InputStream input2 = context.getApplicationContext().getResources().openRawResource(R.raw.manuale);
        copyStream(input2, manual.getFullPath());
        return guide;
    }

    /**
     * Getting guide book from db, rebuilding it if missing or outdated
     */
    public BookEntry getGuideBook(Context context) {

        BookEntry guide;
        bookRepository.openReadable();
        guide = bookRepository.findByRef("guide");
        // An outdated stored guide is deleted so it gets rebuilt below.
        if (guide != null && guide.getSerial() != 9) {
            bookRepository.deleteBook(guide);
            guide = null;
        }
        // If saveBook throws DataException, the built guide is still returned without being saved.
        if (guide == null)
            try {
                guide = buildGuideBook(context);
                bookRepository.saveBook(guide);
            } catch (DataException ex1) {
                ex1.printStackTrace();
            }
        // If the guide still lacks serial 9, it is deleted, rebuilt and saved again.
        if (guide.getSerial() != 9)
            try {
                bookRepository.deleteBook(guide);
                guide = buildGuideBook(context);
                bookRepository.saveBook(guide);
            } catch (DataException ex2) {
                ex2.printStackTrace();
            }
        bookRepository.close();
        return guide;
    }
}
