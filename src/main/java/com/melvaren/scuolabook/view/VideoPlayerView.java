/*
 * Feeds the first asset of a MediaItem to a MediaPlayer and plays it on a SurfaceView.
 * setMultimedia sets the data source, surfaceCreated attaches the display and prepares the player,
 * and onPrepared sizes the surface to the video and starts it. A bad data source, a failed prepare
 * and playback completion all end in presenter.closeVideo. The mediaPlayer, surfaceView and
 * presenter fields are used by these callbacks and must be set before they run. Of the
 * PlayerControl operations only stop has a body.
 */
package com.melvaren.scuolabook.view;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melvaren.scuolabook.listener.NoticeListener;
import com.melvaren.scuolabook.model.BoundsBox;
import com.melvaren.scuolabook.model.MediaAsset;
import com.melvaren.scuolabook.model.MediaItem;

/**
 * Plays one media item onto a SurfaceView. Playback starts only after the surface exists and
 * preparation succeeds, and any failure hands control back to the presenter through closeVideo.
 */
public class VideoPlayerView extends LinearLayout implements PlayerControl, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
    private final static String TAG = VideoPlayerView.class.getSimpleName();

    private MediaPlayer mediaPlayer;

    private SurfaceView surfaceView;

    /**
     * Native pixel size read from the prepared player and used as the surface's layout size.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Receives closeVideo when playback ends or fails, and showMessage with the media path once it
     * is accepted.
     */
    private NoticeListener presenter;

    protected VideoPlayerView() {
        super(null);
    }

    @Override
    public void setPage(int page) {
    }

    @Override
    public void stop() {
        // Only stops the player; it is not released here and the presenter is not told.
        mediaPlayer.stop();
    }

    @Override
    public void setPageBounds(BoundsBox bounds, float zoom) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Also reached after an error, because onError returns false, so the presenter is closed
        // through this one path in both cases.
        presenter.closeVideo();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v(TAG, "onError Called");
        // Only these two codes get their own log line; any other code is logged only by the
        // generic line above.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            Log.v(TAG, "Media Error, Server Died " + extra);
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            Log.v(TAG, "Media Error, Error Unknown " + extra);
        }
        // Returning false marks the error as unhandled, so MediaPlayer then calls onCompletion,
        // which closes the video.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Info events are only logged, and returning false marks none of them as handled.
        if (what == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING) {
            Log.v(TAG, "Media Info, Media Info Bad Interleaving " + extra);
        } else if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
            Log.v(TAG, "Media Info, Media Info Not Seekable " + extra);
        } else if (what == MediaPlayer.MEDIA_INFO_UNKNOWN) {
            Log.v(TAG, "Media Info, Media Info Unknown " + extra);
        } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
            Log.v(TAG, "MediaInfo, Media Info Video Track Lagging " + extra);
        } else if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
            Log.v(TAG, "MediaInfo, Media Info Metadata Update " + extra);
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The surface is laid out at the video's native pixel size, not fitted to the page bounds
        // or zoom.
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(videoWidth, videoHeight));
        mediaPlayer.start();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
    }

    public void setMultimedia(MediaItem item) {
        // Only the first asset is played. Example: base directory /books/12 and source clip.mp4
        // give /books/12/clip.mp4.
        MediaAsset asset = item.getFirstAsset();
        String url = item.getBaseDirectory() + "/" + asset.getSource();
        try {
            // The data source has to be set before surfaceCreated runs, because prepare needs it;
            // the path is shown only if this call succeeds.
            mediaPlayer.setDataSource(url);
            presenter.showMessage(url);
        } catch (Exception e) {
            Log.v(TAG, e.getMessage());
            presenter.closeVideo();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The display is attached before prepare so decoded frames have a target once playback
        // starts.
        mediaPlayer.setDisplay(surfaceHolder);
        try {
            // Synchronous prepare blocks this callback until the media is ready, and any failure,
            // including a missing data source, closes the video.
            mediaPlayer.prepare();
        } catch (Exception e) {
            presenter.closeVideo();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
