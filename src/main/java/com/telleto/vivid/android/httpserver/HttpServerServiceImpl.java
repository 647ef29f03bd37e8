/*
 * Runs an Android service that owns an HttpServerController built over the Wi-Fi manager and hands
 * bound clients a Binder implementing HttpServer. onCreate builds the controller and, when
 * MediaUtils.nativeSupported is false, registers a connectivity receiver that starts or stops the
 * server as the active network changes. onDestroy unregisters the receiver under that same
 * condition and then stops the server. The receiver, the binder and onDestroy all share the server
 * field, which stays null when the controller constructor throws.
 */
package com.telleto.vivid.android.httpserver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.android.WifiAdapter;
import com.telleto.AppLog;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.protocol.HttpRequestHandler;

public class HttpServerServiceImpl extends Service {

    private static final Logger logger = Logger.getLogger(HttpServerServiceImpl.class.getName());

    public HttpServerServiceImpl() {
        // The logger is static, so each construction sets the shared logger to SEVERE, which
        // filters out the fine and info calls in this class.
        logger.setLevel(Level.SEVERE);
    }

    protected ServerBinder binder = new ServerBinder();
    protected HttpServerController server;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.fine("onCreate");
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            server = new HttpServerController(new WifiAdapter(wifiManager), this.getApplicationContext());
            if (!MediaUtils.nativeSupported) {
                registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so the service still starts; a null server
            // field makes the receiver and onDestroy skip their work.
            logger.info("onCreate" + e.getMessage());
            AppLog.logError("MediaServer", e);
        }
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy");
        // Must match the condition at registration, which happens only once the server is built,
        // because unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered.
        if (server != null && !MediaUtils.nativeSupported) {
            unregisterReceiver(connectivityReceiver);
        }
        if (server != null)
            server.stop();
    }

    // Starts the server on Wi-Fi and stops it when only mobile data is available
    protected BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            logger.fine("onReceive");
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                return;
            if (server == null)
                return;
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // Wi-Fi, or native support, starts the server and mobile data stops it. Any other
                // network type leaves the server in its current state.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || MediaUtils.nativeSupported) {
                    server.start();
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    server.stop();
                }
            } else {
                logger.info("Not connected to the network");
            }
        }
    };

    /**
     * The same binder is returned to every client. Each method delegates to the server field, so
     * it relies on onCreate having built the controller.
     */
    protected class ServerBinder extends Binder implements HttpServer {
        @Override
        public int getCount() {
            return server.getCount();
        }

        @Override
        public void removeHandler(String handlerName) {
            logger.info("removingHandler: " + handlerName);
            server.getHandlerRegistry().unregister(handlerName);
        }

        @Override
        public void addHandler(String handlerName, HttpRequestHandler handler) {
            logger.info("addingHandler: " + handlerName);
            // Handlers are keyed by name in the controller's registry, and removeHandler must pass
            // that same name to unregister one.
            server.getHandlerRegistry().register(handlerName, handler);
        }

        @Override
        public int getPort() {
            return server.getPort();
        }
    }
}
