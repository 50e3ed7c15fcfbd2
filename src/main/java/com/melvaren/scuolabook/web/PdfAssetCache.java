/*
 * Keeps the bundled pdf_e raw resource unpacked in a pdf_e directory under the local root path,
 * and serves files from it with their scripts inlined. The constructor does the work. It creates
 * and fills a missing directory. It leaves an existing directory alone when the directory's
 * version file matches the package versionName, and otherwise empties and refills it. The version
 * file is written only after a successful unzip, so a failed extraction is retried on the next
 * construction.
 */
package com.melvaren.scuolabook.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.parse.ScriptInliner;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.LocalFileStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Manager class for offline storage of assets.
 * <p/>
 * The bundled pdf_e archive is extracted to local storage and
 * extracted again whenever the app version changes.
 */
public class PdfAssetCache {
    private static final String TAG = "a";

    private FileStore fileStore;
    private String extractDir;

    private static PdfAssetCache instance;

    public PdfAssetCache(Context context, FileStore fileStore) {
        this.fileStore = fileStore;

        extractDir = LocalFileStore.getRootPath("pdf_e");

        if (!fileStore.isDirectory2(extractDir)) {
            fileStore.ensureDirectory(extractDir);
        } else {
            if (!isOutdated(context)) {
                return;
            }

            fileStore.clearDirectory(extractDir);
        }

        extractAssets(context);
    }

    /**
     * Arguments are used only on the first call; later calls return the cached instance and ignore
     * the context and store they pass.
     */
    public static PdfAssetCache getInstance(Context context, FileStore fileStore) {
        if (instance == null) {
            instance = new PdfAssetCache(context, fileStore);
        }

        return instance;
    }

    /**
     * Returns the package versionName, or an empty string if the package cannot be found.
     */
    private String readAppVersion(Context context) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return version;
    }

    /**
     * Reports true when the version file is missing, unreadable or different from the installed
     * version, for example a cached "2.1" against an installed "2.2".
     */
    private boolean isOutdated(Context context) {
        String versionFile = extractDir + "/version";

        String actualVersion = readAppVersion(context);
        if (fileStore.isFile2(versionFile)) {
            try {
                String cachedVersion = fileStore.readText(versionFile);

                return !cachedVersion.equals(actualVersion);
            } catch (IOException e) {
                return true;
            }
        }

        return true;
    }

    private void extractAssets(Context context) {
        InputStream fileStream = context.getResources().openRawResource(R.raw.pdf_e);
        try {
            fileStore.unzip(fileStream, extractDir + "/");
            fileStore.writeText(extractDir + "/version", readAppVersion(context));
        } catch (IOException e) {
            Log.i(TAG, e.getMessage());
        }
    }

    public String getExtractDir() {
        return extractDir;
    }

    /**
     * Returns the file's text with scripts inlined relative to the extract directory, or null when
     * the file cannot be read.
     */
    public String processFile(String path) {
        try {
            String body = fileStore.readText(path);
            ScriptInliner processor = createProcessor();

            return processor.inlineScripts(body, extractDir + "/");
        } catch (IOException e) {
            Log.i(TAG, e.getMessage());
        }

        return null;
    }

    public ScriptInliner createProcessor() {
        return new ScriptInliner(fileStore);
    }
}
