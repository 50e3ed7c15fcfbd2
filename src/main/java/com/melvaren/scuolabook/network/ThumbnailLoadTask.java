/*
 * Builds 155x155 thumbnails of every file in the signed-in account's crops folder and hands them
 * one by one to a ThumbnailListener. The folder path is fixed in the constructor from the injected
 * AccountSession. doInBackground decodes and scales each file off the main thread and publishes
 * it, and onProgressUpdate delivers it to the listener on the main thread.
 */
package com.melvaren.scuolabook.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.inject.Inject;
import com.melvaren.scuolabook.ScuolabookApplication;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.model.NamedBitmap;
import com.melvaren.scuolabook.storage.LocalFileStore;

import java.io.File;

import roboguice.RoboGuice;

public class ThumbnailLoadTask extends AsyncTask<Object, NamedBitmap, Void> {

    @Inject
    private AccountSession session;

    private ThumbnailListener listener;

    private String folderPath;

    private String buildFolderPath() {
        // Without an account the path is empty, so there is no folder to list.
        if (session.hasAccount()) {
            return String.format(LocalFileStore.getCropsPath(session.getAccount().getName()));
        } else {
            return "";
        }
    }

    public ThumbnailLoadTask(ThumbnailListener listener) {
        // Injection must run before buildFolderPath, which reads session.
        RoboGuice.getInjector(ScuolabookApplication.getContext()).injectMembers(this);
        this.folderPath = buildFolderPath();
        this.listener = listener;
    }

    @Override
    public void onProgressUpdate(NamedBitmap... asset) {
        listener.onThumbnail(asset[0]);
    }

    @Override
    protected Void doInBackground(Object... params) {
        File folder = new File(folderPath);
        File[] files = folder.listFiles();
        // listFiles returns null when the path is not a directory that can be listed, and the task
        // then delivers nothing.
        if (files == null) return null;
        for (File file : files) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Files that BitmapFactory cannot decode give null and are skipped without a callback.
            Bitmap tempBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (tempBitmap != null) {
                // The scale ignores aspect ratio. The full-size bitmap is recycled right after
                // scaling to free its memory, unless it already was 155x155 and is the thumbnail.
                Bitmap thumbnail = Bitmap.createScaledBitmap(tempBitmap, 155, 155,
                        true);
                if (thumbnail != tempBitmap) tempBitmap.recycle();
                // Each thumbnail is named by its source file's absolute path, so the listener can
                // tell which crop it came from.
                NamedBitmap namedBitmap = new NamedBitmap(file.getAbsolutePath(),
                        thumbnail);
                if (thumbnail != null) {
                    publishProgress(namedBitmap);
                }
            }
        }
        return null;
    }

    public interface ThumbnailListener {
        void onThumbnail(NamedBitmap thumbnail);
    }

}
