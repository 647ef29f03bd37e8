/*
 * Gives Robolectric tests the network side a phone would have, plus a small toolkit for driving
 * the main looper. connectWifi marks Wi-Fi as connected on this machine's first IPv4 address, and
 * test servers bind to that same address, so the app finds them. startFeedServer starts one
 * FeedServer per JVM and points the HTTP and HTTPS proxy settings and the trust store at it. await
 * is the loop every test waits in: it idles the main looper and polls a condition. shutdown undoes
 * the services and proxy settings between tests, but keeps the feed server running.
 */
package com.telleto.vivid.host;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.FeedServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone on a Wi-Fi network gives the app and Robolectric does not: the Wi-Fi state of this
 * machine's network (the test namespace's link-local interface), and the feed and web server that
 * the app names, reached through the JVM's HTTP proxy setting. Services: see HostContext.
 */
public final class Host {

    /**
     * The quotes are part of the value, because WifiInfo reports an SSID wrapped in double quotes.
     */
    public static final String SSID = "\"Test network\"";
    /**
     * Created on the first startFeedServer call and reused for the rest of the JVM; shutdown never
     * stops it.
     */
    private static FeedServer feedServer;

    private Host() {
    }

    /** Reports Wi-Fi connected, with this machine's first non-loopback IPv4 address. */
    public static InetAddress connectWifi() throws Exception {
        // The same address is reported as the Wi-Fi address and returned to callers, so the
        // servers they bind there sit on the network the app believes it is on.
        InetAddress address = localAddress();
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(address);
        shadowOf(info).setSSID(SSID);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The same CONNECTED Wi-Fi info is set as the active network and as the TYPE_WIFI entry,
        // so a query by either path sees Wi-Fi connected.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        return address;
    }

    public static InetAddress localAddress() throws Exception {
        // The result is the first IPv4 address of the first interface that is up and not loopback,
        // in whatever order the JVM lists interfaces; on a machine with several interfaces, the
        // choice follows that order.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nif.isLoopback() || !nif.isUp())
                continue;
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (address instanceof Inet4Address)
                    return address;
            }
        }
        // Reached when only loopback or down interfaces exist, or when none of them has an IPv4
        // address.
        throw new IllegalStateException("no IPv4 network interface");
    }

    /** Starts the feed and web server stand-in and points the JVM's HTTP and HTTPS proxy settings and trust store at it. */
    public static FeedServer startFeedServer() throws Exception {
        if (feedServer == null) {
            // Port 0 lets the system pick a free port; getPort and getTunnelPort read the real
            // ports back below.
            feedServer = new FeedServer(0);
            feedServer.start();
        }
        // The properties are set on every call, even when the server already exists, because
        // shutdown clears them between tests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(feedServer.getPort()));
        // Loopback, link-local and this machine's own address bypass the proxy, so the app's
        // requests to servers bound on that address go to them directly instead of to the feed
        // server.
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]|169.254.*|" + localAddress().getHostAddress());
        System.setProperty("https.proxyHost", "127.0.0.1");
        // HTTPS goes through a separate tunnel port, and the trust store is the server's PKCS12
        // key store, so the certificate it presents passes validation.
        System.setProperty("https.proxyPort", Integer.toString(feedServer.getTunnelPort()));
        System.setProperty("javax.net.ssl.trustStore", feedServer.getKeyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", FeedServer.KEY_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return feedServer;
    }

    /**
     * Runs the main looper (and the background work it waits for) until the condition holds;
     * fails after timeoutMillis.
     */
    public static void await(String what, BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // The looper is idled before each check, so main-thread work that was posted runs
            // first; the condition is always evaluated at least once, even with a timeout of 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // The timeout is checked only after the condition, so a condition that becomes true on
            // the last idle still passes; with 30000 ms that allows roughly 600 rounds of 50 ms
            // sleeps.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            // The sleep gives background threads time to progress between idles of the main
            // looper.
            Thread.sleep(50);
        }
    }

    /**
     * Idles the main looper for half a second, the least time a person takes between two taps: jUPnP
     * drops a LastChange event that follows the previous one within 200 ms, so a renderer's state
     * reported right after a tap can be lost where a person would not have tapped yet.
     */
    public static void pauseAsAUser() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        // Reuses await, so the looper keeps running during the pause; the 5000 ms limit is well
        // above the 500 ms the condition needs.
        await("half a second", () -> System.currentTimeMillis() >= end, 5000);
    }

    /** Opens the activity's drawer at that edge (Gravity.START or END) as a swipe would, at once. */
    public static void openDrawer(android.app.Activity activity, int gravity) {
        // Opens without animation (false) and then idles, so the drawer's listeners run before the
        // call returns; if the window has no DrawerLayout, find returns null and this line throws.
        find(activity.getWindow().getDecorView(), android.support.v4.widget.DrawerLayout.class).openDrawer(gravity, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of that type in the tree (depth first), or null. */
    public static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        // The loop condition tests instanceof ViewGroup itself, so a view that is not a group
        // skips the loop and the method returns null.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Ends what the host started: the app's services and the proxy settings (the feed server stays for the JVM). */
    public static void shutdown() {
        // Services are destroyed first, while the proxy settings still hold; the trust store
        // properties stay set, because the feed server they point to stays as well.
        HostContext.destroyAll();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }
}
