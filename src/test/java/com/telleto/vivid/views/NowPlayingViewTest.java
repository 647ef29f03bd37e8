/*
 * Drives NowPlayingView, read from MainActivity's deviceViewController field, against the TV that
 * AppWithTv runs, and confirms each action through a line in the TV's log. In the DLNA tests
 * playOnTheTv must run first: it queues two clips in the QueueContainer singleton, makes the queue
 * the renderer's container, plays index 0 and waits for the TV to fetch the first URL. The Roku
 * test instead runs its own RokuEcpServer and waits for the app to choose it as the renderer.
 */
package com.telleto.vivid.views;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telleto.vivid.R;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.roku.RokuEcpServer;

import static com.telleto.vivid.views.AppWithTv.renderer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The now-playing panel (the device drawer's footer) controlling what the TV plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class NowPlayingViewTest {
    private final AppWithTv app = new AppWithTv();
    /**
     * Set by playOnTheTv, or directly in the Roku test; find() and seek() both need it.
     */
    private NowPlayingView panel;
    private Item first, second;

    @After
    public void tearDown() {
        app.close();
    }

    /** Starts the app beside the TV, queues two 10-minute clips and plays the first. */
    private void playOnTheTv() throws Exception {
        panel = AppWithTv.field(app.startTv().launch(AppWithTv.LAUNCHER), "deviceViewController");
        QueueContainer queue = QueueContainer.getInstance();
        first = queue.getOrAddItem("http://videos.example/media/clip.mp4", MimeType.valueOf("video/mp4"), "Clip", null);
        second = queue.getOrAddItem("http://talk.example/media/clip.mp4", MimeType.valueOf("video/mp4"), "Talk", null);
        // Each clip lasts ten minutes, so the seek bar's maximum later reaches 600 seconds.
        first.getFirstResource().setDuration("0:10:00");
        second.getFirstResource().setDuration("0:10:00");
        // The container is set before playAt, because index 0 refers to that container.
        renderer().setCurrentContainer(queue);
        renderer().playAt(0, true);
        // Waits for the TV's GET of the first URL, answered with 200.
        app.awaitTv("the first clip", "GET " + url(first) + " 200");
    }

    private static String url(Item item) {
        return item.getFirstResource().getValue();
    }

    /**
     * The generic result is cast at the caller, so asking for the wrong view type throws
     * ClassCastException there.
     */
    private <T extends View> T find(int id) {
        return panel.getContentView().findViewById(id);
    }

    private void seek(int seconds) {
        SeekBar seekBar = find(R.id.seekBar);
        // setProgress alone is not a release, so the stop-tracking callback is called as a lifted
        // finger would call it; progress is in seconds, so 120 gives Seek 00:02:00.
        seekBar.setProgress(seconds);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    @Test
    public void panelButtonsControlTheTv() throws Exception {
        playOnTheTv();
        // a DLNA TV that offers no other play speeds: no rewind or forward
        assertEquals(View.GONE, find(R.id.rewind).getVisibility());
        assertEquals(View.GONE, find(R.id.forward).getVisibility());

        Host.pauseAsAUser();
        find(R.id.playPause).performClick();
        app.awaitTv("the pause", "Pause");
        // The second click must find the renderer paused, or it would not send Play.
        Host.await("the pause reported", () -> !renderer().isPlaying(), 10000);
        find(R.id.playPause).performClick();
        app.awaitTv("the play", "Play");
        find(R.id.next).performClick();
        app.awaitTv("the next clip", "GET " + url(second) + " 200");
        find(R.id.previous).performClick();
        app.awaitTv("the previous clip", "GET " + url(first) + " 200");
        // 600 is the 10-minute duration in seconds.
        Host.await("the duration", () -> ((SeekBar) find(R.id.seekBar)).getMax() == 600, 10000);
        seek(120);
        app.awaitTv("the seek", "Seek 00:02:00");
        find(R.id.stop).performClick();
        app.awaitTv("the stop", "Stop");

        // The first clip is current again after previous, and it opens in a local player whose
        // data is its URL.
        find(R.id.playHere).performClick();
        Intent player = shadowOf(app.controller.get()).getNextStartedActivity();
        assertEquals(url(first), player.getDataString());
    }

    @Test
    public void positionIsPolledWhileThePanelIsOpenAndTheTrialLimitPausesTheTv() throws Exception {
        playOnTheTv();
        Host.openDrawer(app.controller.get(), GravityCompat.END);
        TextView position = find(R.id.trackPosition);
        // Matches a time under ten minutes that has moved past 00:00:00.
        Host.await("the position", () -> position.getText().toString().matches("00:0\\d:\\d\\d")
                && !position.getText().toString().equals("00:00:00"), 15000);

        // unlicensed (the licence service refuses): the feed's DurationLimit of 300 s applies
        seek(301);
        app.awaitTv("the TV paused at the limit", "Pause");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the id R.string.upgrade.
        Notification notification = shadowOf(notifications).getNotification(R.string.upgrade);
        assertEquals(app.controller.get().getString(R.string.limit_duration),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void onARokuRewindAndForwardStepTenSeconds() throws Exception {
        RokuEcpServer roku = new RokuEcpServer(Host.connectWifi(), 8060);
        roku.installChannel("12345", "PlayTo");
        roku.start();
        // The finally block stops the server even when an await fails.
        try {
            panel = AppWithTv.field(app.launch(AppWithTv.LAUNCHER), "deviceViewController");
            Host.await("the Roku as the renderer", () -> renderer().getRenderer() != null
                    && renderer().getRenderer().getDisplayString().startsWith("Roku"), 30000);
            renderer().playMediaWithOptions(app.controller.get(), "http://radio.example/media/tone.wav",
                    MimeType.valueOf("audio/wav"), 0, "Tone", null, null, false, null, 150000, null);
            Host.await("playing on the Roku", () -> roku.channel() != null && "playing".equals(roku.channel().getState()), 30000);
            // Unlike on the DLNA TV, the forward button shows on the Roku.
            assertEquals(View.VISIBLE, find(R.id.forward).getVisibility());

            double before = roku.channel().getPosition();
            find(R.id.forward).performClick();
            Host.await("ten seconds on", () -> roku.channel().getPosition() >= before + 10, 20000);
            double after = roku.channel().getPosition();
            find(R.id.rewind).performClick();
            // The channel keeps playing between reads, so the rewind counts as done once the
            // position is below after − 5: from 42 s, that means under 37 s.
            Host.await("ten seconds back", () -> roku.channel().getPosition() < after - 5, 20000);
        } finally {
            roku.stop();
        }
    }
}
