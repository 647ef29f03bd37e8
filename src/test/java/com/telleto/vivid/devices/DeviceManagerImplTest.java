/*
 * Exercises DeviceManagerImpl with DlnaRenderer servers started on this machine. It covers finding
 * them, choosing one as the default with a long press in the device dialog, and refreshing. It
 * also covers making the saved default active on the next start even after another is found first,
 * forgetting it, and switching when the active renderer stops. Every renderer a test starts is
 * kept in renderers so that tearDown stops those still there; a test that stops one early removes
 * it from that list first.
 */
package com.telleto.vivid.devices;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import standin.dlna.DlnaRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class DeviceManagerImplTest {

    private final List<DlnaRenderer> renderers = new ArrayList<>();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null)
            controller.close();
        for (DlnaRenderer renderer : renderers)
            renderer.stop();
        Host.shutdown();
    }

    private DlnaRenderer renderer(String name, int port) throws Exception {
        DlnaRenderer renderer = new DlnaRenderer(Host.localAddress(), name, port);
        renderer.start();
        renderers.add(renderer);
        return renderer;
    }

    /** Starts the app as the launcher does; the device search starts with it. */
    private DeviceManagerImpl launch() throws Exception {
        Host.connectWifi();
        Host.startFeedServer();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // setup takes the activity through create, start and resume, and launch then reads the
        // manager with peekInstance.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return DeviceManagerImpl.peekInstance();
    }

    /** The row of that renderer once its services are read (one whose discovery has only started can't be chosen yet), or -1. */
    private static int listed(DeviceManagerImpl manager, String name) {
        ArrayAdapter<?> adapter = manager.getAdapter("MediaRenderer");
        // The adapter can be null before the search has filled it; the loop then ends at once and
        // -1 is returned.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Device device = (Device) adapter.getItem(i);
            Service transport = device.findService(new UDAServiceType("AVTransport"));
            // A name match alone is not enough: the AVTransport service must also be present with
            // its actions.
            if (name.equals(device.getDetails().getFriendlyName()) && transport != null && transport.hasActions())
                return i;
        }
        return -1;
    }

    private static boolean active(DeviceManagerImpl manager, String name) {
        Device device = manager.getActiveRenderer();
        // False while no renderer is active or while a different one is.
        return device != null && name.equals(device.getDetails().getFriendlyName());
    }

    @Test
    public void findsRenderersAndRestoresTheChosenOneOnTheNextStart() throws Exception {
        renderer("Living room TV", 0);
        // Bedroom TV's port is kept so the next start can bring it back at the same port.
        int port = renderer("Bedroom TV", 0).getPort();
        DeviceManagerImpl manager = launch();
        // Both rows and some active renderer are awaited first, because the long press below needs
        // Bedroom TV's row index.
        Host.await("both renderers listed", () -> listed(manager, "Living room TV") >= 0
                && listed(manager, "Bedroom TV") >= 0 && manager.getActiveRenderer() != null, 30000);

        // chosen as the default with a long press in the renderer dialog
        manager.getRendererController().showDeviceDialog(controller.get(), null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.deviceList);
        int index = listed(manager, "Bedroom TV");
        // The row index from listed is passed as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, index, index);
        Host.await("Bedroom TV active", () -> active(manager, "Bedroom TV"), 10000);

        // refresh lists them again
        manager.getRendererController().showDeviceDialog(controller.get(), null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.await("both renderers listed again", () -> listed(manager, "Living room TV") >= 0
                && listed(manager, "Bedroom TV") >= 0, 30000);

        // the next start: the saved one is made active even when another is found first
        controller.close();
        // controller is cleared so that tearDown does not close the closed activity again before
        // launch sets it anew.
        controller = null;
        Host.shutdown();
        // Index 1 is Bedroom TV, the second one started, so only Living room TV is there at the
        // next launch and it becomes active first.
        renderers.remove(1).stop();
        DeviceManagerImpl next = launch();
        Host.await("Living room TV active", () -> active(next, "Living room TV"), 30000);
        // Bedroom TV returns at its old port, and the saved choice makes it active in place of
        // Living room TV.
        renderer("Bedroom TV", port);
        Host.await("Bedroom TV active again", () -> active(next, "Bedroom TV"), 30000);

        // a long press on the saved one forgets it for this network
        String saved = MediaUtils.getWifiSsid(next.getContext()) + "Device";
        assertNotNull(next.getVividApp().getPref(saved));
        next.getRendererController().showDeviceDialog(controller.get(), null);
        list = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.deviceList);
        index = listed(next, "Bedroom TV");
        list.getOnItemLongClickListener().onItemLongClick(list, null, index, index);
        // A long press on the renderer already saved clears that preference instead of saving it
        // again.
        assertNull(next.getVividApp().getPref(saved));
    }

    @Test
    public void anotherRendererTakesOverWhenTheActiveOneLeaves() throws Exception {
        renderer("Living room TV", 0);
        renderer("Bedroom TV", 0);
        DeviceManagerImpl manager = launch();
        Host.await("both renderers listed", () -> listed(manager, "Living room TV") >= 0
                && listed(manager, "Bedroom TV") >= 0 && manager.getActiveRenderer() != null, 30000);
        // Which renderer becomes active first is not fixed, so the test reads it and names the
        // other.
        String leaving = manager.getActiveRenderer().getDetails().getFriendlyName();
        String other = leaving.equals("Bedroom TV") ? "Living room TV" : "Bedroom TV";

        // Living room TV was started first and Bedroom TV second, so index 0 or 1 stops the active
        // one.
        renderers.remove(leaving.equals("Bedroom TV") ? 1 : 0).stop();
        // The leaving renderer must drop out of the list, and the other must become active.
        Host.await(other + " active", () -> listed(manager, leaving) < 0 && active(manager, other), 30000);
    }
}
