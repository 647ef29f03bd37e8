/*
 * Starts MainActivity through Robolectric after Host brings up Wi-Fi and the feed server, and can
 * start a DLNA renderer first so the app finds it as its TV. Call startTv before launch; launch
 * then also waits for the renderer's AVTransport service. The renderer's log is the record of what
 * the TV was told: sent collects its SetAVTransportURI lines and awaitTv polls its last line.
 * close stops only what was started, then shuts Host down.
 */
package com.telleto.vivid.views;

import android.content.Intent;

import com.telleto.vivid.PlayToView;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.dlna.DlnaRenderer;

/**
 * For the screens' tests: the app started by an intent (as the launcher or another app starts it),
 * optionally beside a stand-in TV (a DLNA renderer on this machine), and what the TV was asked to do.
 */
public class AppWithTv {
    /**
     * launch sets the target class on whatever intent it is given, so this shared intent names
     * MainActivity after the first launch.
     */
    public static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    public ActivityController<MainActivity> controller;
    public DlnaRenderer tv;

    /** Starts the app once it has the feed, its queue and (when started first with startTv) the TV. */
    public MainActivity launch(Intent intent) throws Exception {
        Host.connectWifi();
        Host.startFeedServer();
        // Points the intent at MainActivity whatever the caller built, so callers supply only
        // action, category and data.
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The queue container gets its activity only once the app has started; callers rely on the
        // queue being ready.
        Host.await("the queue", () -> QueueContainer.getInstance().getActivity() != null, 30000);
        // Only when startTv ran first: discovery is asynchronous, so this waits for both the
        // controller and its AVTransport service.
        if (tv != null)
            Host.await("the TV", () -> renderer() != null && renderer().getAVTransportService() != null, 30000);
        return controller.get();
    }

    public AppWithTv startTv() throws Exception {
        tv = new DlnaRenderer(Host.localAddress(), "Test TV");
        tv.start();
        return this;
    }

    /**
     * Null until the device manager has a renderer controller, which is why launch polls it.
     */
    public static PlayToView renderer() {
        return DeviceManagerImpl.peekInstance().getRendererController();
    }

    /** The URIs the TV was given, in order. */
    public List<String> sent() {
        List<String> uris = new ArrayList<>();
        for (String line : tv.getLog())
            if (line.startsWith("SetAVTransportURI "))
                uris.add(line.substring("SetAVTransportURI ".length()));
        return uris;
    }

    /** Waits for the TV's log to end with a line that starts so. */
    public void awaitTv(String what, String line) throws InterruptedException {
        Host.await(what, () -> {
            List<String> log = tv.getLog();
            // Only the last line counts, so an earlier match followed by other commands does not
            // end the wait.
            return !log.isEmpty() && log.get(log.size() - 1).startsWith(line);
        }, 20000);
    }

    /** A field of the app's that no method hands out (a test reaches the screen as a person sees it). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked; a wrong T fails where the caller uses the value.
        return (T) field.get(owner);
    }

    /**
     * Each part is stopped only if it was started, so close can run after a launch that failed
     * partway.
     */
    public void close() {
        if (controller != null)
            controller.close();
        if (tv != null)
            tv.stop();
        Host.shutdown();
    }
}
