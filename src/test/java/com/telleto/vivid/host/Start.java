/*
 * Launches the whole app once against a network of local servers and reports what it shows, to be
 * run by hand rather than as an assertion. The steps run in a fixed order: connect Wi-Fi, start
 * the feed server, configure the Cast device by system property, start the DLNA, ECP, DIAL and
 * AirPlay servers and a media server on the local address, and then launch MainActivity. The main
 * looper then idles for the chosen time, after which the view texts, feed categories and renderers
 * are printed and a screenshot is drawn. The finally block stops every server and resets the host,
 * even when any of those steps throws.
 */
package com.telleto.vivid.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.browse.Category;
import com.telleto.vivid.devices.DeviceManagerImpl;

import org.jupnp.model.meta.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import standin.airplay.AirplayServer;
import standin.dial.DialServer;
import standin.dlna.DlnaMediaServer;
import standin.dlna.DlnaRenderer;
import standin.roku.RokuEcpServer;

/**
 * The start: MainActivity launched as the launcher launches it, under Robolectric (the Android host
 * here), on a Wi-Fi network of this machine (the network namespace the build's JVM runs in) that holds
 * the stand-in feed/web server and stand-in TVs. It does the host's part and no more, keeps the
 * activity running while the main looper idles (-Dstart.seconds, default 30), then prints the texts of
 * the window's views (the drawers' too, open or not) and the devices found, and saves
 * target/start-screen.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        // This is the same address connectWifi reports, so every server below binds where the app
        // looks.
        InetAddress address = Host.localAddress();
        Host.connectWifi();
        Host.startFeedServer();
        // The Cast stand-in is reached through the Cast stand-in library, not over the network; it gets
        // an address of its own, as the app keys devices by host.
        byte[] next = address.getAddress();
        // Adds one to the last octet, so a.b.c.5 becomes a.b.c.6; a last octet of 255 is stored as
        // byte -1 and becomes 0.
        next[3]++;
        // The value takes the form name@host:port, and the property must be set before the
        // activity launches.
        System.setProperty("vivid.cast.devices", "Kitchen speaker@" + InetAddress.getByAddress(next).getHostAddress() + ":8009");
        DlnaRenderer tv = new DlnaRenderer(address, "Living room TV");
        RokuEcpServer roku = new RokuEcpServer(address, 8060);
        roku.installChannel("12345", "PlayTo");
        DialServer fireTv = new DialServer(address, 8008);
        fireTv.installApp("PlayTo");
        AirplayServer appleTv = new AirplayServer(address, "Bedroom", 7000, true);
        DlnaMediaServer nas = new DlnaMediaServer(address, "Home NAS");
        // The server root is "0"; under it go a "Music" folder and one audio/wav item in it.
        nas.addItem(nas.addFolder("0", "Music"), "Tone", "http://radio.example/media/tone.wav", "audio/wav");
        // The servers are started only after they are all configured, so each one is complete when
        // it first answers.
        tv.start();
        roku.start();
        fireTv.start();
        appleTv.start();
        nas.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // setup takes the activity through create, start and resume; try-with-resources closes the
        // controller before the finally block stops the servers.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            // Read from the system property start.seconds, with 30 as the default.
            long seconds = Long.getLong("start.seconds", 30);
            long end = System.currentTimeMillis() + seconds * 1000;
            // The limit is five seconds longer than the wait itself, so the time condition ends
            // the loop rather than the timeout.
            Host.await("the time given", () -> System.currentTimeMillis() > end, seconds * 1000 + 5000);
            View root = controller.get().getWindow().getDecorView();
            System.out.println("== The screen shows:");
            printTexts(root);
            System.out.println("== The feed's categories (the landing page lists their sites):");
            for (Category category : ((VividApp) controller.get().getApplication()).getCategories())
                System.out.println(category.getTitle() + ": " + category.getContainers().size() + " sites");
            System.out.println("== Renderers found:");
            // The renderers come from the device manager's "MediaRenderer" adapter; each item is
            // cast to a jUPnP Device to get its display name.
            ArrayAdapter<?> renderers = DeviceManagerImpl.peekInstance().getAdapter("MediaRenderer");
            for (int i = 0; i < renderers.getCount(); i++)
                System.out.println(MediaUtils.getDisplayName((Device) renderers.getItem(i)));
            saveScreenshot(root, new File("target/start-screen.png"));
        } finally {
            tv.stop();
            roku.stop();
            fireTv.stop();
            appleTv.stop();
            nas.stop();
            // Clears the Cast device list so a later test in the same JVM does not see it.
            System.clearProperty("vivid.cast.devices");
            Host.shutdown();
        }
    }

    private static void printTexts(View view) {
        // Views that are GONE, and everything under them, are skipped; INVISIBLE views, such as a
        // closed drawer's, are still printed.
        if (view.getVisibility() == View.GONE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static void saveScreenshot(View root, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            // The size is held to at least 1x1, because Bitmap.createBitmap rejects a width or
            // height of 0, which a view that never had a layout reports.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("== Screenshot: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("== No screenshot: " + e);
        }
    }
}
