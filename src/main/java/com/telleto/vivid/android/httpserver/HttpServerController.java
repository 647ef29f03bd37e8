/*
 * The constructor builds an HttpService whose interceptors add the Date, Server (the app name),
 * Content-Length or chunked Transfer-Encoding, and Connection headers to every response, then
 * calls start. start binds a ServerSocket and runs acceptConnections on a daemon thread. Each
 * accepted socket becomes a connection, recorded in connections and served by serve on a pool
 * thread until it closes. stop closes the server socket, which ends the accept loop, and shuts
 * down every open connection. serverSocket and port change only under this object's lock, while
 * connections and handlerRegistry are shared with the worker threads and with callers.
 */
package com.telleto.vivid.android.httpserver;

import android.content.Context;

import com.telleto.vivid.R;
import com.telleto.vivid.android.HostAddressProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.ConnectionClosedException;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * The app's own HTTP server (HttpCore 4): it accepts connections on all interfaces, serves each
 * connection on a thread of its own and hands every request to the handler registered for the
 * pattern its path matches ("/content/*"). It listens from construction until stop(); start()
 * listens again, on the same port when that is free.
 */
public class HttpServerController {

    private static final Logger logger = Logger.getLogger(HttpServerController.class.getName());

    protected final HostAddressProvider hostAddressProvider;
    /**
     * Shared with callers through getHandlerRegistry, so handlers can be registered while the
     * server runs. A request whose path matches no pattern gets HttpService's 501 Not Implemented.
     */
    protected final UriHttpRequestHandlerMapper handlerRegistry = new UriHttpRequestHandlerMapper();
    protected final HttpService httpService;
    protected final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * Synchronized because the accept thread adds to it, worker threads remove from it and stop
     * copies it; iterating it still needs the set's own lock.
     */
    protected final Set<DefaultBHttpServerConnection> connections =
            Collections.synchronizedSet(new HashSet<DefaultBHttpServerConnection>());

    protected ServerSocket serverSocket;
    /** The port last listened on; 0 until the first start picks a free one. */
    protected int port = 0;

    public HttpServerController(HostAddressProvider hostAddressProvider, Context context) {
        this.hostAddressProvider = hostAddressProvider;
        // ResponseContent(true) replaces any Content-Length or Transfer-Encoding header a handler
        // set with values taken from the entity.
        httpService = new HttpService(HttpProcessorBuilder.create()
                .add(new ResponseDate())
                .add(new ResponseServer(context.getString(R.string.app_name)))
                .add(new ResponseContent(true))
                .add(new ResponseConnControl())
                .build(), handlerRegistry);
        start();
    }

    public synchronized void start() {
        if (serverSocket != null)
            return;
        try {
            ServerSocket socket = new ServerSocket();
            // This must be set before bind. It lets the same port be bound again right after stop,
            // while old connections still linger in TIME_WAIT.
            socket.setReuseAddress(true);
            try {
                // On the first start, port 0 asks the system for any free port; later starts ask
                // for the port used last.
                socket.bind(new InetSocketAddress(port));
            } catch (IOException e) {
                logger.info("Port " + port + " is taken, listening on another one");
                socket.bind(new InetSocketAddress(0));
            }
            serverSocket = socket;
            port = socket.getLocalPort();
            logger.info("Listening on " + hostAddressProvider.getHostAddress() + ":" + port);
            Thread listener = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The thread gets this socket rather than the field, so its loop ends with
                    // this socket even after a later start replaces serverSocket.
                    acceptConnections(socket);
                }
            }, "HttpServer:" + port);
            listener.setDaemon(true);
            listener.start();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Starting the HTTP server failed", e);
        }
    }

    public synchronized void stop() {
        if (serverSocket == null)
            return;
        logger.info("Stopping the HTTP server on port " + port);
        try {
            // Closing makes the blocked accept throw, which ends acceptConnections.
            serverSocket.close();
        } catch (IOException e) {
            logger.warning(e.getMessage());
        }
        serverSocket = null;
        List<DefaultBHttpServerConnection> open;
        synchronized (connections) {
            // The copy is taken under the set's lock, and the shutdowns run outside it, because
            // each worker's finally removes its connection from the same set.
            open = new ArrayList<DefaultBHttpServerConnection>(connections);
        }
        for (DefaultBHttpServerConnection connection : open) {
            try {
                connection.shutdown();
            } catch (IOException e) {
                logger.fine(e.getMessage());
            }
        }
    }

    /** The port listened on, or -1 while the server is stopped. */
    public synchronized int getPort() {
        return serverSocket == null ? -1 : port;
    }

    /** The number of connections open. */
    public int getCount() {
        return connections.size();
    }

    public UriHttpRequestHandlerMapper getHandlerRegistry() {
        return handlerRegistry;
    }

    protected void acceptConnections(ServerSocket socket) {
        // Once stop closes the socket, accept throws and isClosed is true, so the loop exits
        // without logging a warning.
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                final DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection(8 * 1024);
                connection.bind(client);
                connections.add(connection);
                workers.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(connection);
                    }
                });
            } catch (IOException e) {
                if (!socket.isClosed())
                    logger.warning("Accepting a connection failed: " + e.getMessage());
            }
        }
    }

    protected void serve(DefaultBHttpServerConnection connection) {
        BasicHttpContext context = new BasicHttpContext();
        try {
            // HttpService closes the connection after a response that does not keep it alive,
            // which ends this loop; otherwise the next request on the connection is handled.
            while (connection.isOpen()) {
                httpService.handleRequest(connection, context);
            }
        } catch (ConnectionClosedException e) {
            logger.fine("Client closed the connection");
        } catch (Exception e) {
            logger.log(Level.FINE, "Serving a connection ended", e);
        } finally {
            // Runs on every exit, so the connection leaves the count and its socket is shut down.
            connections.remove(connection);
            try {
                connection.shutdown();
            } catch (IOException e) {
                logger.fine(e.getMessage());
            }
        }
    }
}
