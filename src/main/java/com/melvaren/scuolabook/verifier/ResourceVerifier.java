/*
 * Decides whether a book's content is present in a FileStore, using the folder, file name and type
 * from its BookFile. isAvailable calls checkContent, which accepts "plus" books without looking at
 * storage. Quiz books need files in subdirectories of the folder's "quiz/" path; any other book
 * needs folder plus file name to be a directory or a file. A null folder makes ensurePathSet throw
 * FileNotFoundException, which isAvailable turns into false.
 */
package com.melvaren.scuolabook.verifier;

import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.storage.FileStore;

import java.io.FileNotFoundException;

/**
 * A resource verifier check if the client has got the resource we need to run
 * the client
 */
public class ResourceVerifier {
    private FileStore storage;
    private BookFile settings;

    public ResourceVerifier(FileStore storage, BookFile settings) {
        this.storage = storage;
        this.settings = settings;
    }

    private boolean existsInStorage(String path) throws FileNotFoundException {
        ensurePathSet();
        // The folder and the name are joined directly, so folder "books/x/" and name "a.pdf" give
        // "books/x/a.pdf".
        String targetPath = settings.getFolder() + path;
        return storage.isDirectory2(targetPath) || storage.isFile2(targetPath);
    }

    private boolean isSkipped() {
        return true;
    }

    private boolean checkContent() throws FileNotFoundException {
        if (settings.isPlus()){
            return isSkipped();
        }
        if (settings.isQuiz()){
            return checkQuizExists();
        }
        return existsInStorage(settings.getFileName());
    }

    private boolean checkQuizExists() throws FileNotFoundException {
        ensurePathSet();
        return storage.hasFilesInSubdirectories(settings.getFolder() + "quiz/");
    }

    private void ensurePathSet() throws FileNotFoundException {
        if (settings.getFolder() == null) {
            throw new FileNotFoundException("Path for: " + settings.getFileName() + " cannot be null");
        }
    }

    public boolean isAvailable() {
        try {
            return checkContent();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
