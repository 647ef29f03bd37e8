/*
 * Has four calls: adding and removing handlers by pattern, plus getCount and getPort for reporting
 * state. SocketRequestHandler answers clients from getCount.
 */
package com.telleto.vivid.android.httpserver;

import org.apache.http.protocol.HttpRequestHandler;

/**
 * The app's HTTP server as its service's binder offers it: request handlers by path pattern
 * ("/content/*"), the number of connections open, and the port (-1 while not listening).
 */
public interface HttpServer {

    void addHandler(String pattern, HttpRequestHandler handler);

    void removeHandler(String pattern);

    int getCount();

    int getPort();
}
