/*
 * Builds DLNA items for casting. The create*Item methods give an item a random id and the current
 * date. The add*Resource helpers fill in a default MIME type. addResource attaches a stream
 * resource with a DLNA profile, optional captions and art. toDidlXml writes such items out through
 * DidlParser, which also writes and reads the extra subtitle and URI-type attributes, and
 * createPlayIntent turns an item into a player intent. Device icons go from getIconFile into
 * getBitmap or loadDeviceIcon and are fetched through the shared ImageLoader. All callers share
 * the static state: the drawable and metadata caches, the one-dialog flag, the random id source
 * and one HTTP client.
 */
package com.telleto.vivid;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.telleto.AppLog;
import com.telleto.vivid.activities.MediaPlayerActivity;
import com.telleto.vivid.browse.MediaSite;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.browse.download.DownloadItem;
import com.telleto.vivid.devices.RemoteDeviceIcon;
import com.telleto.vivid.PlayToView.PlaybackRequest;
import com.telleto.vivid.views.ViewManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import org.jupnp.model.ModelUtil;
import com.mikepenz.iconics.IconicsDrawable;
import org.apache.commons.lang3.StringUtils;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLAttribute;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.dlna.DLNAAttribute;
import org.jupnp.support.model.dlna.DLNAFlags;
import org.jupnp.support.model.dlna.DLNAFlagsAttribute;
import org.jupnp.support.model.dlna.DLNAOperations;
import org.jupnp.support.model.dlna.DLNAOperationsAttribute;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.util.MimeType;
import org.jupnp.xml.SAXParser;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds shared static helpers for DLNA item building, device icons, network checks and dialogs.
 */
public class MediaUtils {
    /**
     * Final and set once in the static block, so a wired link that comes up later does not change
     * it. Any exception there leaves it false.
     */
    public static final boolean nativeSupported;
    /**
     * Keyed by icon id only. The colour is applied when the drawable is first built, so changing
     * iconColor later does not affect drawables already cached.
     */
    public static HashMap<String, Drawable> drawableCache = new HashMap();
    /**
     * Defaults to 0 until assigned, and getIcon passes the value to color() as it is.
     */
    public static int iconColor;
    /**
     * Keyed by the item object itself; setMetadata and getMetadataMap must be passed the same
     * instance.
     */
    public static HashMap<Object, Map<String, String>> metadataCache = new HashMap();
    /**
     * Set by showMessage when it shows a dialog and cleared only by that dialog's OK button;
     * createAlertDialog never touches it.
     */
    static boolean dialogShown = false;
    /**
     * Used by loadDeviceIcon and getBitmap. Its SYSTEM_CACHED loads share ImageLoader's static
     * memory and disk caches.
     */
    static ImageLoader imageLoader = null;
    /**
     * Gives only the calendar day, for setDate, in the default time zone.
     */
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final Logger logger = Logger.getLogger(MediaUtils.class.getName());
    /**
     * Seeded from the clock when the class loads, and used only for the ids of the create*Item
     * methods.
     */
    private static final Random random = new Random(new Date().getTime());
    /**
     * One client, also used by ImageLoader.fetch, so both share the same connection pool and
     * settings.
     */
    final static OkHttpClient httpClient = new OkHttpClient();

    static {
        // The value is built in a local first because a final static field can be assigned only
        // once, and it must still be assigned when the catch runs.
        boolean supported = false;
        try {
            supported = DeviceCheck.isSupported();
            imageLoader = new ImageLoader(null);
        } catch (Exception e) {
        }
        nativeSupported = supported;
    }

    static String getManufacturer(Device dev) {
        // Returns the empty string rather than null when the details or the name are missing, so
        // callers can call startsWith or contains on the result directly.
        if (dev.getDetails().getManufacturerDetails() == null) {
            return "";
        } else if (dev.getDetails().getManufacturerDetails().getManufacturer() == null) {
            return "";
        }
        return dev.getDetails().getManufacturerDetails().getManufacturer();
    }

    public static Drawable getIcon(Context context, String str) {
        // A cache hit returns the same Drawable instance, so every view showing this icon id
        // shares it.
        Drawable dr = drawableCache.get(str);
        if (dr != null) {
            return dr;
        }
        dr = new IconicsDrawable(context).icon(str).color(iconColor);
        drawableCache.put(str, dr);
        return dr;
    }

    public static Drawable getDeviceIcon(Context context, Device device) {
        // Passes no view, so the gmd-cast id is never used here. The result comes from the
        // device's icon file or a bundled drawable, or is null.
        return loadDeviceIcon(context, device, null, "gmd-cast");
    }

    /**
     * When an ImageView is given, the icon is loaded into it and a remote device with an icon file
     * returns null. Without a view, the bitmap is loaded before returning.
     */
    public static Drawable loadDeviceIcon(Context context, Device device, ImageView iv, String iconId) {
        if (iv != null) {
            // The generic icon is shown first, so the view is never blank while a real icon loads.
            iv.setImageDrawable(getIcon(context, iconId));
        }
        Icon icon = getIconFile(device);
        if (device instanceof RemoteDevice) {
            RemoteDevice rd = (RemoteDevice) device;
            Bitmap bitmap;

            if (icon != null) {
                // normalizeURI resolves the icon's URI, which may be relative, against the
                // device's own location.
                URL iconURI = rd.normalizeURI(icon.getUri());
                if (iv != null) {
                    // With a view, the load runs in the background and the placeholder stays until
                    // it finishes. This branch then falls through to return null.
                    ViewManagerImpl.getViewFactory().loadImage(iconURI.toString(), iv, getIcon(context, iconId));
                } else {
                    // Without a view, the load runs on the calling thread, so a cache miss does
                    // network I/O before the method returns.
                    bitmap = imageLoader.load(iconURI.toString(), ImageLoader.CacheMode.SYSTEM_CACHED, -1, -1);
                    return new BitmapDrawable(context.getResources(), bitmap);
                }
            } else if (getManufacturer(device).startsWith("LG")) {
                Drawable d = context.getDrawable(R.drawable.lg_icon);
                if (iv != null) {
                    iv.setImageDrawable(d);
                }
                return d;
            }
        } else {
            // Non-remote devices go through getBitmap, which decodes a local device's embedded
            // icon data. With no bitmap the method returns null, and a given view keeps the
            // placeholder.
            Bitmap bitmap = getBitmap(context, device);
            if (bitmap == null) {
                return null;
            }
            Drawable dd = new BitmapDrawable(context.getResources(), bitmap);
            if (dd != null && iv != null) {
                iv.setImageDrawable(dd);
            }
            return dd;
        }
        return null;
    }

    public static String getReferrer(Activity activity) {
        // Returns the referrer Uri as text. The string "Unknown" covers every case where none can
        // be read.
        String userAgent = "Unknown";
        try {
            // Activity.getReferrer only exists from API 22 on.
            if (Build.VERSION.SDK_INT < 22) {
                return userAgent;
            }
            if (activity.getReferrer() == null) {
                return userAgent;
            }
            return activity.getReferrer().toString();
        } catch (Exception e) {
            AppLog.log("application", e);
            return userAgent;
        }
    }

    /**
     * Splits a duration into hours, minutes, seconds and millis, each wrapped to its own range.
     * Example: 3723004 ms gives "01:02:03.004". Hours wrap at 24, so 90000000 ms (25 h) shows as
     * "01:00:00.000".
     */
    public static String formatDuration(Long milliseconds) {
        // Each unit comes from the full millisecond count and is then wrapped. For 3723004 ms,
        // seconds 3723 mod 60 is 3, minutes 62 mod 60 is 2, hours is 1 and millis 4004 mod 1000 is
        // 4.
        long seconds = milliseconds / 1000;
        long milli = milliseconds;
        // Millis under 1000 are used as they are, so 999 ms shows as 00:00:00.999.
        if (milliseconds >= 1000) {
            milli %= 1000;
        }
        if (seconds >= 60) {
            seconds %= 60;
        }
        long minutes = milliseconds / 60000;
        if (minutes >= 60) {
            minutes %= 60;
        }
        long hours = milliseconds / 60000 / 60;
        if (hours >= 24) {
            hours %= 24;
        }
        return String.format("%02d:%02d:%02d.%03d", new Object[]{Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds), Long.valueOf(milli)});
    }

    public static String getLocalizedString(Locale targetLocale, int stringId, Context context) {
        // From API 17 a separate configuration context is used, so the shared Resources keep their
        // locale.
        if (Build.VERSION.SDK_INT >= 17) {
            Configuration conf = new Configuration(context.getResources().getConfiguration());
            conf.setLocale(targetLocale);
            return context.createConfigurationContext(conf).getText(stringId).toString();
        }
        Resources resources = context.getResources();
        Configuration conf2 = resources.getConfiguration();
        Locale savedLocale = conf2.locale;
        // Older path: swap the locale on the shared Resources, read the string, then restore. The
        // restore has to follow the read.
        conf2.locale = targetLocale;
        resources.updateConfiguration(conf2, null);
        String string = resources.getString(stringId);
        conf2.locale = savedLocale;
        resources.updateConfiguration(conf2, null);
        return string;
    }

    public static String mapToJson(Map<String, String> meta) {
        // A null map gives null, while an empty map gives "{}".
        if (meta != null) {
            return new JSONObject(meta).toString();
        }
        return null;
    }

    /**
     * Sets the parent id to "Recent" on the caller's item when it is missing, then wraps the item
     * in a one-item container before generating the XML. Returns null if generation fails.
     */
    public static String toDidlXml(Item item) {
        try {
            if (item.getParentID() == null) {
                item.setParentID("Recent");
            }
            DIDLContent container = new DIDLContent();
            container.addItem(item);
            // DidlParser is used rather than the base parser, so ResourceInfo extras such as the
            // subtitle and URI type are written too.
            return new DidlParser().generate(container).toString();
        } catch (Exception e) {
            logger.severe(e.getMessage());
            return null;
        }
    }

    /**
     * Returns the first resource whose MIME part matches an entry case-insensitively. A resource
     * with no protocol info or no MIME type is returned at once, before any later resource is
     * checked.
     */
    public static String findResourceUrl(Item item, String[] mediaTypes) {
        for (Res resource : item.getResources()) {
            // Only the top-level type is compared, so "video" matches video/mp4 and
            // video/x-matroska alike.
            ProtocolInfo protInfo = resource.getProtocolInfo();
            if (protInfo == null) {
                return resource.getValue();
            }
            MimeType contentFormatMimeType = protInfo.getContentFormatMimeType();
            if (contentFormatMimeType == null) {
                return resource.getValue();
            }
            int length = mediaTypes.length;
            for (int i = 0; i < length; i++) {
                if (contentFormatMimeType.getType().equalsIgnoreCase(mediaTypes[i])) {
                    return resource.getValue();
                }
            }

        }
        return null;
    }

    public static String getMetadataXml(DIDLObject item) {
        // Returns JSON for the map that setMetadata stored for this object, or null when none was
        // stored.
        return mapToJson(getMetadataMap(item));
    }

    /**
     * Looks for the interface address equal to the Wi-Fi IP. Both byte orders are accepted, so a
     * match holds whichever order the WifiInfo int uses.
     */
    public static InetAddress getLocalIpAddress(WifiManager mWifiManager) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
            int wifiIp = connectionInfo.getIpAddress();
            int reversedWifiIp = Integer.reverseBytes(wifiIp);
            while (interfaces.hasMoreElements()) {
                Enumeration<InetAddress> ee = interfaces.nextElement().getInetAddresses();
                while (ee.hasMoreElements()) {
                    try {
                        InetAddress addr = ee.nextElement();
                        // readInt reads the first four address bytes big-endian, so bytes a.b.c.d
                        // give a<<24|b<<16|c<<8|d. If WifiInfo packs d first, the reversed value
                        // matches instead. A 16-byte IPv6 address is compared by its first four
                        // bytes only.
                        int bytesToInt = MediaUtils.readInt(addr.getAddress(), 0);
                        if (bytesToInt == wifiIp || bytesToInt == reversedWifiIp) {
                            return addr;
                        }
                    } catch (Exception e) {
                        // A failure on one address is logged, and the scan moves on to the next.
                        logger.warning(e.getMessage());
                    }
                }
            }
        } catch (Exception e2) {
            logger.severe(e2.getMessage());
        }
        // Null when no address matches or the list of interfaces cannot be read.
        return null;
    }

    public static URL getDeviceBaseUrl(Device relatedDevice) {
        URL urlBase = null;
        // Prefers the base URL from the device details, then the descriptor URL of a remote
        // device.
        if (relatedDevice.getDetails() != null) {
            urlBase = relatedDevice.getDetails().getBaseURL();
        }
        if (urlBase == null && (relatedDevice instanceof RemoteDevice)) {
            urlBase = ((RemoteDevice) relatedDevice).getIdentity().getDescriptorURL();
        }
        try {
            // Keeps only protocol, host and port: a descriptor at /desc.xml on host h, port 49152,
            // gives the root path of h:49152. A null base throws inside the try, and the catch
            // returns that null. The port stays -1 when none is given.
            return new URL(urlBase.getProtocol(), urlBase.getHost(), urlBase.getPort(), "/");
        } catch (Exception e) {
            return urlBase;
        }
    }

    /**
     * A site is kept when the filter is null or empty, equals its category ignoring case, or is
     * contained in its name ignoring case. Premium sites are dropped whenever includePremium is
     * false.
     */
    public static List<MediaSite> filterItems(List<MediaSite> sites, String filter, boolean includePremium) {
        List<MediaSite> result = new ArrayList();
        for (MediaSite site : sites) {
            if ((!(filter == null || filter.isEmpty() || site.getCategories().equalsIgnoreCase(filter) || site.getName().toLowerCase().contains(filter.toLowerCase()))) || (!site.isFree() && !includePremium)) {
                continue;
            }
            result.add(site);
        }
        return result;
    }

    public static Locale getCurrentLocale(Context context) {
        // From API 24 the first entry of the locale list is used.
        if (Build.VERSION.SDK_INT >= 24) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    /**
     * Chooses the item kind from the MIME part that getMimeType-style callers treat as the
     * category. "application" is built as a video item, and other categories give null.
     */
    public static Item createItemForType(String url, String title, String thumbnailUrl, MimeType mimeType) {
        // The category is the part before the slash, matched ignoring case, so "VIDEO/mp4" is
        // built as a video item.
        String category = mimeType.getType();
        if (category.equalsIgnoreCase("image")) {
            return createImageItem(url, title, thumbnailUrl, mimeType);
        }
        if (category.equalsIgnoreCase("video") || category.equalsIgnoreCase("application")) {
            // No caption is attached on this path.
            return createVideoItem(url, title, thumbnailUrl, mimeType, null);
        }
        if (category.equalsIgnoreCase("audio")) {
            return createAudioItem(url, title, thumbnailUrl, mimeType);
        }
        logger.warning("Unsupported direct streaming media type");
        return null;
    }

    public static Item createVideoItem(String url, String title, String thumbnailUrl, MimeType mimeType, String captionUrl) {
        try {
            // Any exception gives null. addResource already catches and logs its own failures, so
            // a problem with a resource still returns an item.
            VideoItem item = new VideoItem();
            item.setTitle(title);
            // Ids are random in 0 to 99998, so two items created this way can share an id.
            item.setId(Long.toString(random.nextInt(99999)));
            // Parent "0" and the unrestricted flag are fixed for every item made here, and setDate
            // stamps the current day.
            item.setParentID("0");
            item.setRestricted(false);
            setDate(item, new Date());
            addVideoResource(item, url, thumbnailUrl, mimeType, captionUrl);
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    public static void noOp() {
    }

    // Probes the content type with a HEAD request; retries without compression when none or a text type comes back.
    public static MimeType getContentType(String url, Map<String, String> headers) {
        String contentType = null;
        Response response = null;
        Request.Builder builder = null;
        try {
            RequestBody postBody = null;
            // A HEAD request with a null body, so only headers come back.
            builder = new Request.Builder().url(url).method("HEAD", postBody);
            // headers must not be null; each entry is added as a request header.
            for (String property : headers.keySet()) {
                builder.addHeader(property, headers.get(property));
            }
            Request request = builder.build();
            response = MediaUtils.httpClient.newCall(request).execute();
            try {
                // A response without a body type throws here and is swallowed. contentType stays
                // null, so the retry below runs.
                contentType = response.body().contentType().toString();
                logger.info("contentType: " + contentType);
            } catch (Exception e) {
            }
        } catch (Exception ignored) {
        }
        // Retries with identity encoding when the HEAD request gave no type or a text type. The
        // same builder is reused, so the original headers are sent again. A URL that builds no
        // request is not retried, and a failed retry keeps the first answer.
        if (builder != null && (contentType == null || contentType.startsWith("text"))) {
            builder.addHeader("Accept-Encoding", "identity;q=1, *;q=0;");
            Request request = builder.build();
            try {
                response = MediaUtils.httpClient.newCall(request).execute();
                contentType = response.body().contentType().toString();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        logger.info("contentType of realUrl: " + contentType);
        // Neither request gave a type.
        if (contentType == null) {
            return null;
        }
        // Lowercased before parsing, so "Video/MP4" and "video/mp4" give the same MimeType.
        contentType = contentType.toLowerCase();
        // Parameters are dropped, so "text/html; charset=utf-8" becomes "text/html".
        int index = contentType.indexOf(';');
        if (index > 0) {
            contentType = contentType.substring(0, index);
        }
        // A generic binary type is treated as MP4 when the URL mentions ".mp4".
        if (contentType.equals("application/octet-stream") && url.contains(".mp4")) {
            contentType = "video/mp4";
        }
        return MimeType.valueOf(contentType);
    }

    public static void showMessage(Context context, int titleId, int messageId) {
        // Both resource ids are resolved before delegating, so the one-dialog rule of the String
        // overload applies here as well.
        showMessage(context, context.getString(titleId), context.getString(messageId));
    }

    public static void sendFeedbackEmail(Context context, String device, String title, String message, PlaybackRequest request) {
        String[] recipients = new String[]{"info@support-mail.example"};
        CharSequence applicationName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The app's label follows the caller's title in the subject.
        String subject = title + " " + applicationName;
        // Placeholders replace an empty device, message or version. The request line is left empty
        // when there is no request.
        String body = String.format("Dear Support Team, \n\n I am experiencing issues casting from my android device to \n\n Device: %s \n\n Error: %s \n\n Version: %s \n %s \n\n Regards, \n[Your Name]\n", new Object[]{device.isEmpty() ? "[Please specify the device name]" : device, message.isEmpty() ? "[Your description]" : message, version.isEmpty() ? "[Unknown]" : version, request != null ? request.toString() : ""});
        // SENDTO with a mailto: URI restricts the chooser to email apps.
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra("android.intent.extra.EMAIL", recipients);
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        intent.putExtra("android.intent.extra.TEXT", body);
        // Starting the activity only after it resolves avoids ActivityNotFoundException when no
        // email app is installed.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void addAudioResource(Item didlItem, String url, String logoUrl, MimeType mimeType) {
        // A null MIME type becomes audio/mpeg. Size, duration, resolution and caption are all left
        // unknown.
        MimeType type = mimeType;
        if (mimeType == null) {
            type = MimeType.valueOf("audio/mpeg");
        }
        addResource(didlItem, url, logoUrl, type, -1, null, null, null);
    }

    /**
     * Drops the item's resources and art, then attaches them again as addResource does.
     */
    public static void replaceResources(final Item didlItem, final String url, String logoUrl, MimeType mimeType, long size, String duration, String resolution, String caption) {
        // Clearing the resources and both art properties first stops a second call from piling up
        // duplicate streams and icons.
        didlItem.getResources().clear();
        didlItem.removeProperties(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        didlItem.removeProperties(DIDLObject.Property.UPNP.ICON.class);
        addResource(didlItem, url, logoUrl, mimeType, size, duration, resolution, caption);
    }

    /**
     * Attaches a stream resource to the item with a DLNA profile picked from the MIME subtype and
     * the item class. A size of -1 means unknown and is not written. Any exception is only logged,
     * so the item may be left with only some of its resources.
     */
    public static void addResource(final Item didlItem, final String url, String logoUrl, MimeType mimeType, long size, String duration, String resolution, String caption) {
        try {
            String suffix = "";
            // URLs that go through the local proxy are advertised with "/DLNA" appended.
            if (url.contains("/proxy/")) {
                suffix = "/DLNA";
            }
            final String streamSuffix = suffix;
            ProtocolInfo prot = null;
            // The stream resource overrides getValue, so the URL it advertises is always url plus
            // the suffix. A url containing /proxy/ that ends in /7 is advertised ending in
            // /7/DLNA.
            ResourceInfo res = new ResourceInfo() {
                public String getValue() {
                    return url + streamSuffix;
                }
            };
            DLNAProfiles type = null;
            // Profiles are picked by exact, case-sensitive subtype within each item class; a
            // VideoItem with video/mp4, for example, gets AVC_MP4_BL_L3L_SD_AAC. An unmatched
            // subtype, or any other item class, leaves type null.
            if (didlItem instanceof VideoItem) {
                if (mimeType.getSubtype().equals("mp4") || mimeType.getSubtype().equals("m4v")) {
                    type = DLNAProfiles.AVC_MP4_BL_L3L_SD_AAC;
                } else if (mimeType.getSubtype().equals("x-ms-wmv") || mimeType.getSubtype().equals("x-msvideo")) {
                    type = DLNAProfiles.WMVHIGH_FULL;
                } else if (mimeType.getSubtype().equals("x-matroska") || mimeType.getSubtype().equals("x-mkv")) {
                    type = DLNAProfiles.MATROSKA;
                } else if (mimeType.getSubtype().equals("vnd.dlna.mpeg-tts")) {
                    type = DLNAProfiles.AVC_TS_HD_24_AC3_ISO;
                } else if (mimeType.getSubtype().equals("x-ms-asf")) {
                    type = DLNAProfiles.MPEG4_P2_ASF_SP_G726;
                } else if (mimeType.getSubtype().equals("mpeg")) {
                    type = DLNAProfiles.MPEG1;
                } else if (mimeType.getSubtype().equals("divx")) {
                    type = DLNAProfiles.DIVX;
                } else if (mimeType.getSubtype().equals("avi")) {
                    type = DLNAProfiles.AVI;
                }
                // Video resources carry duration and resolution, image resources only resolution,
                // and audio resources only duration.
                res.setDuration(duration);
                res.setResolution(resolution);
            } else if (didlItem instanceof ImageItem) {
                if (mimeType.getSubtype().equals("jpeg") || mimeType.getSubtype().equals("jpg")) {
                    type = DLNAProfiles.JPEG_MED;
                } else if (mimeType.getSubtype().equals("png")) {
                    type = DLNAProfiles.PNG_LRG;
                }
                res.setResolution(resolution);
            } else if (didlItem instanceof AudioItem) {
                if (mimeType.getSubtype().equals("mp3")) {
                    type = DLNAProfiles.MP3;
                } else if (mimeType.getSubtype().equals("3gpp") || mimeType.getSubtype().equals("3gpp")) {
                    type = DLNAProfiles.AMR_WBplus;
                } else if (mimeType.getSubtype().equals("vnd.dlna.adts")) {
                    type = DLNAProfiles.AAC_ADTS;
                } else if (mimeType.getSubtype().equals("x-sony-oma")) {
                    type = DLNAProfiles.ATRAC3;
                } else if (mimeType.getSubtype().equals("vnd.dolby.dd-raw")) {
                    type = DLNAProfiles.AC3;
                } else if (mimeType.getSubtype().equals("L16")) {
                    type = DLNAProfiles.LPCM;
                } else if (mimeType.getSubtype().equals("mp4")) {
                    type = DLNAProfiles.AAC_ISO;
                }
                res.setDuration(duration);
            }
            EnumMap enumMap = new EnumMap(DLNAAttribute.Type.class);
            // Every resource advertises the time-seek and byte-range operations.
            enumMap.put(DLNAAttribute.Type.DLNA_ORG_OP, new DLNAOperationsAttribute(DLNAOperations.TIMESEEK, DLNAOperations.RANGE));
            // Image items get only the seek operations entry and no DLNA flags.
            if (!(didlItem instanceof ImageItem)) {
                enumMap.put(DLNAAttribute.Type.DLNA_ORG_FLAGS, new DLNAFlagsAttribute(DLNAFlags.DLNA_V15, DLNAFlags.CONNECTION_STALL, DLNAFlags.STREAMING_TRANSFER_MODE, DLNAFlags.BYTE_BASED_SEEK, DLNAFlags.TIME_BASED_SEEK, DLNAFlags.BACKGROUND_TRANSFERT_MODE));
            }
            // A known profile supplies its own MIME type and profile name. Otherwise the protocol
            // info is http-get with a wildcard network and the full MIME string, such as
            // http-get:*:video/webm, plus the attributes.
            if (type != null) {
                prot = new DLNAProtocolInfo(type, enumMap);
            } else {
                prot = new DLNAProtocolInfo(Protocol.HTTP_GET, "*", mimeType.toString(), enumMap);
            }
            res.setProtocolInfo(prot);
            // DidlParser.generateResource writes this out as the URIType attribute in the sec
            // namespace.
            res.setUriType("public");
            if (size != -1) {
                res.setSize(Long.valueOf(size));
            }
            if (caption != null) {
                // A caption URL that fails to parse is only printed, and the stream resource is
                // still added, without subtitles.
                try {
                    res.setSubtitleFileType("srt");
                    res.setSubtitleFileUri(new URI(caption));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The stream resource is added before any thumbnail resource. getFirstResource, which
            // getMimeType and createPlayIntent rely on, therefore returns the stream.
            didlItem.addResource(res);
            // A logo becomes two icon properties plus a separate JPEG thumbnail resource, added
            // after the stream resource.
            if (logoUrl != null && logoUrl.length() != 0) {
                // A logoUrl that is not a valid URI throws here. The outer catch logs it, and the
                // item keeps its stream resource without art.
                URI iconUri = new URI(logoUrl);
                // ALBUM_ART_URI and ICON carry the same logo; getThumbnailUrl reads ICON first.
                didlItem.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(iconUri));
                didlItem.addProperty(new DIDLObject.Property.UPNP.ICON(iconUri));
                Res resIcon = new Res() {
                    public String getValue() {
                        return logoUrl;
                    }
                };
                // The thumbnail resource always declares JPEG_TN, whatever the logo's real format.
                resIcon.setProtocolInfo(new ProtocolInfo(Protocol.HTTP_GET, "*", "image/jpeg", "DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=00;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00D00000000000000000000000000000"));
                didlItem.addResource(resIcon);
            }
            Res resVideo = new Res() {
                public String getValue() {
                    return url;
                }
            };
            resVideo.setProtocolInfo(new ProtocolInfo(Protocol.HTTP_GET, "*", mimeType.toString(), "*"));
            if (size != -1) {
                resVideo.setSize(Long.valueOf(size));
            }
            resVideo.setDuration(duration);
            resVideo.setResolution(resolution);
        } catch (Exception e2) {
            AppLog.log("application", e2);
        }
    }

    public static void addVideoResource(Item didlItem, String url, String logoUrl, MimeType mimeType, String captionUrl) {
        // A null MIME type becomes video/mp4. Unlike the audio and image helpers, this one passes
        // the caption URL through.
        MimeType type = mimeType;
        if (mimeType == null) {
            type = MimeType.valueOf("video/mp4");
        }
        addResource(didlItem, url, logoUrl, type, -1, null, null, captionUrl);
    }

    public static void setDate(Item didlObject, Date date) {
        // replaceFirstProperty lets a second call overwrite the date instead of adding another
        // one. The format is yyyy-MM-dd.
        didlObject.replaceFirstProperty(new DIDLObject.Property.DC.DATE(dateFormat.format(date)));
    }

    public static void addCaptionInfo(DIDLObject item, String captionUrl) {
        try {
            // Skips the item if it already has the caption property, so repeated calls add
            // nothing. The same captionUrl is stored under both caption properties.
            if (!item.hasProperty(DIDLObject.Property.SEC.CAPTIONINFOEX.class)) {
                List<DIDLObject.Property<DIDLAttribute>> list = new ArrayList();
                // The sec TYPE attribute fixes the caption format as srt for both properties.
                list.add(new DIDLObject.Property.SEC.TYPE(new DIDLAttribute("http://www.sec.co.kr/", "sec", "srt")));
                DIDLObject.Property.SEC.CAPTIONINFOEX prop = new DIDLObject.Property.SEC.CAPTIONINFOEX(new URI(captionUrl), list);
                DIDLObject.Property.SEC.CAPTIONINFO captionInfo = new DIDLObject.Property.SEC.CAPTIONINFO(new URI(captionUrl), list);
                item.addProperty(prop);
                item.addProperty(captionInfo);
                for (Res res : item.getResources()) {
                }
            }
        } catch (URISyntaxException e) {
            // An unparsable captionUrl is printed and nothing is added, because both URIs are
            // built before either property is added.
            e.printStackTrace();
        }
    }

    public static void setMetadata(DIDLObject item, Map<String, String> metadata) {
        // A second call for the same object replaces the earlier map.
        metadataCache.put(item, metadata);
    }

    // Skips the current start tag and everything up to its matching end tag.
    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // require throws unless the parser is on a start tag. Depth trace for <a><b/></a> starting
        // at <a>: depth 1, <b> makes 2, </b> makes 1, </a> makes 0, and the loop stops with the
        // parser on </a>.
        parser.require(XmlPullParser.START_TAG, null, null);
        int i = 1;
        while (i > 0) {
            int next = parser.next();
            if (next == XmlPullParser.END_TAG) {
                i--;
            } else if (next == XmlPullParser.START_TAG) {
                i++;
            }
        }
    }

    /**
     * A string counts as a URL if it has any colon, starts with "http" or "www", or ends with
     * "com".
     */
    public static boolean isUrl(String url) {
        if (url == null) {
            return false;
        }
        // The dot test also accepts a string whose first dot is its last character: "abc." has its
        // dot at index 3, which is greater than 4 minus 2.
        int dindex = url.indexOf(".");
        if (url.startsWith("http") || url.contains(":") || url.startsWith("www") || url.endsWith("com") || dindex > url.length() - 2) {
            return true;
        }
        return false;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100; PNG ignores the quality value.
        bitmap.compress(compressFormat, 100, stream);
        return stream.toByteArray();
    }

    public static Bitmap getBitmap(Context context, Device d) {
        Bitmap bitmap = null;
        // A null device, a non-remote device without icon data, or any exception gives null.
        if (d != null) {
            try {
                Icon iconFile;
                // RemoteDeviceIcon supplies its own bitmap, so no icon file lookup is done for it.
                if (d instanceof RemoteDeviceIcon) {
                    return ((RemoteDeviceIcon) d).getBitmap();
                }
                iconFile = getIconFile(d);
                if (d instanceof RemoteDevice) {
                    RemoteDevice rd = (RemoteDevice) d;
                    if (iconFile != null) {
                        URL iconURI = rd.normalizeURI(iconFile.getUri());
                        String str = iconURI.toString();
                        // Loads synchronously through the shared loader, at full size, with memory
                        // and disk caching.
                        bitmap = imageLoader.load(str, ImageLoader.CacheMode.SYSTEM_CACHED, -1, -1);
                    } else {
                        // Remote devices without an icon file get a bundled icon: the LG one if
                        // the manufacturer contains "LG", otherwise the generic TV icon.
                        bitmap = BitmapFactory.decodeResource(context.getResources(), getManufacturer(d).contains("LG") ? R.drawable.lg_icon : R.drawable.playto_tv);
                    }
                } else if ((d instanceof LocalDevice) && iconFile != null) {
                    // A local device's icon is embedded data, decoded here without any network
                    // access.
                    byte[] data = iconFile.getData();
                    if (data != null) {
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * -1 for one side keeps the aspect ratio. Example: 400x200 scaled to width 100, height -1
     * gives 100x50. Both -1 returns the input unchanged. Out of memory or any error also returns
     * the original bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (height == -1 && width == -1) {
            return bitmap;
        }
        try {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            if (width == -1) {
                // Integer division: a 400x200 bitmap asked for height 50 gets width 50*400/200 =
                // 100. A side of zero pixels makes the division throw, and the catch returns the
                // original bitmap.
                width = (height * bitmapWidth) / bitmapHeight;
            }
            if (height == -1) {
                height = (width * bitmapHeight) / bitmapWidth;
            }
            float scaleHeight = ((float) height) / ((float) bitmapHeight);
            Matrix matrix = new Matrix();
            matrix.postScale(((float) width) / ((float) bitmapWidth), scaleHeight);
            // Scales the whole source rectangle, with filtering off.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
        } catch (OutOfMemoryError e) {
            return bitmap;
        } catch (Exception e2) {
            return bitmap;
        }
    }

    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            String trim = url.trim();
            if (trim.indexOf("://") == 0) {
                return "http" + trim;
            }
            int colon = trim.indexOf(":");
            if (colon > 6 || colon == -1) {
                return "http://" + trim;
            }
            URI uri = new URI(trim);
            // Reached only when the colon is within the first seven characters and the string
            // still parses without a scheme, as "/a:b" does. The URI is then rebuilt with http,
            // keeping host, port, path, query and fragment.
            if (uri.getScheme() == null) {
                uri = new URI("http", null, uri.getHost(), uri.getPort(), uri.getRawPath(), uri.getRawQuery(), uri.getRawFragment());
            }
            return uri.toString();
        } catch (URISyntaxException e) {
            // An unparsable string is returned unchanged, without trimming.
            return url;
        }
    }

    public static String getDisplayName(Device dev) {
        try {
            DeviceDetails infos = dev.getDetails();
            // Some device kinds only expose details through the argument overload.
            if (infos == null && (dev instanceof LocalDevice)) {
                infos = dev.getDetails(null);
            }
            // Not fully hydrated devices show their display string instead of a friendly name. Any
            // failure shows "Unknown".
            return dev.isFullyHydrated() ? "" + infos.getFriendlyName() : dev.getDisplayString();
        } catch (Exception e) {
            // Besides printing the trace, AppLog.log(String, Exception) records it at WARNING.
            e.printStackTrace();
            AppLog.log("Device", e);
            return "Unknown";
        }
    }

    public static Map<String, String> getMetadataMap(DIDLObject didl) {
        return metadataCache.get(didl);
    }

    public static Item createAudioItem(String url, String title, String thumbnailUrl, MimeType mimeType) {
        try {
            // Built the same way as createVideoItem, except that a null MIME type becomes
            // audio/mpeg and no caption is attached.
            AudioItem item = new AudioItem();
            item.setTitle(title);
            item.setId(Long.toString(random.nextInt(99999)));
            item.setParentID("0");
            item.setRestricted(false);
            setDate(item, new Date());
            addAudioResource(item, url, thumbnailUrl, mimeType);
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the protocol info of the first resource whose value ends with matchingText, or else
     * of the first resource. An empty resource list makes get(0) throw.
     */
    public static ProtocolInfo findProtocolInfo(DIDLObject didl, String matchingText) {
        for (Res res : didl.getResources()) {
            if (res.getValue().endsWith(matchingText)) {
                return res.getProtocolInfo();
            }
        }
        return didl.getResources().get(0).getProtocolInfo();
    }

    public static MimeType getMimeType(Item item) {
        if (item == null) {
            return null;
        }
        // Download items carry their own MIME type; other items use the first resource's protocol
        // info.
        if (item instanceof DownloadItem) {
            return ((DownloadItem) item).getMimeType();
        }
        // For items built by addResource the first resource is the stream, so the result is the
        // stream's MIME type.
        Res media = item.getFirstResource();
        return media.getProtocolInfo().getContentFormatMimeType();
    }

    public static void showMessage(Context context, String title, String message) {
        // Only one dialog is kept open; while it shows, further messages become a short toast. The
        // flag is cleared in the OK handler.
        if (dialogShown) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog alert = new AlertDialog.Builder(context).create();
        // A null title falls back to the app name.
        alert.setTitle(title == null ? context.getString(R.string.app_name) : title);
        alert.setIcon(R.drawable.appicon48);
        alert.setMessage(message);
        // Only the OK button resets the flag; dialog.cancel then closes the dialog.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MediaUtils.dialogShown = false;
                dialog.cancel();
            }
        });
        dialogShown = true;
        alert.show();
    }

    public static void addImageResource(Item item, String url, String logoUrl, MimeType mimeType) {
        // A null MIME type becomes image/jpeg. An ImageItem then gets JPEG_MED for jpeg or jpg,
        // and PNG_LRG for png.
        MimeType type = mimeType;
        if (mimeType == null) {
            type = MimeType.valueOf("image/jpeg");
        }
        addResource(item, url, logoUrl, type, -1, null, null, null);
    }

    public static boolean isWifiConnected(Context context) {
        boolean result = false;
        WifiManager mWifi = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        // An IP of 0 means no address has been assigned yet.
        if (mWifi != null && mWifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo wifiInfo = mWifi.getConnectionInfo();
            if (!(wifiInfo == null || wifiInfo.getIpAddress() == 0)) {
                result = true;
            }
        }
        return result;
    }

    public static String getDomain(String url) {
        try {
            // A host of three labels drops its first label, so a.b.c gives b.c. Hosts of two or
            // four labels are returned whole. A URL with no host throws on split, and the input is
            // returned.
            Uri uri = Uri.parse(url);
            String domain = uri.getHost();
            String[] parts = domain.split("\\.");
            if (parts.length == 3) {
                return parts[1] + "." + parts[2];
            }
            return domain;
        } catch (Exception e) {
            return url;
        }
    }

    public static String getThumbnailUrl(Item item) {
        if (item == null) {
            return null;
        }
        // Prefers the icon property read first by getFirstPropertyValue, then the other icon
        // property. The result is mapped back from a proxy URL when possible, or returned raw.
        URI iconUrl = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ICON.class);
        if (iconUrl == null) {
            iconUrl = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        }
        if (iconUrl == null) {
            return null;
        }
        try {
            return QueueContainer.getInstance().fromProxyUrl(iconUrl.toString(), null);
        } catch (Exception e) {
            return iconUrl.toString();
        }
    }

    public static String getCaptionUrl(DIDLObject didl) {
        try {
            // Only the CAPTIONINFOEX property is read, so an item that carries just CAPTIONINFO
            // gives null.
            DIDLObject.Property.SEC.CAPTIONINFOEX caption = (DIDLObject.Property.SEC.CAPTIONINFOEX) didl.getFirstProperty(DIDLObject.Property.SEC.CAPTIONINFOEX.class);
            if (caption != null) {
                return caption.getValue().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Picks the first square PNG icon, trying the sizes in the order listed. If none matches, the
     * first icon is used; with no icons the result is null.
     */
    public static Icon getIconFile(Device device) {
        if (device == null) {
            return null;
        }
        try {
            Icon icon = null;
            Icon icons[] = device.getIcons();
            // Example: PNG icons of 32 and 64 pixels give the 64 one, since 64 comes before 32 in
            // the order. A device whose icons are all JPEG gets icons[0].
            for (int size : new int[]{48, 48, 64, 128, 256, 32, 16}) {
                for (Icon ic : icons) {
                    // If an icon's MIME type is null, the exception is logged by the catch and the
                    // method returns null.
                    if (size == ic.getHeight() && size == ic.getWidth() && ic.getMimeType().getSubtype().equals("png")) {
                        icon = ic;
                    }
                    if (icon != null) {
                        break;
                    }
                }
                if (icon != null) {
                    break;
                }

            }
            if (icon != null || icons.length <= 0) {
                return icon;
            }
            return icons[0];
        } catch (Exception e) {
            AppLog.log("application", e);
            return null;
        }
    }

    public static Item createImageItem(String url, String title, String thumbnailUrl, MimeType mimeType) {
        try {
            // Built the same way as createVideoItem, except that a null MIME type becomes
            // image/jpeg through addImageResource.
            ImageItem item = new ImageItem();
            item.setTitle(title);
            item.setId(Long.toString(random.nextInt(99999)));
            item.setParentID("0");
            item.setRestricted(false);
            setDate(item, new Date());
            addImageResource(item, url, thumbnailUrl, mimeType);
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService("connectivity");
            // Any active network counts, Wi-Fi, mobile or wired, as long as it reports connected.
            if (connMgr == null || connMgr.getActiveNetworkInfo() == null || !connMgr.getActiveNetworkInfo().isConnected()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            logger.severe(ex.getMessage());
            return false;
        }
    }

    // Reads a big-endian 32-bit int at pos; -1 when fewer than four bytes remain.
    public static int readInt(byte[] buff, int pos) {
        // Example: bytes 01 02 03 04 at pos 0 give 16909060, which is 0x01020304. An IPv4 address
        // is exactly four bytes, so pos 0 reads all of it.
        if (buff == null || buff.length - pos < 4) {
            return -1;
        }
        // Each byte is masked with 255 so sign extension does not spill into the higher bits.
        return (((buff[pos + 2] & 255) << 8) + ((buff[pos] & 255) << 24)) + ((buff[pos + 1] & 255) << 16) + (buff[pos + 3] & 255);
    }

    public static String getWifiSsid(Context context) {
        try {
            // Returns the localized "none" string when Wi-Fi is off or unassigned, or when the
            // SSID cannot be read.
            if (!isWifiConnected(context)) {
                return context.getString(R.string.message_none);
            }
            WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService("wifi")).getConnectionInfo();
            if (info != null) {
                return info.getSSID();
            }
        } catch (Exception ex) {
            logger.severe(ex.getMessage());
        }
        return context.getString(R.string.message_none);
    }

    public static AlertDialog createAlertDialog(Context context, String title, String message) {
        // Returns the dialog unshown and without buttons, and leaves dialogShown alone; the caller
        // adds buttons and shows it.
        AlertDialog alert = new AlertDialog.Builder(context).create();
        if (title != null) {
            alert.setTitle(title);
        } else {
            alert.setTitle(context.getString(R.string.app_name));
        }
        alert.setIcon(R.drawable.appicon48);
        alert.setMessage(message);
        return alert;
    }

    public static boolean isEmpty(String text) {
        // True for null or zero-length text.
        return TextUtils.isEmpty(text);
    }

    public static void showUpgradeMessage(Context context) {
        // Goes through showMessage, so while another of its dialogs is open the upgrade text
        // appears as a toast instead.
        showMessage(context, R.string.upgrade, R.string.message_upgrade);
    }

    public static boolean isSupportedFormat(String type) {
        // Compares exact lowercase subtype strings, so "MP4" gives false, and a null type throws.
        return type.equals("mp4") || type.equals("m4v") || type.equals("mp3") || type.equals("aac") || type.equals("mpeg");
    }

    /**
     * Empty input gives an empty map. A parse error keeps the entries read before it and is not
     * reported.
     */
    public static Map<String, String> parseJsonMap(String meta) {
        Map<String, String> result = new HashMap();
        if (StringUtils.isEmpty(meta)) {
            return result;
        }
        try {
            JSONObject object = new JSONObject(meta);
            Iterator<String> names = object.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Values are read with getString and keys go into a HashMap, so their order is not
                // kept.
                result.put(name, object.getString(name));
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Falls back to the first resource when no audio or video resource matches. The DIDL metadata
     * extra is used when it can be generated; otherwise title and thumbnail extras are used.
     */
    public static Intent createPlayIntent(Activity activity, Item item) {
        // Prefers an audio or video resource, so the stream wins over a JPEG thumbnail resource.
        String url = findResourceUrl(item, new String[]{"audio", "video"});
        if (url == null) {
            url = item.getFirstResource().getValue();
        }
        // A null URL here means the chosen resource has no value, and no intent is built.
        if (url == null) {
            return null;
        }
        String meta;
        try {
            // toDidlXml catches its own errors and returns null, so the fallback extras below
            // cover that case too.
            meta = toDidlXml(item);
        } catch (Exception ex) {
            ex.printStackTrace();
            meta = null;
        }
        Intent intent = new Intent(activity, MediaPlayerActivity.class);
        // The stream URL becomes the intent's data Uri; MediaPlayerActivity gets everything else
        // as extras.
        intent.setData(Uri.parse(url));
        // The MIME extra always comes from the first resource, even when the URL came from a later
        // matching resource.
        intent.putExtra("mimeType", item.getFirstResource().getProtocolInfo().getContentFormatMimeType().toString());
        // Items whose refID is "PlayTo" are opened with downloading disabled.
        intent.putExtra("downloadDisabled", "PlayTo".equalsIgnoreCase(item.getRefID()));
        if (meta == null || meta.length() == 0) {
            intent.putExtra("title", item.getTitle());
            // Fallback extras: the title, then a thumbnail taken from ICON, then ALBUM_ART_URI,
            // then the first image resource, in that order.
            URI thumbUri = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ICON.class);
            if (thumbUri == null) {
                thumbUri = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
            }
            String thumbnailUrl;
            if (thumbUri != null) {
                thumbnailUrl = thumbUri.toString();
            } else {
                thumbnailUrl = findResourceUrl(item, new String[]{"image"});
                if (thumbnailUrl == null) {
                    // The intent is still returned without a thumbnail when none is found.
                    return intent;
                }
            }
            intent.putExtra("thumbUrl", thumbnailUrl);
        } else {
            intent.putExtra("metadata", meta);
        }
        return intent;
    }

    /**
     * Examples: "42?x=1" gives 42, and "/media/item/42" gives 42. A string that does not parse
     * gives 0.
     */
    public static int parseTrailingInt(String uri) {
        try {
            int params = uri.indexOf('?');
            if (params > 0) {
                uri = uri.substring(0, params);
            } else {
                int id = uri.lastIndexOf('/');
                if (id > 0) {
                    uri = uri.substring(id + 1);
                }
            }
            return Integer.parseInt(uri);
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseTimeString(String time) {
        // Null or empty input gives 0 instead of being parsed.
        if (StringUtils.isEmpty(time)) {
            return 0;
        }
        return ModelUtil.fromTimeString(time);
    }

    /**
     * Extends the DIDL parser to round-trip the pv: subtitle attributes and the sec: URIType and
     * caption elements.
     */
    public static class DidlParser extends DIDLParser {
        @Override
        protected Item createItem(Attributes attributes) {
            return super.createItem(attributes);
        }

        @Override
        protected Res createResource(final Attributes attributes) {
            Res parsed = super.createResource(attributes);
            // Copies the parsed resource into a ResourceInfo so the extra attributes have
            // somewhere to live.
            ResourceInfo resource = new ResourceInfo(parsed.getImportUri(), parsed.getProtocolInfo(), parsed.getSize(), parsed.getDuration(), parsed.getBitrate(), parsed.getSampleFrequency(), parsed.getBitsPerSample(), parsed.getNrAudioChannels(), parsed.getColorDepth(), parsed.getProtection(), parsed.getResolution(), parsed.getValue());
            // Attributes are looked up by qualified name, so only the literal pv: and sec:
            // prefixes are recognised. A subtitle URI that does not parse makes URI.create throw
            // out of the parse.
            if (attributes.getValue("pv:subtitleFileUri") != null) {
                resource.setSubtitleFileUri(URI.create(attributes.getValue("pv:subtitleFileUri")));
            }
            if (attributes.getValue("pv:subtitleFileType") != null) {
                resource.setSubtitleFileType(attributes.getValue("pv:subtitleFileType"));
            }
            if (attributes.getValue("sec:URIType") != null) {
                resource.setUriType(attributes.getValue("sec:URIType"));
            }
            return resource;
        }

        @Override
        protected DIDLParser.ItemHandler createItemHandler(Item item, SAXParser.Handler descMetadata) {
            return new DIDLParser.ItemHandler(item, descMetadata) {
                @Override
                public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
                    // The base handler runs first. Caption properties typed srt are then built
                    // from the element's text, and a text that is not a URI is printed and
                    // skipped.
                    super.endElement(namespaceURI, localName, qName);
                    // Caption elements in the sec namespace become caption properties on the item,
                    // using their text content as the URI.
                    if ("http://www.sec.co.kr/".equals(namespaceURI)) {
                        try {
                            if ("CaptionInfoEx".equals(localName)) {
                                List<DIDLObject.Property<DIDLAttribute>> list = new ArrayList();
                                list.add(new DIDLObject.Property.SEC.TYPE(new DIDLAttribute("http://www.sec.co.kr/", "sec", "srt")));
                                getInstance().addProperty(new DIDLObject.Property.SEC.CAPTIONINFOEX(new URI(getCharacters()), list));
                            } else if ("CaptionInfo".equals(localName)) {
                                List<DIDLObject.Property<DIDLAttribute>> list = new ArrayList();
                                list.add(new DIDLObject.Property.SEC.TYPE(new DIDLAttribute("http://www.sec.co.kr/", "sec", "srt")));
                                getInstance().addProperty(new DIDLObject.Property.SEC.CAPTIONINFO(new URI(getCharacters()), list));
                            }
                        } catch (URISyntaxException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            };
        }

        @Override
        protected void generateResource(Res resource, Document document, Element resElement) {
            // The base element is written first. The extras below are added only for ResourceInfo
            // resources, such as those made by addResource and by createResource above.
            super.generateResource(resource, document, resElement);
            if (resource instanceof ResourceInfo) {
                ResourceInfo res = (ResourceInfo) resource;
                // The res element is taken to be the last child just added by
                // super.generateResource.
                Element result = (Element) resElement.getLastChild();
                // Declares the pv prefix on the root so the prefixed attributes below resolve.
                document.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pv", "http://www.pv.com/pvns/");
                // Each extra attribute is written only when its value is set.
                if (res.getSubtitleFileUri() != null) {
                    Attr subUri = document.createAttributeNS("http://www.pv.com/pvns/", "subtitleFileUri");
                    subUri.setPrefix("pv");
                    subUri.setValue(res.getSubtitleFileUri().toString());
                    result.setAttributeNodeNS(subUri);
                }
                if (res.getSubtitleFileType() != null) {
                    Attr type = document.createAttributeNS("http://www.pv.com/pvns/", "subtitleFileType");
                    type.setPrefix("pv");
                    type.setValue(res.getSubtitleFileType().toString());
                    result.setAttributeNodeNS(type);
                }
                if (res.getUriType() != null) {
                    Attr secType = document.createAttributeNS("http://www.sec.co.kr/", "URIType");
                    secType.setPrefix("sec");
                    secType.setValue(res.getUriType());
                    result.setAttributeNodeNS(secType);
                }
            }
        }
    }
}
