/*
 * Plays one audio file at a time in a panel with a title, elapsed and total time, a seek bar and
 * play/pause and close buttons. setFileAudio (or setMultimedia, which builds the path from a media
 * item) releases any earlier player, creates and starts a MediaPlayer, and begins a refresh loop
 * in updateProgress that reposts itself through a Handler each second while audio plays. The
 * action button toggles play and pause through playState, seek bar touches seek while playing, and
 * close stops the player and notifies the RefreshListener.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.listener.RefreshListener;
import com.melvaren.scuolabook.model.BoundsBox;
import com.melvaren.scuolabook.model.MediaAsset;
import com.melvaren.scuolabook.model.MediaItem;

/**
 * Super light-weight media player.
 */
public class AudioPlayerView extends LinearLayout implements PlayerControl, View.OnClickListener, View.OnTouchListener {
    private static final String TAG = AudioPlayerView.class.getSimpleName();
    private MediaPlayer mediaPlayer;
    private TextView totalDurationView;
    private TextView currentDurationView;
    private TextView titleView;
    private ImageButton actionButton;

    /**
     * 0 while playing and 1 while paused: onClick restarts playback only when it is 1, and
     * setFileAudio resets it to 0 after starting.
     */
    private int playState = 0;
    private SeekBar seekBar;
    /**
     * Created with the constructing thread's looper, so the progress runnables run on that thread;
     * stop clears every pending one.
     */
    private final Handler handler = new Handler();
    private RefreshListener listener;
    private ImageButton closeButton;

    public AudioPlayerView(Context context, RefreshListener listener) {
        super(context);
        this.listener = listener;
        initViews();
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.audio_player, this);

        titleView = (TextView) findViewById(R.id.title);
        totalDurationView = (TextView) findViewById(R.id.total_duration);
        currentDurationView = (TextView) findViewById(R.id.current_duration);

        actionButton = (ImageButton) findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);
        closeButton = (ImageButton) findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, pads only the seconds to two digits and
     * leaves out the hour when it is zero; for example 65,000 ms is 1 minute and 5 seconds, so
     * "1:05".
     */
    public String formatTime(long millis) {
        int hour = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        StringBuilder buf = new StringBuilder().append(hour > 0 ? hour + ":" : "").append(minutes).append(":").append(seconds < 10 ? "0" + seconds : seconds);

        return buf.toString();
    }

    /**
     * Reschedule this update in 1 second.
     */
    public void updateProgress() {

        seekBar.setProgress(mediaPlayer.getCurrentPosition());
        totalDurationView.setText(formatTime(mediaPlayer.getDuration()));
        currentDurationView.setText(formatTime(mediaPlayer.getCurrentPosition()));
        // While audio plays, a new runnable calls this method again after 1000 ms, so the labels
        // and bar refresh each second; otherwise the chain ends, the player is paused and the bar
        // returns to 0.
        if (mediaPlayer.isPlaying()) {
            Runnable notification = new Runnable() {
                public void run() {
                    updateProgress();
                }
            };
            handler.postDelayed(notification, 1000);
        } else {
            mediaPlayer.pause();
            seekBar.setProgress(0);
        }
    }

    @Override
    public void setPageBounds(BoundsBox bounds, float zoom) {
        // Ignore
    }

    @Override
    public void setPage(int page) {
        // Ignore
    }

    @Override
    public void stop() {
        // The pending progress update goes too, and the player is released once, as close and
        // the reader's layer removal both stop it.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(actionButton)) {
            // Paused state: restart playback, show the pause icon and resume the refresh loop; an
            // IllegalStateException from start leaves the player paused.
            if (playState == 1) {
                actionButton.setImageResource(R.drawable.pause);
                playState = 0;
                try {
                    mediaPlayer.start();
                    updateProgress();
                } catch (IllegalStateException e) {
                    mediaPlayer.pause();
                }
            } else {
                playState = 1;
                actionButton.setImageResource(R.drawable.play);
                mediaPlayer.pause();
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
            }
        } else if (v.equals(closeButton)) {
            stop();
            // The listener comes from the first constructor or setOnAudioPlayerListener and is
            // called here without a null check.
            listener.onRefresh();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Seeks only while playing, and returns false so the SeekBar still handles the touch
        // itself.
        if (mediaPlayer.isPlaying()) {

            SeekBar sb = (SeekBar) v;
            mediaPlayer.seekTo(sb.getProgress());
        }
        return false;
    }

    /**
     * Consume touch events to not trigger a parent event.
     *
     * @param ev motion event.
     * @return always true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Each call releases the previous MediaPlayer, if any, and creates a new one.
     */
    public void setFileAudio(String title, String audioPath) {
        stop();
        mediaPlayer = MediaPlayer.create(getContext(), Uri.parse(audioPath));
        Log.d(TAG, "Playing: " + audioPath);
        titleView.setText(title);
        totalDurationView.setText(formatTime(mediaPlayer.getDuration()));
        currentDurationView.setText(formatTime(mediaPlayer.getCurrentPosition()));

        // The seek bar is only looked up here, so the action button and updateProgress need an
        // earlier call to this method.
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        // Max is the duration in milliseconds, so progress is a position in milliseconds that
        // onTouch passes straight to seekTo.
        seekBar.setMax(mediaPlayer.getDuration());
        seekBar.setOnTouchListener(this);

        mediaPlayer.start();

        playState = 0;
        updateProgress();
        setVisibility(VISIBLE);
    }

    public void setMultimedia(MediaItem mediaItem) {
        MediaAsset mediaAsset = mediaItem.getFirstAsset();
        // For example a base directory of "media" and a source of "a.mp3" give "media/a.mp3".
        String path = mediaItem.getBaseDirectory() + "/" + mediaAsset.getSource();
        setFileAudio(mediaItem.getDisplayTitle(), path);
    }

    public void setOnAudioPlayerListener(RefreshListener listener) {
        this.listener = listener;
    }
}
