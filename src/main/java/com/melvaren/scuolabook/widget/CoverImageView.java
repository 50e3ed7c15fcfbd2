/*
 * Shows a book cover, with a progress bar while it is fetched. setImage clears the old image and
 * either shows a null or verified cover at once or starts a FileDownloadTask with the injected
 * download service and file store, passing this view as the callback. onTokenReceived shows a
 * result only if it still matches the current cover, and onError only hides the progress bar.
 * initView injects the fields and inflates the layout, and it skips both in the layout editor,
 * where the child views stay null.
 */
package com.melvaren.scuolabook.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.ScuolabookApplication;
import com.melvaren.scuolabook.activity.BaseActivity;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.network.FileDownloadTask;
import com.melvaren.scuolabook.callback.TokenCallback;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.auth.DownloadService;

import roboguice.RoboGuice;

public class CoverImageView extends RelativeLayout implements TokenCallback {
    private ProgressBar progressBar;
    private ImageView coverView;
    /**
     * The requested cover, replaced by the downloaded BookFile when a matching result arrives.
     */
    private BookFile cover;

    /**
     * Filled by RoboGuice in initView and handed to each download task together with imageLoader.
     */
    @Inject
    private FileStore pageCache;

    @Inject
    private DownloadService imageLoader;

    public CoverImageView(Context context) {
        super(context);

        initView();
    }

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public CoverImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        if (!isInEditMode()) {
            // Injection comes before any call to setImage, which needs both injected fields to
            // start a download.
            RoboGuice.getInjector(getContext()).injectMembers(this);

            // The layout is inflated into this view, so the two child views are found on it
            // directly.
            LayoutInflater.from(getContext()).inflate(R.layout.cover_image, this);

            coverView = findViewById(R.id.cached_image);
            progressBar = findViewById(R.id.progress);
        }
    }

    @Override
    public void onProgress(int progress) {
    }

    private void showImage() {
        // A null cover clears the image instead of reading a file.
        Drawable drawable = (cover == null ? null : Drawable.createFromPath(cover.getFullPath()));
        coverView.setImageDrawable(drawable);
        coverView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onTokenReceived(BookFile bookFile) {
        // Only a result matching the current cover's file name is shown. A late result for a cover
        // set earlier is ignored, also when no cover is set now.
        if (cover != null && cover.getFileName().equals(bookFile.getFileName())) {
            // The downloaded BookFile replaces the request so that showImage reads its full path.
            cover = bookFile;
            showImage();
        }
    }

    @Override
    public void onRequestCancelled() {
    }

    @Override
    public void onError(int message) {
        // The image stays invisible, since setImage hid it, so a failed load leaves the area
        // empty.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onForceLogout() {
        // Logout is passed to the current activity; when there is none, the event is dropped.
        BaseActivity activity = ScuolabookApplication.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.onForceLogout();
        }
    }

    public void setImage(BookFile cover) {
        this.cover = cover;

        // The old image is cleared and hidden first so a previous cover never shows while the new
        // one loads.
        coverView.setImageBitmap(null);
        coverView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        if (cover == null || cover.isVerified()) {
            showImage();
        }
        else {
            // Each call starts a new task. An earlier task is not cancelled, and its late result
            // is filtered out in onTokenReceived.
            FileDownloadTask task = new FileDownloadTask(imageLoader, pageCache, this, false);
            task.start(cover);
        }
    }
}
