/*
 * Drives a Roku player as a media renderer through Roku's External Control Protocol: each command
 * is an HTTP request to baseUrl plus a path such as keypress/, launch/, input or install/.
 * Playback needs a receiver channel on the device, so checkChannel reads query/apps in the
 * background, records channelFound, channelId and a YouTube flag, and can prompt the user to
 * install the channel. setAVTransportURI packs the media URL and metadata into a query and
 * launches the channel with it, or forwards it as input when a stream follows a stream. Transport
 * calls map to keypresses and then defer to UpnpRenderer.
 */
package com.telleto.vivid.devices.roku;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.telleto.vivid.R;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.devices.ReverseConnectionHost;
import com.telleto.vivid.devices.UpnpRenderer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.util.MimeType;
import okhttp3.HttpUrl;
import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RokuTransportService extends UpnpRenderer implements ReverseConnectionHost {
    /**
     * Set by checkChannel once the receiver channel is listed; activate and setAVTransportURI keep
     * starting checks until it is true.
     */
    boolean channelFound = false;
    /**
     * Set when an app id contains youtubeChannelId; isRecovering hands off YouTube links only when
     * it is true.
     */
    boolean altChannelFound = false;
    /**
     * The value "dev" means matching by app name "PlayTo" instead of by id; after a match it holds
     * the id read from the device. The constructor replaces it with the configured id once the app
     * is ready.
     */
    String channelId = "dev";
    String youtubeChannelId = "837";
    /**
     * Keeps checks from overlapping: set before the background query starts and cleared in
     * onPostExecute on the UI thread.
     */
    boolean checking;

    static final Logger logger2 = Logger.getLogger(RokuTransportService.class.getName());

    /**
     * One app element of the query/apps reply: id and version come from attributes, name from the
     * element text.
     */
    class AppInfo {
        String name, id, version;
    }

    String baseUrl;

    public RokuTransportService(String ipAddressUrl, Context context) {
        super(context, true);

        baseUrl = ipAddressUrl;

        if (!baseUrl.endsWith("/"))
            baseUrl += "/";

        logger2.setLevel(Level.SEVERE);

        try {
            // runWhenReady defers until the app can supply the configured channel id; this first
            // check passes false, so a missing channel is only recorded and never prompted for.
            app.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    channelId = app.getRokuChannelId();

                    checkChannel(false);
                }
            });
        } catch (Exception ex) {
            logger2.severe(ex.getMessage());
        }
    }

    /**
     * Returns null on any failure, including a null URL from buildUrl. Reading the response code
     * makes the request actually go out and be answered before returning, disconnected.
     */
    protected HttpURLConnection sendRequest(String method, String path, String queryString) {
        try {
            URL url = buildUrl(path, queryString);

            HttpURLConnection result = (HttpURLConnection)url.openConnection();
            result.setUseCaches(false);
            result.setDoOutput(true);
            result.setRequestMethod(method);
            result.setRequestProperty("Connection", "Keep-Alive");

            result.connect();

            result.getResponseCode();
            result.disconnect();

            return result;
        } catch (Exception ex) {
            logger2.severe("Failed to make a connection to Roku");
        }

        return null;
    }

    /**
     * With install true a missing channel opens a dialog whose OK posts install/<channelId>,
     * except in dev mode where OK only closes it. A call made while a check runs returns at once,
     * so a second request with install true is dropped, not queued.
     */
    void checkChannel(boolean install) {
        if (checking)
            return;

        logger2.info("Checking for Roku Channel");

        checking = true;

        // Captured before the background task can overwrite channelId with the matched id.
        final boolean dev = "dev".equalsIgnoreCase(channelId);

        try {
            new AsyncTask<Void, Object, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        List<AppInfo> infoList = new ArrayList<>();

                        // Plain GET of query/apps; the reply is an XML list of app elements.
                        HttpURLConnection request = (HttpURLConnection)buildUrl("query/apps", null).openConnection();

                        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                        XmlPullParser xpp = parserFactory.newPullParser();
                        xpp.setInput(new BufferedInputStream(request.getInputStream()), null);

                        // nextText leaves the parser on the closing app tag, so next() continues
                        // at the following element. The scan stops early only after both flags are
                        // set, and any network or parse error ends it with the flags found so far.
                        for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                            String tagName = xpp.getName();

                            if (eventType == XmlPullParser.START_TAG) {
                                if ("app".equals(tagName)) {
                                    AppInfo appInfo = new AppInfo();

                                    appInfo.id = xpp.getAttributeValue(null, "id");
                                    appInfo.version = xpp.getAttributeValue(null, "version");
                                    appInfo.name = xpp.nextText();

                                    infoList.add(appInfo);

                                    if (channelFound && altChannelFound)
                                        break;

                                    if (!channelFound || !altChannelFound) {
                                        if (dev) {
                                            if (appInfo.name.contains("PlayTo")) {
                                                channelFound = true;

                                                channelId = appInfo.id;
                                            }
                                        }
                                        else {
                                            // Matching is a substring test on the id, against
                                            // channelId first and youtubeChannelId second, so one
                                            // app sets at most one flag.
                                            if (appInfo.id.contains(channelId)) {
                                                channelFound = true;

                                                channelId = appInfo.id;
                                            }
                                            else if (appInfo.id.contains(youtubeChannelId)) {
                                                altChannelFound = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    try {
                        // Runs on the UI thread, where the dialog can be built; checking is
                        // cleared first so a later call can start a new check even if the dialog
                        // fails.
                        checking = false;

                        logger2.info("Roku Channel Status: " + (channelFound ? "Found" : "Not Found"));

                        if (channelFound) {
                            return;
                        }

                        if (!install) {
                            return;
                        }

                        final AlertDialog alertDialog = MediaUtils.createAlertDialog(context, null, context.getString(R.string.message_roku_add_channel));

                        // Outside dev mode the dialog gets Cancel beside OK; in dev mode OK is the
                        // only button.
                        if (!dev) {
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                        }

                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dev) {
                                    dialog.cancel();
                                    return;
                                }

                                // The install request is network I/O, so it runs in its own task;
                                // its result is not read, and channelFound stays false until a
                                // later check lists the channel.
                                new AsyncTask<Void, Object, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        try {
                                            sendRequest("POST", "install/" + channelId, null);
                                        } catch (Exception ex) {
                                            logger2.warning(ex.getMessage());
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                    }
                                }.execute();
                            }
                        });

                        alertDialog.show();
                    } catch (Exception ex) {

                    }
                }
            }.execute();
        } catch (Exception ex) {

        }
    }

    /**
     * Always reports success; an unknown channel only starts a check that may prompt for
     * installation, without waiting for it.
     */
    @Override
    public boolean activate() {
        if (!channelFound)
            checkChannel(true);

        return true;
    }

    /**
     * Joins baseUrl, path and optional query without encoding, so callers pass encoded values. A
     * malformed result gives null, which sendRequest turns into a null return and checkChannel
     * into a caught exception.
     */
    public URL buildUrl(String path, String queryString) {
        URL url = null;
        try {
            String urlString = baseUrl + path;
            if (queryString != null)
                urlString += "?" + queryString;

            url = new URL(urlString);
        }
        catch (MalformedURLException ex) {
        }

        logger2.info("RokuTransportService URL:" + url);

        return url;
    }

    @Override
    public boolean supportsPlaybackControl() {
        return true;
    }

    /**
     * Accepts HLS, transport streams, Smooth Streaming (ism) and DASH, whatever MediaUtils
     * supports, and a list of container and audio extensions.
     */
    @Override
    public boolean canHandle(String type2) {
        return isHls(type2) ||
                type2.equals("m3u8") ||
                type2.equals("ts") ||
                type2.equals("mp2ts") ||
                type2.equals("ism") ||
                type2.equals("dash") ||
                MediaUtils.isSupportedFormat(type2) ||
                type2.equals("mkv") ||
                type2.equals("x-matroska") ||
                type2.equals("mov") ||
                type2.equals("webm") ||
                type2.equals("wma") ||
                type2.equals("wav") ||
                type2.equals("aiff") ||
                type2.equals("flac") ||
                type2.equals("alac") ||
                type2.equals("ac3");
    }

    @Override
    public boolean hasNext() {
        return true;
    }

    /**
     * The ECP input endpoint hands its parameters to the channel already running instead of
     * relaunching it.
     */
    void sendInput(String keyCode) {
        try {
            sendRequest("POST", "input?" + keyCode, null);
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean hasPrevious() {
        return true;
    }

    /**
     * Rewind maps to the Rev remote key.
     */
    @Override
    public void slowDown() {
        sendKeypress("Rev");
    }

    /**
     * Sends one remote key press such as Play, Rev, Fwd or Home; errors are swallowed here and
     * logged inside sendRequest.
     */
    void sendKeypress(String keyCode) {
        try {
            sendRequest("POST", "keypress/" + keyCode, null);
        } catch (Exception ex) {
        }
    }

    /**
     * Fast-forward maps to the Fwd remote key.
     */
    @Override
    public void speedUp() {
        sendKeypress("Fwd");
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public boolean isRecovering() {
        try {
            HttpUrl info = HttpUrl.parse(currentItem.getCreator());
            if (info != null) {
                if (info.host().contains("youtube") && altChannelFound) {
                    String clip = info.queryParameter("v");
                    if (!clip.isEmpty())
                    {
                        String youTubeQuery = "contentID=" + clip;

                        logger2.info("YouTube query string: " + youTubeQuery);

                        sendRequest("POST", "launch/" + youtubeChannelId, youTubeQuery);

                        return true;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public void resume() {
        logger2.info("Play");

        // While the inherited transitioning flag is set no key is sent and only the base class
        // updates its state.
        if (!transitioning)
            sendKeypress("Play");

        super.resume();
    }

    @Override
    public void pause(UnsignedIntegerFourBytes instanceId) {
        logger2.info("Pause");

        // Sends the same Play key as resume, since Roku's Play key toggles play and pause.
        sendKeypress("Play");

        super.pause(instanceId);
    }

    @Override
    public void seek(UnsignedIntegerFourBytes instanceId, String unitType, String unitValue) {
        // ModelUtil.fromTimeString turns an H:MM:SS value into seconds, e.g. "0:01:30" becomes 90,
        // passed to sendCommand as the seekTo argument.
        sendCommand("seekTo", String.valueOf(ModelUtil.fromTimeString(unitValue)));

        super.seek(instanceId, unitType, unitValue);
    }

    @Override
    public void setAVTransportURI(UnsignedIntegerFourBytes instanceId,
                                  String currentURI,
                                  String currentURIMetaData) {
        logger2.info("setAVTransportURI");
        logger2.info("currentURI: " +  currentURI);

        try {

            // Without a known channel this only starts a check that can prompt for installation,
            // and this URI is not played.
            if (!channelFound) {
                checkChannel(true);
                return;
            }

            // Read before the base call updates isStream, to tell whether a stream follows a
            // stream.
            boolean wasStream = isStream;

            super.setAVTransportURI(instanceId, currentURI, currentURIMetaData);

            if (currentItem == null)
                return;

            String artist = currentItem.getCreator();

            String format = "auto";

            try {
                MimeType mimeType = MediaUtils.getMimeType(currentItem);
                format = mimeType.getSubtype();

                if (isStream && !format.equals("jpg") && !format.equals("png"))
                    format = "jpg";
                else {
                    // MIME subtypes are mapped to the channel's format names, e.g. audio/mpeg
                    // becomes mp3, video/mpeg mp4, application/x-mpegurl hls; unmapped subtypes
                    // pass through unchanged, and a failed lookup leaves auto.
                    if (format.equals("mpeg")) {
                        if (mimeType.getType().equals("audio"))
                            format = "mp3";
                        else
                            format = "mp4";
                    } else if (format.equals("x-mpegurl") || format.equals("vnd.apple.mpegurl"))
                        format = "hls";
                    else if (format.equals("quicktime"))
                        format = "mov";
                    else if (format.equals("x-matroska") || format.equals("x-mkv"))
                        format = "mkv";
                    else if (format.equals("x-ms-wmv") || format.equals("x-msvideo"))
                        format = "wmv";
                    else if (format.equals("dash+xml"))
                        format = "dash";
                    else if (format.equals("vnd.ms-sstr+xml"))
                        format = "smooth";
                }
            }
            catch (Exception ex) {
                logger2.warning(ex.getMessage());
            }

            String albumArtUrl = MediaUtils.getThumbnailUrl(currentItem);

            // Uri.Builder percent-encodes each value, so getEncodedQuery below yields a string
            // buildUrl can append as is.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("url", currentURI)
                    .appendQueryParameter("title", currentItem.getTitle())
                    .appendQueryParameter("socketUrl", listenAddress)
                    .appendQueryParameter("duration", Double.toString(duration))
                    .appendQueryParameter("updateInterval", Long.toString(3000));

            if (!MediaUtils.isEmpty(artist))
                builder.appendQueryParameter("artist", artist);

            if (!MediaUtils.isEmpty(albumArtUrl)) {
                builder.appendQueryParameter("thumb", albumArtUrl);
            }

            // A positive volume is sent as durationLimit with a title and message, in the device
            // language when getRokuLocales lists that code, compared ignoring case, so "de"
            // matches "DE"; otherwise the US English strings are used.
            if (volume > 0) {
                builder.appendQueryParameter("durationLimit", Integer.toString(volume));

                Locale locale = MediaUtils.getCurrentLocale(context);

                boolean found = false;

                for (String locale2 : app.getRokuLocales()) {
                    if (locale.getLanguage().equalsIgnoreCase(locale2)) {
                        found = true;
                        break;
                    }
                }

                String titleString;
                String descriptionString;

                // Fall back to English texts when the language has no translation
                if (found)
                {
                    titleString = context.getString(R.string.limit_duration_title);
                    descriptionString = context.getString(R.string.limit_duration_description);
                }
                else {
                    titleString = MediaUtils.getLocalizedString(Locale.US, R.string.limit_duration_title, context);
                    descriptionString = MediaUtils.getLocalizedString(Locale.US, R.string.limit_duration_description, context);
                }

                builder.appendQueryParameter("durationTitle", titleString);
                builder.appendQueryParameter("durationMessage", descriptionString);
            }

            String captionUrl = MediaUtils.getCaptionUrl(currentItem);

            if (captionUrl != null)
                builder.appendQueryParameter("subTitles", captionUrl);

            String headers = MediaUtils.getMetadataXml(currentItem);
            if (!MediaUtils.isEmpty(headers))
                builder.appendQueryParameter("headers", headers);

            // realUrl is added only when QueueContainer maps the proxied URI back to a non-empty
            // original URL.
            String realUrl = QueueContainer.getInstance().fromProxyUrl(currentURI, null);

            if (!StringUtils.isEmpty(realUrl)) {
                logger2.info("realUrl: " + realUrl);

                builder.appendQueryParameter("realUrl", realUrl);
            }

            builder.appendQueryParameter("streamFormat", format);

            restartServer();

            String query = builder.build().getEncodedQuery();

            // When both the previous and the new item are streams, the parameters go to the
            // running channel through input instead of a relaunch.
            if (wasStream && isStream) {
                sendInput(query);
                return;
            }

            sendKeypress("Home");   // Close running channel first
            // launch/<channelId>?<query> starts the receiver channel with every parameter built
            // above.
            sendRequest("POST", "launch/" + channelId, query);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void stop(UnsignedIntegerFourBytes instanceId) {
        logger2.info("Stop");

        // Home leaves the receiver channel before the base class resets its transport state.
        sendKeypress("Home");

        super.stop(instanceId);
    }
}
