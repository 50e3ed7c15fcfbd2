package com.melvaren.scuolabook.storage;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

/**
 * The file store interface used to read and write file content on mobile devices.
 */
public interface FileStore {

    /**
     * destination is a directory and is created when absent. A failed extraction throws.
     */
    void unzip(InputStream inputStream, String destination) throws IOException;

    boolean isDirectory2(String path);

    boolean saveBitmap(String path, Bitmap bitmap);

    /**
     * Returns false when the text could not be written.
     */
    boolean writeText(String path, String content);

    void deleteFile(String path);

    boolean copyFile(String src, String destination);

    /**
     * Clears the {@code path} directory subdirectories
     *
     * @param path directory path for deleting children files.
     */
    void clearDirectory(String path);

    /**
     * Renames the file having the filepath in {@code oldPath} with the {@code newPath}
     *
     * @param oldPath file path to rename
     * @param newPath the new file path
     */
    void renameFile(String oldPath, String newPath);

    /**
     * Checks the existence of {@code path} directory. If the directory does not exist or is not a
     * directory, a new directory called {@code path} is created.
     *
     * @param path the directory path to check
     * @return {@code true} if the {@code path} is directory, {@code false} otherwise.
     */
    boolean ensureDirectory(String path);

    /**
     * checks whether the MD5 of the file at {@code path} is equal to the expected {@code md5} value.
     *
     * @param path the file path where to check the MD5.
     * @param md5  the expected MD5 value, as lowercase hex
     * @return {@code true} when the two MD5 values are equals. Otherwise return {@code false}.
     */
    boolean checkMd5(String path, String md5);

    /**
     * Returns the whole file in Base64, or an empty string when reading fails.
     */
    String readBase64(String path);

    /**
     * Extracts the archive at zipPath into the directory destination.
     */
    void unzipFile(String zipPath, String destination) throws IOException;

    String readText(String path) throws IOException;

    boolean isFile2(String path);

    /**
     * Only direct child directories of rootPath are inspected, not deeper levels.
     */
    boolean hasFilesInSubdirectories(String rootPath);
}
