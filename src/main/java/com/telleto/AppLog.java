/*
 * Keeps one id per install and puts it in front of event, screen and exception lines, all written
 * through one shared java.util.logging logger. init must run first: until then clientId is null,
 * so those lines carry "[null]". Plain log, logMessage and logError lines carry no id. flush
 * pushes out whatever the handlers of this logger and of every parent up to the root have
 * buffered.
 */
package com.telleto;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The app's log and usage record: events, screens, errors and exceptions go to java.util.logging
 * under this class's name, tagged with this install's client id. The client id is a random id kept
 * in the preferences; the first run is the one that created it.
 */
public class AppLog {
    /**
     * Every method writes to this one logger, so its level and handlers, and those of its parents,
     * decide what is kept.
     */
    private static final Logger logger = Logger.getLogger(AppLog.class.getName());
    private static final String CLIENT_ID = "clientId";
    private static String clientId;
    private static boolean firstRun = false;
    private static String logPath;

    /**
     * Reads the stored id from the default preferences. Only when no id exists does it mark the
     * first run, make a random UUID and store it with commit, which writes synchronously.
     */
    public static void init(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        clientId = prefs.getString(CLIENT_ID, null);
        if (clientId == null) {
            // firstRun is only ever set here, so it stays true for the rest of the process once a
            // new id has been made.
            firstRun = true;
            clientId = UUID.randomUUID().toString();
            prefs.edit().putString(CLIENT_ID, clientId).commit();
        }
    }

    public static boolean isFirstRun() {
        return firstRun;
    }

    public static String getClientId() {
        return clientId;
    }

    /**
     * The path the app was opened with; screens tracked afterwards are logged with it.
     */
    public static void setLogPath(String path) {
        logPath = path;
    }

    public static void trackScreen(String screen) {
        logger.info("[" + clientId + "] screen " + screen + (logPath != null ? " from " + logPath : ""));
    }

    public static void logEvent(String category, String action, Object label) {
        logger.info("[" + clientId + "] event " + category + ": " + action + " " + label);
    }

    public static void logEvent(String category, String action, Object label, int value) {
        logger.info("[" + clientId + "] event " + category + ": " + action + " " + label + " " + value);
    }

    public static void log(String source, Exception ex) {
        logger.log(Level.WARNING, source, ex);
    }

    /**
     * Joins source and values with single spaces: log("net", 3, "ok") gives "net 3 ok", and with
     * no values only source is logged. A call with a single Exception goes to log(String,
     * Exception) instead, which logs at WARNING.
     */
    public static void log(String source, Object... values) {
        StringBuilder message = new StringBuilder(source);
        for (Object value : values) {
            message.append(' ').append(value);
        }
        logger.info(message.toString());
    }

    public static void logMessage(String source, String message) {
        logger.info(source + ": " + message);
    }

    public static void logError(Object source, Exception ex) {
        logger.log(Level.SEVERE, nameOf(source), ex);
    }

    public static void logError(Object source, String message) {
        logger.severe(nameOf(source) + ": " + message);
    }

    public static void error(String source, Exception ex) {
        logger.log(Level.SEVERE, source, ex);
    }

    /**
     * A caught exception the app carries on after.
     */
    public static void logException(Object source, Exception ex) {
        logger.log(Level.WARNING, "[" + clientId + "] exception in " + nameOf(source), ex);
    }

    public static void flush() {
        for (Logger log = logger; log != null; log = log.getParent()) {
            for (Handler handler : log.getHandlers()) {
                handler.flush();
            }
        }
    }

    /**
     * A String source is used as given, and anything else is named by its simple class name. A
     * null source throws NullPointerException.
     */
    private static String nameOf(Object source) {
        return source instanceof String ? (String) source : source.getClass().getSimpleName();
    }
}
