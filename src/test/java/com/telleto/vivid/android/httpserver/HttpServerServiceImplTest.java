/*
 * Checks that the HTTP server behind the media handlers follows connectivity: the app is launched
 * on Wi-Fi, the service's server is reached through onBind, and faked connectivity broadcasts then
 * switch to mobile data and back. On mobile data getPort must report -1 and the port must close;
 * on Wi-Fi the same port must listen again with its handlers kept. A second test only needs a
 * service whose server could not be built to be created and destroyed without throwing.
 */
package com.telleto.vivid.android.httpserver;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class HttpServerServiceImplTest {
    ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null)
            main.close();
        Host.shutdown();
    }

    /**
     * Sets the shadow's active network to a connected one of the given type, broadcasts the
     * change, and idles the main looper so the receivers have run before this returns.
     */
    static void connectivityChanged(int type) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Any IOException, not only a refusal, counts as refused.
     */
    static boolean refused(InetAddress address, int port) {
        try (Socket socket = new Socket(address, port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Test
    public void theServerStopsOnMobileDataAndListensAgainOnWifi() throws Exception {
        InetAddress address = Host.connectWifi();
        Host.startFeedServer();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Host.await("the media server's handlers", () -> QueueContainer.getInstance().getServer() != null, 30000);
        // onBind returns the service's server object, so its port is read directly.
        HttpServer server = (HttpServer) HostContext.service(HttpServerServiceImpl.class).onBind(null);
        int port = server.getPort();
        assertTrue(port > 0);

        connectivityChanged(ConnectivityManager.TYPE_MOBILE);
        // getPort already gives -1 right after the broadcast, but the socket may close later,
        // hence the wait of up to 10 seconds.
        assertEquals(-1, server.getPort());
        Host.await("the port closed", () -> refused(address, port), 10000);

        connectivityChanged(ConnectivityManager.TYPE_WIFI);
        // The former port is reported right after the Wi-Fi broadcast, with no wait.
        assertEquals(port, server.getPort());
        // the handlers stayed: /socket/ tells the connections open, this one
        HttpURLConnection socket = (HttpURLConnection) new URL("http://" + address.getHostAddress() + ":" + port + "/socket/count")
                .openConnection(Proxy.NO_PROXY);
        try (InputStream in = socket.getInputStream()) {
            assertEquals("1", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A service whose server could not be built (its name is not found here) still stops. */
    @Test
    public void aServiceWhoseServerWasNotBuiltStops() {
        Robolectric.buildService(NoServer.class).create().destroy();
    }

    /**
     * Every getResources call on its application context throws NotFoundException, so building the
     * server fails while the service is created; destroy must then cope with having no server.
     */
    public static class NoServer extends HttpServerServiceImpl {
        @Override
        public Context getApplicationContext() {
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public Resources getResources() {
                    throw new Resources.NotFoundException("app_name");
                }
            };
        }
    }
}
