/*
 * Implements the file store with java.io on device storage, and its static helpers build per-user
 * paths under StoragePaths.storageDir. Extraction starts in unzipFile, which opens the archive and
 * hands the stream to unzip. unzip creates the destination and trims the base path against each
 * entry's folders. It then skips entries whose canonical path leaves the destination and copies
 * the rest through writeZipEntry. saveBitmap, writeText, copyFile, checkMd5 and readBase64 catch
 * their own failures, pass them to ViewUtils.handleException and return false or an empty string,
 * while readText, unzip and unzipFile throw.
 */
package com.melvaren.scuolabook.storage;

import com.melvaren.scuolabook.StoragePaths;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The file store used on local mobile device storage.
 */

public class LocalFileStore implements FileStore, Serializable{

    /**
     * Tag for the Log.d calls in unzip and unzipFile.
     */
    public final String tag = LocalFileStore.class.getSimpleName();

    /**
     * Page "0" leaves the page part empty: for user u, page 12 and id a1 the result is
     * storageDir/u/gallery/annotations/12_a1.png, and for page 0 it is
     * storageDir/u/gallery/annotations/_a1.png.
     */
    public static String getAnnotationImagePath(String userName, String pageNumber, String annotationId) {
        String base = String.format("%s/%s_%s.png", "gallery/annotations",
                pageNumber.equals("0") ? "" : pageNumber, annotationId);
        return joinPath(userName, base);
    }

    /**
     * Prefixes a relative path with the storage directory and a slash, e.g. u/books becomes
     * storageDir/u/books.
     */
    public static String getRootPath(String url) {
        return String.format("%s/%s", StoragePaths.storageDir, url);
    }

    /**
     * Joins both parts with a slash and then roots the result, so joinPath("u", "images/b1/")
     * gives storageDir/u/images/b1/.
     */
    public static String joinPath(String path1, String path2) {
        return getRootPath(String.format("%s/%s", path1 ,path2));
    }

    /**
     * The result ends with a slash, e.g. storageDir/u/books/b1/, so a file name can be appended
     * without adding a separator.
     */
    public static String getBooksPath(String userName, String bookId) {
        return joinPath(userName, String.format("%s/%s/", "books", bookId));
    }

    /**
     * Same layout as the books path but under images, again with a trailing slash.
     */
    public static String getImagesPath(String userName, String bookId) {
        return joinPath(userName, String.format("%s/%s/", "images", bookId));
    }

    /**
     * Unlike the book and image paths, this has no trailing slash: storageDir/u/gallery/crops.
     */
    public static String getCropsPath(String userName) {
        return getRootPath(String.format("%s/%s", userName, "gallery/crops"));
    }

    /**
     * Copies the current entry in 4 KB chunks, overwriting any existing file. On a ZipInputStream,
     * read returns -1 at the end of the entry, not the archive, so the next getNextEntry call
     * continues with the following entry.
     */
    private void writeZipEntry(ZipInputStream zis, File zipDirectory, String zipEntryName) throws IOException {
        int size;
        byte[] buffer = new byte[4096];
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(zipDirectory, zipEntryName)));

        while ((size = zis.read(buffer)) != -1)
            bos.write(buffer, 0, size);

        bos.close();
    }

    /**
     * Decodes the whole file with the given charset in 8192-char chunks. Closing the
     * FileInputStream in finally releases the file handle that the reader chain reads from, on
     * both success and failure.
     */
    public String readText(String path, Charset charset) throws IOException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            Reader reader = new BufferedReader(new InputStreamReader(in, charset));
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop; an empty file yields an empty
            // string.
            while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
                builder.append(buffer, 0, read);
            }
            return builder.toString();

        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * destination keeps the original directory for the containment checks. zipName itself may be
     * shortened by an entry and stays shortened for every later entry.
     */
    @Override
    public void unzip(InputStream inputStream, String zipName) throws IOException {
        ensureDirectory(zipName);
        File destination = new File(zipName);

        try {

            ZipInputStream zis = new ZipInputStream(inputStream);
            ZipEntry zipEntry;

            while ((zipEntry = zis.getNextEntry()) != null) {

                String filePath = zipEntry.getName();

                // Any segment of the entry name that already appears as /segment/ in zipName cuts
                // zipName back to before it, so the folder is not nested twice. For example,
                // zipName /data/books/b1/ with entry b1/ becomes /data/books/, and the folder is
                // created at /data/books/b1/.
                if (zipEntry.isDirectory()) {
                    for (String folderPath : filePath.split("/")) {
                        if (zipName.contains("/" + folderPath + "/")) {
                            String cleanPath = zipName.split("/" + folderPath + "/")[0];
                            zipName = cleanPath + "/";
                        }
                    }
                    // An entry that resolves outside the original destination, for example through
                    // .. segments, is skipped and not written.
                    if (!isWithinDirectory(destination, new File(zipName, filePath))) {
                        continue;
                    }
                    ensureDirectory(zipName + filePath);
                } else {

                    // A file entry's folders get the same trimming: entry b1/spine.xml under
                    // /data/books/b1/ trims zipName to /data/books/, and the file is written to
                    // /data/books/b1/spine.xml. An entry with no folder part leaves zipName
                    // unchanged.
                    String parentPath = getParentPath(filePath);

                    if (parentPath != null) {
                        for (String folderPath : parentPath.split("/")) {
                            if (zipName.contains("/" + folderPath + "/")) {
                                String cleanPath = zipName.split("/" + folderPath + "/")[0];
                                zipName = cleanPath + "/";
                            }
                        }
                    }

                    if (!isWithinDirectory(destination, new File(zipName, filePath))) {
                        continue;
                    }

                    // Parent folders are created before writing, because a zip may list a file
                    // without a separate entry for its folder.
                    if (parentPath != null) {
                        ensureDirectory(zipName + parentPath);
                    }

                    writeZipEntry(zis, new File(zipName), filePath);

                }

            }
            ViewUtils.logEvent("me", "extracted ZIP to " + zipName, "me", "extractED zip");

            zis.close();
        } catch (Exception ex) {
            // Any failure stops extraction and reaches the caller; entries already written stay
            // on disk.
            ViewUtils.handleException(ex);
            Log.d(tag, "An error occurred unzipping file: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * False both for a missing path and for a regular file.
     */
    @Override
    public boolean isDirectory2(String path) {
        File f = new File(path);
        return f.isDirectory();
    }

    /**
     * Creates any missing parent folders before writing. Any exception, including the one raised
     * when the path has no parent folder, is caught and gives false.
     */
    @Override
    public boolean saveBitmap(String path, Bitmap bitmap) {
        boolean result = false;
        try {

            File file = new File(path);
            file.getParentFile().mkdirs();

            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 85 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
            out.close();
            result = true;

        } catch (Exception ex) {
            ViewUtils.handleException(ex);
        }
        return result;
    }

    /**
     * Replaces the file's whole content using the platform default charset, creating parent
     * folders and the file as needed. Returns true once the text is written and false on an
     * IOException.
     */
    @Override
    public boolean writeText(String path, String content) {
        boolean result = false;

        BufferedWriter output = null;
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();

            // A directory at the target path is removed first. File.delete only removes empty
            // directories; if one remains, the FileWriter below throws and false is returned.
            if (file.isDirectory()) {
                ViewUtils.logEvent("me", "file is directory " + path, "", "error directory");
                boolean deleted = file.delete();
                ViewUtils.logEvent("me", "file directory " + path, "", "deleted? " + deleted);
            }
            if (!file.exists()) {
                file.createNewFile();
            }

            FileWriter fileWriter = new FileWriter(file);
            output = new BufferedWriter(fileWriter);
            output.write(content);

            result = true;
        } catch (IOException ex) {
            ViewUtils.handleException(ex);
        } finally {
            // Closing flushes the buffered text; an exception while closing is ignored and does
            // not change the result.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Deletes depth first, removing children before their directory, because File.delete refuses a
     * non-empty directory. A missing path does nothing.
     */
    @Override
    public void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    deleteFile(child.getPath());
                }
            }
            file.delete();
        }
    }

    /**
     * Copies in 1 KB chunks and overwrites the destination. Returns false if anything throws, such
     * as a missing source or a missing destination folder.
     */
    @Override
    public boolean copyFile(String src, String destination) {
        boolean flag = true;
        try {
            File fin = new File(src);
            File fout = new File(destination);
            InputStream in = new FileInputStream(fin);
            OutputStream out = new FileOutputStream(fout);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception ex) {
            flag = false;
            ViewUtils.handleException(ex);
        }
        return flag;
    }

    /**
     * Clears the {@code folderName} directory subdirectories
     *
     * @param folderName directory path for deleting children files.
     */
    @Override
    public void clearDirectory(String folderName) {
        File fileFolder = new File(folderName);
        if (fileFolder.exists() && fileFolder.isDirectory()) {
            // Only child directories are deleted, together with their contents. Plain files
            // directly inside folderName stay, and a missing or non-directory path does nothing.
            for (File file : fileFolder.listFiles()) {
                if (file.isDirectory()) {
                    deleteFile(file.getPath());
                }
            }
        }
    }

    /**
     * Renames the file having the filepath in {@code oldPath} with the {@code newPath}
     *
     * @param oldPath file path to rename
     * @param newPath the new file path
     */
    @Override
    public void renameFile(String oldPath, String newPath) {
        File file = new File(oldPath);
        File newFile = new File(newPath);
        // The boolean from renameTo is not passed on, so callers learn nothing about the outcome.
        file.renameTo(newFile);
    }

    /**
     * Checks the existence of {@code path} directory. If the directory does not exist or is not a
     * directory, a new directory called {@code path} is created.
     *
     * @param path the directory path to check
     * @return {@code true} if the {@code path} is directory, {@code false} otherwise.
     */
    @Override
    public boolean ensureDirectory(String path) {
        boolean exists = true;
        File file = new File(path);
        // The return value reports whether the directory existed before the call, so it is false
        // even after mkdirs creates it. If path is a regular file, mkdirs fails and the file is
        // left in place.
        if (!file.isDirectory()) {
            file.mkdirs();
            exists = false;
        }
        return exists;
    }

    /**
     * Canonical paths resolve .. and symbolic links. The separator check stops /data/books from
     * matching /data/books2/x while still accepting the directory itself.
     */
    private static boolean isWithinDirectory(File directory, File target) throws IOException {
        String base = directory.getCanonicalPath();
        String path = target.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    /**
     * Uses the platform separator, '/' on Android: a/b/c.xml gives a/b, and a name without a
     * separator gives null.
     */
    private String getParentPath(String zipName) {
        int index = zipName.lastIndexOf(File.separatorChar);
        if (index == -1) {
            return null;
        }
        return zipName.substring(0, index);
    }

    /**
     * checks whether the MD5 of the file at {@code path} is equal to the expected {@code md5} value.
     *
     * @param path the file path where to check the MD5.
     * @param md5  the expected MD5 value, as lowercase hex
     * @return {@code true} when the two MD5 values are equals. Otherwise return {@code false}.
     */
    @Override
    public boolean checkMd5(String path, String md5) {
        File file = new File(path);
        try (FileInputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            // Sixteen digest bytes become 32 zero-padded hex digits, so a leading zero byte is
            // kept. The digits are then lowercased, so the expected value must be lowercase hex to
            // match.
            String localMD5 = String.format("%0" + (md5sum.length << 1) + "X", bigInt).toLowerCase();
            return localMD5.equals(md5);
        } catch (Exception ex) {
            // A missing or unreadable file also gives false.
            ViewUtils.handleException(ex);
        }
        return false;
    }

    /**
     * Reads the file at {@code path} and returns its content encoded in Base64.
     *
     * @param path the file path
     * @return the Base64 content, or an empty string when the file cannot be read.
     */
    @Override
    public String readBase64(String path) {
        String content = "";
        try {
            byte[] bytes = readBytes(new File(path));
            // Base64.DEFAULT wraps the output with line breaks; an empty file gives an empty
            // string.
            bytes = Base64.encode(bytes, Base64.DEFAULT);
            content = new String(bytes);
        } catch (IOException ex) {
            ViewUtils.handleException(ex);
        }
        return content;
    }

    /**
     * Sizes the array from the file length and loops because read may return fewer bytes than
     * asked. If the stream ends early, the rest of the array stays zero.
     */
    private static byte[] readBytes(File inputFile) throws IOException {
        byte[] buffer = new byte[(int) inputFile.length()];
        InputStream inputStream;
        inputStream = new FileInputStream(inputFile);
        int totalBytesRead = 0;
        while (totalBytesRead < buffer.length) {
            int bytesRemaining = buffer.length - totalBytesRead;
            int bytesRead = inputStream.read(buffer, totalBytesRead, bytesRemaining);

            if (bytesRead >= 0) {
                totalBytesRead = totalBytesRead + bytesRead;
            } else {
                break;
            }
        }
        inputStream.close();
        return buffer;
    }

    /**
     * A missing archive is logged and its FileNotFoundException rethrown before any extraction
     * starts.
     */
    @Override
    public void unzipFile(String zipPath, String destinationFilePath) throws IOException {
        ViewUtils.logEvent("me", "unzipping " + zipPath, "me", "destination " + destinationFilePath);

        FileInputStream fileInputStream = null;
        File zipFile = new File(zipPath);

        try {
            fileInputStream = new FileInputStream(zipFile);
        } catch (FileNotFoundException ex) {
            ViewUtils.handleException(ex);
            Log.d(tag, "An error occurred unzipping file: " + ex.getMessage());
            throw ex;
        }

        // A file that could not be opened throws above, and a failed extraction throws from unzip.
        unzip(fileInputStream, destinationFilePath);
        ViewUtils.logEvent("me", "zipped " + zipPath, "me", "destination " + destinationFilePath + " OK");
        // The zip is deleted only after a whole extraction.
        zipFile.delete();

    }

    /**
     * Decodes the file as UTF-8.
     */
    @Override
    public String readText(String path) throws IOException {
        return readText(path, "UTF-8");
    }

    /**
     * Charset.forName throws an unchecked exception for an unknown or malformed name, not an
     * IOException.
     */
    public String readText(String path, String charsetName) throws IOException {
        return readText(path, Charset.forName(charsetName));
    }

    /**
     * True only for an existing regular file; directories and missing paths give false.
     */
    @Override
    public boolean isFile2(String path) {
        return new File(path).isFile();
    }

    /**
     * Checks if any subdirectory of the directory path in input contains a file.
     *
     * @param path the full directory path
     * @return TRUE if a subdirectory of the directory at path contains any file.
     */
    @Override
    public boolean hasFilesInSubdirectories(String path) {
        // Looks exactly one level down: root/a/b.txt gives true, but a file only at root/x.txt, or
        // only at root/a/b/c.txt, gives false.
        File folder = new File(path);
        if (folder.exists() && folder.isDirectory()) {
            for (File child : folder.listFiles()) {
                if (child.isDirectory()) {
                    for (File subChild : child.listFiles()) {
                        if (!subChild.isDirectory()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

}
