/*
 * Answers every request, whatever its method or path, with 200 and the server's current connection
 * count as the body, e.g. "3". The request URI is only logged.
 */
package com.telleto.vivid.android.httpserver;

import java.util.logging.Logger;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Answers /socket/* with the state of the HTTP server it is registered on: the number of
 * connections open, as plain text, so a client can tell that the server is up and busy.
 */
public class SocketRequestHandler implements HttpRequestHandler {

    private static final Logger logger = Logger.getLogger(SocketRequestHandler.class.getName());

    protected final HttpServer httpServer;

    public SocketRequestHandler(HttpServer httpServer) {
        this.httpServer = httpServer;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
        logger.fine("Socket request: " + request.getRequestLine().getUri());
        response.setStatusCode(HttpStatus.SC_OK);
        // The count is read when the request arrives, so it changes as clients connect and
        // disconnect. ContentType.TEXT_PLAIN declares ISO-8859-1, which covers the digits written
        // here.
        response.setEntity(new StringEntity(Integer.toString(httpServer.getCount()), ContentType.TEXT_PLAIN));
    }
}
