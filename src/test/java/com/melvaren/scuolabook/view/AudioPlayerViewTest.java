/*
 * Runs AudioPlayerView against Robolectric's shadow MediaPlayer and the paused main looper, so
 * time moves only when the test idles it. The test registers a fake clip and captures the player's
 * shadow as it is created. It then steps the clock through play, pause, resume and close, reading
 * the position label after each step.
 */
package com.melvaren.scuolabook.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.listener.RefreshListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Job 18: the audio player layer plays a clip, pauses and resumes it, and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerViewTest {

    /**
     * Set by the view's RefreshListener, which the close button is expected to fire.
     */
    private boolean closed;

    @Test
    public void playsPausesAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String path = "/sdcard/scuolabook/books/1002/audio/a1.wav";
        // The clip lasts 65000 ms with no preparation delay, so 65 seconds shows as 1:05 in the
        // total label.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            // ASSERT makes any call on the player in a state that does not allow it fail the test,
            // so an update running on the released player would fail it.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            played[0] = shadow;
        });

        AudioPlayerView player = new AudioPlayerView(activity, new RefreshListener() {
            @Override
            public void onRefresh() {
                closed = true;
            }
        });
        player.setFileAudio("Traccia 1", path);
        TextView current = (TextView) player.findViewById(R.id.current_duration);
        assertEquals("1:05", ((TextView) player.findViewById(R.id.total_duration)).getText().toString());

        // Playing: the position label follows the clip once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("0:03", current.getText().toString());

        // Paused: the clock runs on, the position does not.
        player.findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("0:03", current.getText().toString());

        player.findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Three seconds of play before the pause plus two seconds after resuming gives 0:05.
        assertEquals("0:05", current.getText().toString());

        player.findViewById(R.id.close_button).performClick();
        assertTrue(closed);
        // Closed: no update is left to run on the player, which is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(ShadowMediaPlayer.State.END, played[0].getState());
    }
}
