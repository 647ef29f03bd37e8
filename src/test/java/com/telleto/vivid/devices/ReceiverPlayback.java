/*
 * A base for receiver tests built on AppWithTv. launch starts MainActivity as the launcher does,
 * registers a PlaybackListener that copies every transport state into state, and opens the device
 * drawer. The helpers find renderers by friendly name, add one through the device and manual
 * address dialogs, and run pause, play, seek and stop through PlayToView while checking a
 * ReceiverChannel. closeApp runs after each test, and restart is closeApp followed by launch.
 */
package com.telleto.vivid.devices;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.telleto.vivid.PlayToView;
import com.telleto.vivid.PlaybackListener;
import com.telleto.vivid.R;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.views.ManualIpDialog;
import com.telleto.vivid.views.PlayToDialog;

import org.junit.After;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.Item;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Supplier;

import standin.ReceiverChannel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the Roku and Fire TV tests share: the app launched as the launcher starts it, the state PlayToView reports. */
public abstract class ReceiverPlayback extends com.telleto.vivid.views.AppWithTv {
    /**
     * volatile because the listener may set it on another thread while the test thread polls it in
     * Host.await conditions.
     */
    protected volatile TransportState state;

    @After
    public void closeApp() {
        close();
    }

    /** Launches MainActivity with the device panel open; returns the renderer controller. */
    protected PlayToView launch() throws Exception {
        launch(LAUNCHER);
        PlayToView player = DeviceManagerImpl.peekInstance().getRendererController();
        player.addStatusListener(new PlaybackListener() {
            // Status events are ignored; these tests look only at transport states.
            public void onStatusEvent(String status, int value) {
            }

            public void onTransportStateChanged(TransportState newState) {
                state = newState;
            }

            public boolean onItemFinished(Item item) {
                return true;
            }
        });
        Host.openDrawer(controller.get(), Gravity.END);
        return player;
    }

    /** The app ended and started again, as a person does the next day. */
    protected PlayToView restart() throws Exception {
        closeApp();
        return launch();
    }

    /** The device found with that friendly name, or null. */
    protected static org.jupnp.model.meta.Device renderer(String name) {
        // Searches every root device the manager holds, skipping any whose details are not read
        // yet, and returns the first with that name.
        for (org.jupnp.model.meta.Device device : DeviceManagerImpl.peekInstance().getRootDevices())
            if (device.getDetails() != null && name.equals(device.getDetails().getFriendlyName()))
                return device;
        return null;
    }

    /** Awaits the renderer whose friendly name is given, in the renderer list. */
    protected org.jupnp.model.meta.Device awaitRenderer(String friendlyName) throws InterruptedException {
        // A one-element array lets the lambda pass out the device it found; a later row with the
        // same name replaces an earlier one.
        org.jupnp.model.meta.Device[] found = new org.jupnp.model.meta.Device[1];
        Host.await("the renderer " + friendlyName, () -> {
            // The adapter is fetched again on each poll and may be null until devices are listed.
            ArrayAdapter<?> renderers = DeviceManagerImpl.peekInstance().getAdapter("MediaRenderer");
            for (int i = 0; renderers != null && i < renderers.getCount(); i++) {
                org.jupnp.model.meta.Device device = (org.jupnp.model.meta.Device) renderers.getItem(i);
                if (friendlyName.equals(device.getDetails().getFriendlyName()))
                    found[0] = device;
            }
            return found[0] != null;
        }, 30000);
        return found[0];
    }

    /** Adds a device as a person does: the device dialog's add button, then the manual address dialog. */
    protected void addByAddress(String type, String address, String name) {
        DeviceManagerImpl.peekInstance().getRendererController().showDeviceDialog(controller.get(), null);
        // Each click is followed by idling the main looper, so the next dialog is shown before
        // latest looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) latest(PlayToDialog.class)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ManualIpDialog dialog = latest(ManualIpDialog.class);
        Spinner types = dialog.findViewById(R.id.manual_ip_device_type);
        // The spinner is set to the entry whose text equals type; with no match its selection
        // stays as it was.
        for (int i = 0; i < types.getCount(); i++)
            if (type.equals(types.getItemAtPosition(i)))
                types.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.manual_ip_entry)).setText(address);
        ((EditText) dialog.findViewById(R.id.manual_ip_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Dialog> T latest(Class<T> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog backwards, so the latest one of that type wins; if
        // there is none, an AssertionError fails the test.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (type.isInstance(shown.get(i)))
                return type.cast(shown.get(i));
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Pause, play, seek and stop on the item playing, each seen on the receiver and back in PlayToView. */
    protected void pausePlaySeekStop(PlayToView player, Supplier<ReceiverChannel> running) throws InterruptedException {
        // The channel is taken once, up front, because running returns null after the stop and the
        // last check still needs it.
        ReceiverChannel channel = running.get();
        // Pausing is tried only once at least one second has played.
        Host.await("the position", () -> player.getDeviceView().getPositionSeconds() >= 1, 20000);
        player.pause();
        Host.await("paused", () -> state == TransportState.PAUSED_PLAYBACK && "paused".equals(channel.getState()), 20000);
        Host.pauseAsAUser();
        player.play();
        Host.await("playing again", () -> state == TransportState.PLAYING && "playing".equals(channel.getState()), 20000);
        // Each step waits until the receiver and PlayToView agree; after this seek, both the
        // channel and the device view must reach 120 s.
        player.getDeviceView().seekTo(120, true);
        Host.await("the position after the seek", () -> channel.getPosition() >= 120
                && player.getDeviceView().getPositionSeconds() >= 120, 30000);
        player.stop();
        // After the stop, running must give null, and the kept channel must read stopped.
        Host.await("stopped", () -> state == TransportState.STOPPED && running.get() == null, 20000);
        assertEquals("stopped", channel.getState());
    }
}
