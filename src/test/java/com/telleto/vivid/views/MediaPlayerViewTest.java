/*
 * Tests MediaPlayerActivity and its MediaPlayerView, started from a page's video. The test queues
 * two sounds from a page, plays a clip, and builds the player from the intent the browser started.
 * It then checks the retry on an error, flings that step forward and back through the queue, the
 * upgrade message on queuing, and sending to the renderer. Last, it checks that the controls' hide
 * timer ends with the player. As a subclass @After, closePlayer runs before the inherited
 * tearDown.
 */
package com.telleto.vivid.views;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.telleto.vivid.R;
import com.telleto.vivid.activities.MediaPlayerActivity;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.item.Item;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local player that a page's video opens: MediaPlayerActivity with its MediaPlayerView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class MediaPlayerViewTest extends LaunchedBrowser {
    private static final String CLIP = "http://videos.example/media/clip.mp4";
    /**
     * Set when the player is built and nulled after the test closes it, so closePlayer does not
     * close it twice.
     */
    private ActivityController<MediaPlayerActivity> player;

    @After
    public void closePlayer() {
        if (player != null)
            player.close();
    }

    private static String playing(MediaPlayerActivity activity) {
        VideoView video = activity.findViewById(R.id.videoView);
        // Reads VideoView's private mUri; String.valueOf turns a null into "null".
        return String.valueOf(ReflectionHelpers.<Object>getField(video, "mUri"));
    }

    /** A horizontal fling across the player, from x to x + dx. */
    private static void fling(MediaPlayerView view, float x, float dx) {
        // All events share one down time and step 10 ms apart, ending at 40 ms.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves at a quarter, half and three quarters of dx; x=800, dx=-600 gives 650, 500 and
        // 350, then the up at 200.
        for (int i = 1; i <= 3; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void playsThePagesVideoStepsThroughTheQueueAndSendsToTheTv() throws Exception {
        launchWithTv();
        // two tones queued from a page
        BrowserView radio = open("Sample Radio");
        // Each URL must be offered before queuing, or the queue button has no tag.
        for (String url : new String[] {TONE, CHIME}) {
            playto(radio).playAudio(url);
            awaitOffered(radio, url);
            radio.queueButton.performClick();
        }
        QueueContainer queue = QueueContainer.getInstance();
        assertEquals(2, queue.getItems().size());

        BrowserView videos = open("Sample Videos");
        playto(videos).play(CLIP, "video");
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // Switches to a dense screen so the status text size is checked at xhdpi.
        RuntimeEnvironment.setQualifiers("+xhdpi");
        player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
        MediaPlayerActivity activity = player.get();
        assertEquals(CLIP, playing(activity));

        MediaPlayerView view = (MediaPlayerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // the status text has its size on a dense screen; the first error is handled by a retry
        assertEquals(activity.getResources().getDimension(R.dimen.media_player_status_size), ((TextView) view.statusView.getCurrentView()).getTextSize(), 0.5f);
        // onError returns true, so the error counts as handled, and the URI is still the clip: the
        // same URL was tried again.
        assertTrue(shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals(CLIP, playing(activity));
        // A leftward fling from 80% of the width moves to the next item, the second queue entry.
        fling(view, view.getWidth() * 0.8f, -view.getWidth() * 0.6f);
        // The player gets the queue's proxy URL, so the expected value is read from the item
        // itself.
        String chime = ((Item) queue.getItems().get(1)).getFirstResource().getValue();
        assertEquals("next", chime, playing(activity));
        // A rightward fling from 20% of the width goes back to the previous item, the first entry.
        fling(view, view.getWidth() * 0.2f, view.getWidth() * 0.6f);
        String tone = ((Item) queue.getItems().get(0)).getFirstResource().getValue();
        assertEquals("previous", tone, playing(activity));

        // the site is not free: queuing waits for the upgrade
        assertEquals(activity.getString(R.string.message_upgrade), messageOf(activity.findViewById(R.id.queue)::performClick));
        assertEquals(2, queue.getItems().size());

        // Sending hands the current item, the tone, to the renderer and closes the player.
        activity.findViewById(R.id.send).performClick();
        Host.await("the TV playing the tone", () -> tv.getLog().contains("SetAVTransportURI " + tone) && tv.getLog().contains("Play"), 30000);
        Host.await("the player closed", activity::isFinishing, 30000);
        // the controls' hide timer, still waiting for the paused video, ends with the player
        Timer hideTimer = view.hideTimer;
        player.close();
        player = null;
        // Timer.schedule throws IllegalStateException once the timer is cancelled, which shows
        // that closing the player cancelled it.
        assertThrows(IllegalStateException.class, () -> hideTimer.schedule(new TimerTask() { public void run() { } }, 0));
    }
}
