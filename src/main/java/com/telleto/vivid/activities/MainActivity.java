/*
 * Runs the app's main screen: the navigation drawer and the device drawer, the toolbar with its
 * search view, the browser and content views, and the entry point for media that other apps share
 * or view. onCreate builds logging, the view manager, the layout and both drawers. onResume
 * creates or resumes the device manager, which searches for renderers. The ready callback then
 * reaches onReady, which hides loading, attaches the renderer's transport view and replays the
 * launch intent through handleIntent. handleIntent turns each intent into one of three things: a
 * web page load, a play intent that goes through the queue server's proxy, or a local file served
 * by a MediaContainer. The queue, recent and device-media singletons and the device manager live
 * outside the activity, and onDestroy resets them.
 */
package com.telleto.vivid.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telleto.AppLog;
import com.telleto.vivid.AppSettings;
import com.telleto.vivid.ImageLoader;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.PlayToView;
import com.telleto.vivid.R;
import com.telleto.vivid.ReadyListener;
import com.telleto.vivid.StreamUtils;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.VividUri;
import com.telleto.vivid.browse.BaseContainer;
import com.telleto.vivid.browse.ContainerListener;
import com.telleto.vivid.browse.DeviceMedia;
import com.telleto.vivid.browse.ItemCache;
import com.telleto.vivid.browse.MediaContainer;
import com.telleto.vivid.browse.MediaFolder;
import com.telleto.vivid.browse.MediaResource;
import com.telleto.vivid.browse.MediaSite;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.browse.RecentContainer;
import com.telleto.vivid.devices.DeviceListener;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.devices.TransportListener;
import com.telleto.vivid.devices.a.AirplayDeviceFinder;
import com.telleto.vivid.devices.cast.CastDeviceFinder;
import com.telleto.vivid.devices.dial.DialDeviceFinder;
import com.telleto.vivid.devices.roku.RokuDeviceFinder;
import com.telleto.vivid.devices.upnp.UpnpDeviceFinder;
import com.telleto.vivid.views.BrowserView;
import com.telleto.vivid.views.MainView;
import com.telleto.vivid.views.NowPlayingView;
import com.telleto.vivid.views.SuggestionView;
import com.telleto.vivid.views.ViewManagerImpl;
import com.telleto.vivid.views.ViewPage;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.fastadapter.expandable.ExpandableExtension;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.StringUtil;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Main activity; hosts the browser views, the navigation drawer and the device drawer.
 */
public class MainActivity extends AppCompatActivity implements ReadyListener {
    /**
     * The level is set to SEVERE in onCreate, so every info and warning call made through this
     * logger is dropped.
     */
    private static final Logger LOGGER = Logger.getLogger(MainActivity.class.getName());

    /**
     * Set once handleIntent has reloaded the remembered last URL. A later intent that carries no
     * data then does not reload it a second time during this activity's life.
     */
    public boolean rememberedUriShown = false;
    Drawer navDrawer;
    Toolbar toolbar;
    MenuItem searchItem;
    SuggestionView searchView;
    PrimaryDrawerItem upgradeItem;

    protected ViewGroup adParent;
    private ViewGroup actionViewParent;
    PrimaryDrawerItem onlineItem;
    PrimaryDrawerItem homeItem;
    PrimaryDrawerItem queueItem;
    PrimaryDrawerItem recentItem;
    ExpandableDrawerItem deviceItem;
    PrimaryDrawerItem otherItem;
    PrimaryDrawerItem rateItem;
    private ProgressDialog progressDialog;
    View rootView;
    ImageView splashImage;
    /**
     * Shown by onCreate when the activity starts from a SEND or VIEW intent. It is dismissed when
     * handleIntent processes such an intent, and also in onPause.
     */
    AlertDialog launchDialog;
    CharSequence appLabel;
    String versionName;
    /**
     * Acts only when exactly one permission was answered and it was granted under SELECT_LOCATION.
     * A denial leaves the chosen drawer entry unopened, with no message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == SELECT_LOCATION) {
                onDrawerSelectionChanged();
            }
        }
    }

    /**
     * Request code that links requestStoragePermission to the handler in
     * onRequestPermissionsResult.
     */
    private static final int SELECT_LOCATION = 3311;
    private LinearLayout transportParent;

    /**
     * Opens the current drawer selection right away when storage can already be read. Otherwise it
     * asks for the permission, and onRequestPermissionsResult resumes the same selection once it
     * is granted.
     */
    private void checkStoragePermission() {
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            onDrawerSelectionChanged();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Device sub-items carry their list index as identifier (see updateDrawerDevices), so the cast
     * selection is the source index. For example, the third device entry has identifier 2 and
     * opens source 2. Selections other than a device entry or home do nothing.
     */
    private void onDrawerSelectionChanged() {
        long selection = navDrawer.getCurrentSelection();
        IDrawerItem item = navDrawer.getDrawerItem(selection);
        if (item.getParent() == deviceItem) {
            contentManager.openSource((int) selection);
        } else if (item == this.homeItem) {
            contentManager.showHome();
        }
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                SELECT_LOCATION);
    }

    protected MainView contentManager;
    Drawer deviceDrawer;
    SectionDrawerItem deviceSectionHeader;
    NowPlayingView deviceViewController;
    View deviceLayout;

    private FrameLayout contentParent;
    View snackbarParent;


    /**
     * Returns a MediaContainer that streams the given content or file Uri. It is used both for
     * subtitles and for shared local files. From the request uri it reads only the "format" query
     * parameter. Any failure makes getResource return null.
     */
    MediaContainer buildSubtitleLoader(final Uri fUri, final String fMimeType, final long fFileSize) {

        MediaContainer resolver = new MediaContainer() {

            @Override
            public MediaResource getResource(Uri uri) {

                try {
                    InputStream stream = null;
                    // Content Uris are opened through the ContentResolver. Any other scheme is
                    // taken as a filesystem path and passed through resolveSharedFile, which
                    // refuses paths inside the app's own data directory.
                    if ("content".equals(fUri.getScheme())) {
                        stream = getApplicationContext().getContentResolver().openInputStream(fUri);
                    } else {
                        stream = new FileInputStream(resolveSharedFile(fUri.getPath()));
                    }
                    String mimeType = fMimeType;
                    MimeType info = MimeType.valueOf(mimeType);
                    String format = uri.getQueryParameter("format");
                    // Converts only when a format is asked for and it differs from the stored
                    // subtype. For example, with "application/x-subrip" and format=vtt, the
                    // subtype "x-subrip" is not "vtt", so the whole stream is read into memory and
                    // rewritten.
                    if (format != null && !info.getSubtype().equals(format)) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        StreamUtils.copy(stream, output);
                        // SRT to WebVTT: the header, and a dot before the milliseconds of each time.
                        String text = output.toString("UTF-8");
                        // For example, the cue line "00:01:02,500 --> 00:01:04,000" becomes
                        // "00:01:02.500 --> 00:01:04.000". Text that already starts with the
                        // header is left without a second one.
                        text = (text.startsWith("WEBVTT") ? "" : "WEBVTT\n\n") + text.replaceAll("(\\d\\d:\\d\\d:\\d\\d),(\\d\\d\\d)", "$1.$2");
                        stream = new ByteArrayInputStream(text.getBytes("UTF-8"));
                        mimeType = "text/vtt";
                    }
                    MediaResource resource = new MediaResource();
                    resource.setStream(stream);
                    resource.setMimeType(mimeType);
                    // The size is the one given at build time: -1 from the subtitle path, or the
                    // queried size or -1 from handleIntent.
                    resource.setSize(fFileSize);
                    return resource;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

        };
        return resolver;
    }

    /**
     * Both paths are made canonical, so ".." segments or symbolic links are resolved before the
     * check. The separator suffix keeps a sibling such as "<dataDir>x/file" from being rejected
     * while "<dataDir>/file" is. A rejected path throws FileNotFoundException, which getResource
     * turns into a null resource.
     */
    private File resolveSharedFile(String path) throws IOException {
        File file = new File(path).getCanonicalFile();
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String filePath = file.getPath();
        if (filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator)) {
            throw new FileNotFoundException(path);
        }
        return file;
    }

    protected ViewManagerImpl viewManager;
    protected String shareUrl;

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu. Any visibility other than
     * VISIBLE, whether INVISIBLE or GONE, hides the item.
     */
    public void setMenuItemVisibility(int id, int visibility) {
        if (menu == null) return;

        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible((visibility == View.VISIBLE));
        }
    }

    /**
     * A null drawable is ignored. A failed device-icon fetch therefore keeps the icon that was
     * shown before.
     */
    public void setMenuItemIcon(int id, Drawable drawable) {
        if (menu == null) return;
        if (drawable == null) return;

        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setIcon(drawable);
        }
    }

    /**
     * Quiets the noisy Cling loggers.
     */
    protected void configureLogging() {
        // Raises four jUPnP loggers to SEVERE. Warnings from the stream client, from descriptor
        // binding and from remote descriptor retrieval are then no longer logged.
        MediaUtils.noOp();

        java.util.logging.Logger logger = java.util.logging.Logger.getLogger("org.jupnp.transport.spi.StreamClient");
        if (logger != null) {
            logger.setLevel(Level.SEVERE);
        }

        logger = Logger.getLogger("org.jupnp.binding.xml.ServiceDescriptorBinder");
        if (logger != null) {
            logger.setLevel(Level.SEVERE);
        }

        logger = Logger.getLogger("org.jupnp.binding.xml.UDA10ServiceDescriptorBinderImpl");
        if (logger != null) {
            logger.setLevel(Level.SEVERE);
        }

        logger = Logger.getLogger("org.jupnp.protocol.RetrieveRemoteDescriptors");
        if (logger != null) {
            logger.setLevel(Level.SEVERE);
        }


    }


    /**
     * One CastDeviceFinder instance is both registered and handed to DialDeviceFinder, so the two
     * finders share it. The finders are added in this order.
     */
    protected void registerDevices(DeviceListener deviceListener) {
        deviceListener.addFinder(new AirplayDeviceFinder());

        CastDeviceFinder cast = new CastDeviceFinder();
        deviceListener.addFinder(cast);
        deviceListener.addFinder(new RokuDeviceFinder());
        deviceListener.addFinder(new DialDeviceFinder(cast));
        deviceListener.addFinder(new UpnpDeviceFinder());

    }


    /**
     * Releases the splash bitmap and leaves the ImageView in place.
     */
    public void clearSplash() {
        if (splashImage != null) {
            splashImage.setImageBitmap(null);
        }
    }

    public void onSplashShown() {
    }

    /**
     * Lazily creates the process-wide device manager. The first call initialises it with this
     * activity, sets the search target to getStoreName, registers all finders and starts the
     * search. Every later call returns the existing instance without searching again.
     */
    private DeviceManagerImpl getDeviceManager() {
        DeviceManagerImpl deviceManager = DeviceManagerImpl.peekInstance();
        if (deviceManager != null) {
            return deviceManager;
        }

        deviceManager = DeviceManagerImpl.init(this, this);
        deviceManager.setSearchTarget(this.getStoreName());
        this.registerDevices(deviceManager);
        deviceManager.startSearch();

        return deviceManager;
    }

    /**
     * Shows the first-time message only when AppLog reports a first run. Any exception is logged
     * and not raised.
     */
    private void showWelcomeMessage() {
        try {
            String msg = getString(R.string.message_first_time);
            View.OnClickListener listener = null;
            if (isLite()) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUpgradePage();
                    }
                };

            }
            if (AppLog.isFirstRun()) {
                MediaUtils.showMessage(this, null, msg);
            }
        } catch (Exception ex) {
            AppLog.logException(this, ex);
        }
    }

    /**
     * Adds the renderer controller's view to the transport area once, at full width and wrapped
     * height. It then starts discovery and listens for renderer changes. When the active renderer
     * changes, the device drawer header takes the device's display name, and the device icon is
     * loaded in the background and set on the toolbar's device item.
     */
    private void attachActiveRenderer() {
        DeviceManagerImpl deviceManager = this.getDeviceManager();
        final PlayToView renderer = deviceManager.getRendererController();
        if (renderer != null) {
            // See if we're already attached
            if (renderer.getParent() != null) {
                // A view that already has a parent cannot be added again. Returning here keeps a
                // second onReady from adding the renderer twice or registering duplicate
                // listeners.
                return;
            }

            renderer.setViewManager(viewManager);
            renderer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            transportParent.addView(renderer);
            renderer.startDiscovery();
            renderer.addDeviceListener(new TransportListener() {
                @Override
                public void onShow() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }

                @Override
                public void onHide() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }
            });
            deviceManager.addListener(new DeviceManagerImpl.RendererListener() {
                @Override
                public void onRendererChanged(final Device device) {
                    try {
                        LOGGER.info("updating active renderer");
                        // A null device leaves the header and the icon as they were.
                        if (device != null) {
                            deviceSectionHeader.withName(MediaUtils.getDisplayName(device));
                            deviceDrawer.updateItem(deviceSectionHeader);
                            // The icon is fetched in doInBackground, off the UI thread.
                            // onPostExecute then applies it on the UI thread. A fetch error is
                            // logged and gives null, which setMenuItemIcon ignores.
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] params) {
                                    return getIcon((Device[]) params);
                                }

                                protected Drawable getIcon(Device... args) {
                                    Drawable icon = null;
                                    try {
                                        icon = MediaUtils.getDeviceIcon(MainActivity.this, args[0]);
                                    } catch (Exception ex) {
                                        LOGGER.severe(ex.getMessage());
                                    }
                                    return icon;
                                }

                                @Override
                                protected void onPostExecute(Object result) {
                                    applyIcon((Drawable) result);
                                }

                                protected void applyIcon(Drawable icon) {
                                    setMenuItemIcon(R.id.device, icon);
                                }
                            }.execute(new Device[]{device});
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Called once the app is ready.
     */
    @Override
    public void onReady() {
        // Dismisses the progress dialog once and drops the reference, so a repeated call skips it.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Reached through the AppSettings cancel hook set in onCreate. From here the loading view,
        // app info, renderer view and update check all follow.
        viewManager.hideLoading();
        contentManager.reportAppInfo();
        this.attachActiveRenderer();
        checkForUpdate();

        // Process any last minute intent
        final Intent intent = getIntent();
        // The intent is held until both the app and the queue server are ready, because
        // handleIntent needs the queue server for urlFor, mapPath and the proxy URLs.
        if (intent != null) {
            ((VividApp) getApplicationContext()).runWhenReady(new Runnable() {
                public void run() {
                    QueueContainer.getInstance().whenServerReady(new Runnable() {
                        public void run() {

                            // The three shared containers get this activity and their localized
                            // titles before the intent is handled.
                            QueueContainer.getInstance().setActivity(MainActivity.this);
                            QueueContainer.getInstance().setTitle(getApplicationContext().getString(R.string.queue));
                            RecentContainer.getInstance().setActivity(MainActivity.this);
                            RecentContainer.getInstance().setTitle(getApplicationContext().getString(R.string.recent));
                            DeviceMedia.getInstance().setActivity(MainActivity.this);
                            DeviceMedia.getInstance().setTitle(getApplicationContext().getString(R.string.device));
                            handleIntent(intent);
                        }
                    });

                }
            });
        }
    }

    /**
     * Sorts an intent into shared or viewed content, a controller command, or a plain launch. Any
     * exception shows the error snackbar and is logged.
     */
    private void handleIntent(Intent intent) {
        try {
            LOGGER.info("newIntent:" + intent.getData());
            String action = intent.getAction();
            String mimeType = intent.getType();
            String deviceUrl = intent.getStringExtra("Device");
            // Runs first, so that a "Device" extra selects the target renderer before any playback
            // below starts.
            this.connectDevice(deviceUrl);

            final VividApp app = (VividApp) getApplicationContext();
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {

                if (launchDialog != null) {
                    launchDialog.dismiss();
                    launchDialog = null;
                }
                // The title is taken, in order, from the "title" extra, then EXTRA_TITLE, then the
                // first clip item's Uri, then that item's text. Each source is used only while the
                // title is still null.
                String title = intent.getStringExtra("title");
                if (title == null)
                    title = intent.getStringExtra("android.intent.extra.TITLE");


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ClipData clip = intent.getClipData();
                    if (title == null && clip != null && clip.getItemCount() > 0) {
                        ClipData.Item anItem = clip.getItemAt(0);
                        Uri uri = anItem.getUri();
                        if (uri != null) {
                            title = uri.toString();
                        }
                    }

                    if (title == null && clip != null && clip.getItemCount() > 0) {
                        ClipData.Item anItem = clip.getItemAt(0);
                        if (anItem.getText() != null) {
                            title = anItem.getText().toString();
                        }

                    }
                }

                // The media location comes from the intent data and falls back to the EXTRA_STREAM
                // extra.
                Uri fileUri = intent.getData();
                if (fileUri == null) {
                    Object extra = intent.getExtras().get("android.intent.extra.STREAM");
                    fileUri = (Uri) extra;
                }
                // If there is no Uri, the shared text stands in for the URL. If neither exists,
                // the intent is dropped with a warning.
                String url = null;
                if (fileUri != null) {
                    url = fileUri.toString();
                } else {
                    url = intent.getStringExtra("android.intent.extra.TEXT");
                }

                if (url == null) {
                    LOGGER.warning("Could not infer url for intent");
                    return;
                }


                AppLog.logEvent("application", "externalContent", MediaUtils.getCurrentLocale(this));
                if (fileUri == null) {
                    fileUri = Uri.parse(url);
                }

                int offset = url.indexOf("http");
                if (offset != -1 && (mimeType == null || mimeType.equalsIgnoreCase("text/plain"))) {
                    String siteUrl = url.substring(offset);
                    viewManager.loadUrl(siteUrl, deviceUrl != null);
                    return;
                }


                // For content Uris the resolver's type replaces the intent's type. Display name
                // and size are queried only when no title was found yet. A null size column leaves
                // the size at -1, meaning unknown.
                long newFileSize = -1;
                if (ContentResolver.SCHEME_CONTENT.equals(fileUri.getScheme())) {
                    mimeType = this.getContentResolver().getType(fileUri);
                    if (title == null) {
                        Cursor cursor = this.getContentResolver().query(fileUri, null, null, null, null);
                        try {
                            if (cursor != null && cursor.moveToFirst()) {
                                title = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                                if (!cursor.isNull(sizeIndex)) {
                                    newFileSize = cursor.getLong(sizeIndex);
                                } else {
                                    newFileSize = -1;
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }

                // A null, empty or whitespace-only title becomes "Untitled".
                if (StringUtils.isBlank(title)) {
                    title = "Untitled";
                }
                final long fFileSize = newFileSize;
                final String _title = title;
                MimeType info = MimeType.valueOf(mimeType);
                final QueueContainer queue = QueueContainer.getInstance();
                // Uri.hashCode widened to long and printed in decimal becomes the key under which
                // the queue server serves a local file.
                long hashCode = fileUri.hashCode();
                String id = Long.toString(hashCode);
                String subTitles = null;
                // Takes the first entry of the "subs" parcelable array, or of "subs.enable" when
                // "subs" is absent, as the subtitle location.
                if (intent.getExtras() != null && intent.getExtras().getParcelableArray("subs") != null) {
                    Parcelable[] rawSubsList = intent.getExtras().getParcelableArray("subs");
                    subTitles = rawSubsList[0].toString();
                } else if (intent.getExtras() != null && intent.getExtras().getParcelableArray("subs.enable") != null) {
                    Parcelable[] rawSubsList = intent.getExtras().getParcelableArray("subs.enable");
                    subTitles = rawSubsList[0].toString();
                }

                LOGGER.info("subTitles: " + subTitles);

                String cleanUrl = url;
                if (info.getType().equalsIgnoreCase("text") && offset > 0) {
                    cleanUrl = url.substring(offset);
                }


                // This branch handles remote http media that did not already go to the web page
                // path above.
                if (offset != -1) {
                    if (subTitles != null) {
                        // The subtitle file is served by the queue server under the hash of its
                        // location. It is declared as SubRip, so a request with format=vtt gets
                        // the converted text. After this step subTitles holds the server URL and
                        // no longer the source.
                        long cachedId = subTitles.hashCode();
                        id = Long.toString(cachedId);
                        MediaContainer resolver = buildSubtitleLoader(Uri.parse(subTitles), "application/x-subrip", -1);
                        subTitles = queue.getServer().urlFor(id);
                        queue.getServer().mapPath(subTitles, resolver);
                        LOGGER.info("subTitles: " + subTitles);

                    }

                    // Request headers can come as the standard media-intent Bundle or as a flat
                    // "headers" string array. The presence of either one decides between the two
                    // play paths below.
                    final Bundle headers = intent.getBundleExtra("android.media.intent.extra.HTTP_HEADERS");
                    final String[] stringHeaders = intent.getStringArrayExtra("headers");
                    if (StringUtil.endsWithIgnoreCase(info.getType(), "video") && info.isWildcardSubtype()) {
                        info = MimeType.valueOf("video/mp4");

                    }
                    final MimeType _info = info;

                    final String fSubTitles = subTitles;
                    final String fUrl = cleanUrl;

                    app.runWhenReady(new Runnable() {
                        public void run() {
                            MediaSite site = app.resolveMediaSite(fUrl);
                            site.setUseHeaders(true);
                            // Without headers the resolved site plays directly on the active
                            // renderer. If there is no renderer controller, nothing plays.
                            if (headers == null && stringHeaders == null) {
                                PlayToView renderer = MainActivity.this.getDeviceManager().getRendererController();
                                if (renderer == null)
                                    return;

                                renderer.setLastPlayedUrl(null);
                                renderer.playFromSite(site, fUrl, fUrl, _title, null, _info, false, null, fSubTitles);
                            } else {

                                // With headers the item points at the queue's proxy URL for the
                                // media and carries the headers as metadata. It is registered
                                // under the original URL before the play activity starts.
                                final Item item = MediaUtils.createItemForType(queue.proxyUrlOf(fUrl), _title, null, _info);

                                if (fSubTitles != null) {
                                    MediaUtils.addCaptionInfo(item, fSubTitles);
                                }
                                HashMap<String, String> headerMap = new HashMap<String, String>();
                                if (headers != null) {
                                    for (String key : headers.keySet()) {
                                        headerMap.put(key, headers.getString(key));
                                    }
                                } else {
                                    // The array alternates key and value. For
                                    // ["Referer","a","Cookie","b"], i=0 stores Referer→a, ++i
                                    // makes i 1, the loop step makes it 2, and then Cookie→b is
                                    // stored.
                                    for (int i = 0; i < stringHeaders.length; i++) {
                                        headerMap.put(stringHeaders[i], stringHeaders[++i]);
                                    }
                                }
                                MediaUtils.setMetadata(item, headerMap);

                                queue.registerProxyItem(fUrl, item);
                                Intent playIntent = MediaUtils.createPlayIntent(MainActivity.this, item);
                                startActivity(playIntent);
                            }
                        }
                    });


                    return;
                } else {
                    if (info.isWildcardSubtype()) {
                        String fallbackType = "image/jpg";
                        if (info.getType().equals("application"))
                            fallbackType = "application/vnd.apple.mpegurl";
                        else if (info.getType().equals("video"))
                            fallbackType = "video/mp4";
                        else if (info.getType().equals("audio"))
                            fallbackType = "audio/mp3";

                        info = MimeType.valueOf(fallbackType);
                    }

                    final MimeType _info = info;
                    // The item's URL is the queue server URL for the Uri-hash key.
                    // registerResources links that item to a loader that streams the shared file
                    // with the resolved type and the queried size.
                    String cachedId = queue.getServer().urlFor(id);
                    final Item item = MediaUtils.createItemForType(cachedId, title, null, _info);
                    queue.registerResources(item, buildSubtitleLoader(fileUri, _info.toString(), fFileSize));
                    // Audio and video start the play activity. An image is sent to a renderer only
                    // if one or more renderers exist, after the user picks one in the device
                    // dialog. With no renderers, nothing happens.
                    if (!_info.getType().equalsIgnoreCase("image")) {
                        Intent playIntent = MediaUtils.createPlayIntent(this, item);
                        startActivity(playIntent);
                    } else {
                        final PlayToView renderer = this.getDeviceManager().getRendererController();
                        if (renderer != null && renderer.getNumRenderers() > 0) {
                            renderer.showDeviceDialog(this, new Runnable() {
                                public void run() {
                                    renderer.playItem(item);
                                }
                            });
                        }
                    }
                    return;
                }
            } else {
                // A non-share intent with data is read as a VividUri. Only mode "controller" is
                // handled, and it forwards its command to the renderer controller.
                if (intent.getData() != null) {
                    VividUri uri = new VividUri(intent.getData());
                    String mode = uri.getMode();
                    PlayToView renderer = this.getDeviceManager().getRendererController();
                    if (renderer != null && mode.equalsIgnoreCase("controller")) {
                        renderer.handleCommand(uri.getCommand());
                        return;
                    }
                } else if (!this.rememberedUriShown && app.getPrefBoolean("rememberURI")) {
                    VividApp application = (VividApp) this.getApplication();
                    this.loadUrl(application.getPref("lastURl"));
                    this.rememberedUriShown = true;
                }


            }

        } catch (Exception ex) {
            Snackbar.make(snackbarParent, getApplicationContext().getString(R.string.error_loading_media), Snackbar.LENGTH_LONG).show();
            AppLog.logException(this, ex);
        }
    }

    /**
     * Builds the start-side navigation drawer and the end-side device drawer appended to it. If ad
     * blocking is enabled, the host list is loaded before the drawer exists.
     */
    void setupDrawer() {

        final VividApp app = (VividApp) this.getApplicationContext();
        if (app != null && app.getPrefBoolean("adBlocking")) {
            app.loadHosts();
        }
        final Context _this = this;

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(R.layout.app_header, null);
        ((TextView) headerView.findViewById(R.id.appNameView)).setText(appLabel);
        ((TextView) headerView.findViewById(R.id.appVersionView)).setText(versionName);

        onlineItem = new PrimaryDrawerItem().withName(R.string.online).withIcon(FontAwesome.Icon.faw_globe);
        homeItem = new PrimaryDrawerItem().withName(R.string.home).withIcon(FontAwesome.Icon.faw_server);
        // Queue and recent start disabled. Their container listeners and the drawer-open handler
        // enable them when the container holds any items.
        queueItem = new PrimaryDrawerItem().withName(R.string.queue).withIcon(FontAwesome.Icon.faw_th_list).withEnabled(false);
        recentItem = new PrimaryDrawerItem().withName(R.string.recent).withIcon(FontAwesome.Icon.faw_history).withEnabled(false);
        otherItem = new PrimaryDrawerItem().withName(this.getString(R.string.other)).withIcon(FontAwesome.Icon.faw_folder_open);

        rateItem = new PrimaryDrawerItem().withName(R.string.rate).withIcon(FontAwesome.Icon.faw_star);
        upgradeItem = new PrimaryDrawerItem().withName(R.string.upgrade).withIcon(FontAwesome.Icon.faw_bolt);

        // The device entry has a fixed identifier, derived from a constant string, which
        // updateDrawerDevices uses to find its position. The " ..." suffix stays until the devices
        // are filled in.
        deviceItem = new ExpandableDrawerItem().withName(getString(R.string.device) + " ...").withIdentifier((long) "foo".hashCode());
        final MediaFolder deviceFolder = DeviceMedia.getInstance();
        // Loads or resets the blocked-host list and saves the adBlocking preference to match. A
        // failure is logged, and the switch keeps its new position.
        SwitchDrawerItem adblockItem = new SwitchDrawerItem().withName(R.string.adblocking).withIcon(FontAwesome.Icon.faw_ban).withChecked(app.getPrefBoolean("adBlocking")).withOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked) {
                VividApp app = (VividApp) getApplicationContext();
                try {
                    if (isChecked) {
                        app.loadHosts();
                        app.savePrefBoolean("adBlocking", true);
                    } else {
                        app.resetHosts();
                        app.savePrefBoolean("adBlocking", false);
                    }
                } catch (Exception ex) {
                    AppLog.logException("application", ex);
                }
            }
        });

        // The initial state comes from the "forceProxy" preference. Toggling the switch only calls
        // setPremium with the new state.
        SwitchDrawerItem forceItem = new SwitchDrawerItem().withName(R.string.forceProxy).withIcon(FontAwesome.Icon.faw_mobile).withChecked(app.getPrefBoolean("forceProxy")).withOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked) {
                VividApp app = (VividApp) getApplicationContext();
                app.setPremium(isChecked);
            }
        });

        SwitchDrawerItem deepInspectItem = new SwitchDrawerItem().withName(R.string.deepInspect).withIcon(FontAwesome.Icon.faw_binoculars).withChecked(app.getPrefBoolean("deepInspect")).withOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked) {
                VividApp app = (VividApp) getApplicationContext();
                app.setDeepInspect(isChecked);
            }
        });

        // Saves rememberURI, which handleIntent reads on a plain launch.
        SwitchDrawerItem rememberItem = new SwitchDrawerItem().withName(R.string.title_remember_lastSite).withIcon(FontAwesome.Icon.faw_hand_point_up).withChecked(app.getPrefBoolean("rememberURI")).withOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked) {
                VividApp app = (VividApp) getApplicationContext();
                app.savePrefBoolean("rememberURI", isChecked);
            }
        });
        // The online item's icon colour is stored in the shared MediaUtils.iconColor.
        MediaUtils.iconColor = onlineItem.getIconColor(this);


        // withSelectedItem(-1) starts with nothing selected. Every click handler returns false, so
        // the drawer treats each click as not consumed.
        navDrawer = new DrawerBuilder().withActivity(this).withToolbar(toolbar).withDisplayBelowStatusBar(true)
                .withTranslucentStatusBar(false).withTranslucentNavigationBar(false).withActionBarDrawerToggleAnimated(true).withActionBarDrawerToggle(true)
                .withHeader(headerView).addDrawerItems(onlineItem, homeItem, queueItem, recentItem, otherItem, new DividerDrawerItem(), deviceItem, new DividerDrawerItem(), rateItem, adblockItem, forceItem, deepInspectItem, rememberItem)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                        if (drawerItem == onlineItem) {
                            loadUrl(app.getLandingPageUrl());
                            searchItem.expandActionView();
                            return false;
                        }
                        // Home and every device sub-item go through the storage-permission check,
                        // which opens the selection directly or after the grant.
                        if (drawerItem == homeItem || drawerItem.getParent() == deviceItem) {
                            checkStoragePermission();
                            return false;
                        }

                        if (drawerItem == queueItem) {
                            contentManager.showQueue();
                            return false;
                        }

                        if (drawerItem == recentItem) {
                            contentManager.showRecent();
                            return false;
                        }
                        // Opens a picker for any type: ACTION_PICK up to API 19, and
                        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE above that. The result comes
                        // back to onActivityResult under code 42.
                        if (drawerItem == otherItem) {
                            Intent i = new Intent();
                            if (Build.VERSION.SDK_INT <= 19) {
                                i.setAction(Intent.ACTION_PICK);
                            } else {
                                i.setAction(Intent.ACTION_OPEN_DOCUMENT);
                                i.addCategory(Intent.CATEGORY_OPENABLE);
                            }

                            i.setType("*/*");
                            startActivityForResult(i, 42);
                            return false;
                        }


                        // The rate dialog's positive button opens the store listing. Its negative
                        // button composes a feedback email that names the active renderer when a
                        // device manager exists.
                        if (drawerItem == rateItem) {
                            // 1. Instantiate an AlertDialog.Builder with its constructor
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            View rateLayout = getLayoutInflater().inflate(R.layout.rate_us_view, null);

                            // 2. Chain together various setter methods to set the dialog characteristics
                            builder.setView(rateLayout).setPositiveButton(R.string.rate_loveit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openStoreListing();
                                    dialog.cancel();
                                    dialog.dismiss();
                                }
                            })
                                    .setNegativeButton(R.string.rate_feedback, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                String subject = getString(R.string.rate_feedback);
                                                String deviceName = "";
                                                DeviceManagerImpl deviceManager = DeviceManagerImpl.peekInstance();
                                                if (deviceManager != null) {
                                                    deviceName = deviceManager.getActiveRenderer().getDisplayString();
                                                }

                                                MediaUtils.sendFeedbackEmail(MainActivity.this, deviceName, subject, "", null);
                                            } catch (Exception ex) {
                                                LOGGER.severe(ex.getMessage());
                                            }

                                            dialog.cancel();
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            // The buttons are recoloured after show, because AlertDialog.getButton
                            // returns null before the dialog is shown.
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.md_red_500));
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.md_green_500));

                        } else if (drawerItem == upgradeItem) {
                            AppLog.logEvent("application", "upgrade", MediaUtils.getCurrentLocale(_this));
                            openUpgradePage();

                            return false;
                        }
                        return false;
                    }
                }).withSelectedItem(-1l)
                .build();

        // The upgrade entry is added only when isLite is true. updateAdSettings adds or removes it
        // again later.
        if (this.isLite()) {
            navDrawer.addItem(upgradeItem);
        }
        // Load cached
        final MediaFolder deviceFolderFinal = deviceFolder;


        // If no device containers exist yet, the sub-items are filled when the device folder
        // reports a change. Otherwise they are filled from the cached folder now.
        if (deviceFolderFinal.getContainers().size() == 0) {
            deviceFolderFinal.addListener(new ContainerListener() {
                public void onContainerChanged(Container container) {
                    updateDrawerDevices(deviceItem, container);
                }
            });
        } else {
            updateDrawerDevices(deviceItem, deviceFolderFinal);
        }

        final MediaFolder queueFolder = QueueContainer.getInstance();
        queueFolder.addListener(new ContainerListener() {
            @Override
            public void onContainerChanged(final Container container) {
                // Container changes are handed to the UI thread before the drawer items are
                // updated.
                runOnUiThread(new Runnable() {
                    public void run() {
                        queueItem.withEnabled((container.getItems().size() > 0));
                        navDrawer.updateItem(queueItem);
                    }
                });
            }
        });

        final MediaFolder recentFolder = RecentContainer.getInstance();
        recentFolder.addListener(new ContainerListener() {
            @Override
            public void onContainerChanged(final Container container) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        recentItem.withEnabled((container.getItems().size() > 0));
                        navDrawer.updateItem(recentItem);
                    }
                });
            }
        });

        // Opening the drawer fills the device sub-items if they are still empty. It also re-checks
        // whether queue and recent are enabled, which covers any change no listener reported.
        navDrawer.getDrawerLayout().addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float slideOffset) {

            }


            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerOpened(View view) {
                if (deviceItem != null && deviceItem.getSubItems() != null) {
                    if (deviceItem.getSubItems().size() == 0) {
                        updateDrawerDevices(deviceItem, deviceFolder);
                    }
                }
                queueItem.withEnabled((queueFolder.getItems().size() > 0));
                navDrawer.updateItem(queueItem);

                recentItem.withEnabled((recentFolder.getItems().size() > 0));
                navDrawer.updateItem(recentItem);

            }


            @Override
            public void onDrawerClosed(View view) {

            }


        });

        // The header's placeholder name is replaced by the active renderer's name in
        // attachActiveRenderer. The footer holds the now-playing view.
        deviceSectionHeader = new SectionDrawerItem().withName("Section Header").withDivider(false);
        deviceLayout = inflater.inflate(R.layout.device_view, null);
        deviceViewController = new NowPlayingView(this, deviceLayout);
        // append(navDrawer) places this drawer on the END side of the navigation drawer's layout,
        // so both drawers share one DrawerLayout.
        deviceDrawer = new DrawerBuilder()
                .withActivity(MainActivity.this)
                .withDisplayBelowStatusBar(true)
                .withFooter(deviceLayout).addDrawerItems(deviceSectionHeader).withDrawerGravity(GravityCompat.END).append(navDrawer);

        // The now-playing view updates only while the device drawer is open.
        deviceDrawer.getDrawerLayout().addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View view) {
                deviceViewController.setUpdating(true);

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }


            @Override
            public void onDrawerClosed(View view) {
                deviceViewController.setUpdating(false);

            }


        });
    }


    /**
     * Runs on the UI thread and rebuilds the device sub-items from the container's children. Each
     * child gets its title, the FontAwesome icon named by its label, and its index as identifier;
     * two children, for example, become identifiers 0 and 1. The entry loses its " ..." suffix and
     * is expanded at the position it had before the update.
     */
    void updateDrawerDevices(final ExpandableDrawerItem drawerItem, final Container container) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<IDrawerItem> servers = new ArrayList<>(container.getContainers().size());
                for (int i = 0; i < container.getContainers().size(); i++) {
                    BaseContainer child = (BaseContainer) container.getContainers().get(i);
                    servers.add(new PrimaryDrawerItem().withName(child.getTitle()).withIcon(FontAwesome.Icon.valueOf(child.getLabel())).withIdentifier((long) i).withParent(drawerItem));
                }
                int selected = navDrawer.getPosition(drawerItem.getIdentifier());
                final ExpandableDrawerItem drawerItemFinal = drawerItem.withName(getString(R.string.device));
                drawerItemFinal.withSubItems(servers);
                navDrawer.updateItem(drawerItemFinal);
                navDrawer.getAdapter().getExtension(ExpandableExtension.class).expand(selected);
            }
        });

    }


    /**
     * Every snackbar shown here carries an upgrade action that opens the purchase page.
     */
    public void showSnackbar(final String msg, int duration) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUpgradePage();
            }
        };

        Snackbar.make(snackbarParent, msg, duration).setAction(R.string.upgrade, listener).show();
    }

    public void showMessage(int resId, int duration) {
        showSnackbar(this.getString(resId), duration);
    }

    /**
     * An empty URL is ignored. Otherwise the URL is stored as the selected one, and the first
     * already-discovered root device that matches it is selected.
     */
    public void connectDevice(String url) {
        if (MediaUtils.isEmpty(url))
            return;

        DeviceManagerImpl devices = this.getDeviceManager();
        if (devices == null)
            return;

        devices.setSelectedUrl(url);

        List<Device> remotes = devices.getRootDevices();
        for (int i = 0; i < remotes.size(); i++) {
            Device device = remotes.get(i);
            if (devices.isSelectedDevice(device)) {
                devices.selectDevice(device);
                break;
            }
        }

    }

    /**
     * Null is ignored. Before onCreate creates the view manager, the URL is only logged.
     */
    public void loadUrl(String uri) {
        if (uri == null)
            return;

        LOGGER.info(uri);
        if (viewManager != null) {
            viewManager.openUrl(uri);
        }
    }

    /**
     * Creates a notification for the app upgrade message.
     *
     * @param upgradeMessage
     */
    public void showUpgradeNotification(String upgradeMessage) {
        // Tapping the notification relaunches this activity class with the extra action=upgrade.
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent. The id R.string.upgrade makes
        // each call replace the previous notification and lets updateAdSettings cancel it.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(this, getClass());
        notificationIntent.putExtra("action", "upgrade");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.statusicon)
                .setContentTitle(context.getString(R.string.upgrade))
                .setContentText(upgradeMessage);

        builder.setContentIntent(contentIntent);
        android.app.Notification notification = builder.build();
        notificationManager.notify(R.string.upgrade, notification);
    }

    public void showPersistentMessage(String msg) {
        showSnackbar(msg, Snackbar.LENGTH_INDEFINITE);
    }

    /**
     * Returns false here, so the lite-only branches (upgrade drawer entry, notification, welcome
     * upgrade action) stay inactive.
     */
    public boolean isLite() {
        return false;
    }

    /**
     * Builds the purchase URL with this package name as the "app" parameter and opens it in the
     * in-app browser.
     */
    public void openUpgradePage() {
        String link = ((VividApp) getApplicationContext()).getPurchaseUrl() + "?app=" + getPackageName();
        loadUrl(link);
    }

    /**
     * Passed to the device manager as its search target.
     */
    protected String getStoreName() {
        return "Amazon";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Only successful results are handled, and only for the picker's request 42. The action is
        // changed to VIEW so that handleIntent takes the shared-content branch with the picked Uri
        // as data.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 42) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                LOGGER.info("Uri: " + uri.toString());
                resultData.setAction(Intent.ACTION_VIEW);
                this.handleIntent(resultData);
            }
        }

    }

    /**
     * Null until onCreateOptionsMenu runs, which makes the menu helpers no-ops before then.
     */
    Menu menu;

    @Override
    public void onBackPressed() {
        // The view manager handles back navigation first. The activity is closed only when it has
        // nothing to go back to.
        if (!viewManager.goBack())
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


    /**
     * The Iconics factory has to be set before super.onCreate, because AppCompat installs its own
     * inflater factory there. Wrapping getDelegate keeps the AppCompat widget substitution.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.configureLogging();
        LOGGER.setLevel(Level.SEVERE);

        LOGGER.info("Creating Main Activity");
        LOGGER.getLevel();

        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        LOGGER.info("Reading the default setting values");
        AppLog.init(this);
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.settings, false);

        // A data path on the launch intent becomes AppLog's log path.
        Uri trackUri = this.getIntent().getData();
        if (trackUri != null) {
            AppLog.setLogPath(trackUri.getPath());
        }
        AppLog.trackScreen("/main");

        LOGGER.info("Displaying splash");
        this.onSplashShown();

        // Initialize the image loader
        ViewManagerImpl.init(this);
        // The device search that onResume starts ends the start's wait: then the app is ready.
        ViewManagerImpl.setSettings(new AppSettings() {
            // Forwards the ready signal to onReady.
            public void cancel() {
                onReady();
            }
        });
        ImageLoader.init(getFilesDir());

        LOGGER.info("Creating ViewManager");
        // Created before the layout, so its container can be added to contentParent below.
        viewManager = new ViewManagerImpl(this, this, false);

        LOGGER.info("Creating View");
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.main, null);
        setContentView(rootView);

        toolbar = (Toolbar) findViewById(R.id.mainToolbar);

        this.setSupportActionBar(toolbar);

        contentParent = (FrameLayout) findViewById(R.id.contentParent);
        if (contentParent != null)
            contentParent.addView(viewManager.getViewContainer());

        contentManager = new MainView(this, this);
        splashImage = (ImageView) findViewById(R.id.splashImage);
        adParent = (ViewGroup) findViewById(R.id.adParent);
        actionViewParent = (ViewGroup) findViewById(R.id.actionViewParent);

        transportParent = (LinearLayout) this.findViewById(R.id.transportParent);

        this.snackbarParent = this.findViewById(R.id.snackbar);

        String action = getIntent().getAction();
        // Shares and views show the launch dialog right away. It stays until handleIntent handles
        // the intent or the activity pauses.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(inflater.inflate(R.layout.launch_external_view, null));
            // Create the AlertDialog object and return it
            launchDialog = builder.create();
            launchDialog.show();
        }

        viewManager.setLoadingView(findViewById(R.id.loadingView));
        viewManager.setTitleView((TextView) findViewById(R.id.backgroundText));
        viewManager.setProgressBar((ProgressBar) findViewById(R.id.progress));

        LOGGER.info("Setting current view");
        contentManager.setViewManager(viewManager);

        appLabel = this.getApplicationInfo().loadLabel(getPackageManager());
        String packageName = this.getPackageName();
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String marketUri = "market://details?id=";
            String installerPackageName = this.getPackageManager().getInstallerPackageName(this.getPackageName());
            if (installerPackageName != null && installerPackageName.equalsIgnoreCase("com.amazon.venezia")
                    || manufacturer.equalsIgnoreCase("Amazon") || manufacturer.contains("Amazon") || model.contains("Kindle")) {
                marketUri = "http://www.amazon.com/gp/mas/dl/android?p=";
            } else if (installerPackageName != null && installerPackageName.equalsIgnoreCase("com.xiaomi.market")) {
                marketUri = "http://app.mi.com/search?keywords=PlayTo&p=";
            }
            shareUrl = marketUri + packageName;
            versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
        }

        // Runs after appLabel and versionName are set, because the drawer header shows them, and
        // after the toolbar exists for the drawer toggle.
        setupDrawer();


        if (ViewManagerImpl.isEnabled()) {
            // Let the content parent fill the screen width
            View parent = this.findViewById(R.id.contentParent);
            // When ViewManagerImpl is enabled, the content parent is widened and then hidden.
            // Otherwise the welcome message, the ad settings and the feed URL are set up. The feed
            // URL carries package, version and client id, and drops those parameters if building
            // it fails.
            ViewGroup.LayoutParams params = parent.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            parent.setLayoutParams(params);
            if (contentParent != null)
                contentParent.setVisibility(View.GONE);

        } else {
            contentParent = (FrameLayout) this.findViewById(R.id.contentParent);
            final VividApp application = (VividApp) this.getApplicationContext();
            showWelcomeMessage();
            updateAdSettings();

            try {
                application.setFeedUrl("http://www.mediafeeds.example/static/mediasites.xml?app=" + packageName
                        + "&v=" + versionName + "&id=" + AppLog.getClientId());
            } catch (Exception e) {
                application.setFeedUrl("http://www.mediafeeds.example/static/mediasites.xml");
            }
        }

        this.checkNetwork();

        try {
            // The Cast context is created only when Google Play services report SUCCESS. Any error
            // is logged and not raised.
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (result == ConnectionResult.SUCCESS) {
                CastContext.getSharedInstance(this);
            }

        } catch (Exception ex) {
            AppLog.logException("application", ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.main, menu);

        // The search view is set as the search item's action view and tied to this activity's
        // searchable info. It is also registered as the shared address view for browser pages.
        this.searchItem = menu.findItem(R.id.searchable);

        searchView = (SuggestionView) getLayoutInflater().inflate(R.layout.search_view, null);
        viewManager.setupSearch(this.searchItem, searchView);
        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        MenuItemCompat.setActionView(searchItem, searchView);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        BrowserView.setAddressView(searchView);

        // Replaces the parent found in onCreate with a new FrameLayout, which becomes the action
        // bar's custom view and the view manager's action bar host.
        actionViewParent = new FrameLayout(this);

        // Remove all the optional items
        menu.removeItem(R.id.menu_refresh);
        // These optional items are removed before super.onCreateOptionsMenu. Only then is the menu
        // stored for the menu helpers.
        menu.removeItem(R.id.locale);
        menu.removeItem(R.id.collage);

        boolean result = super.onCreateOptionsMenu(menu);

        this.menu = menu;

        ActionBar.LayoutParams p = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        this.getSupportActionBar().setCustomView(actionViewParent, p);
        viewManager.setActionBar(actionViewParent, menu.findItem(R.id.forward));
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);


        // Animate the icons so they slide down a bit :)
        int childCount = toolbar.getChildCount();
        // The toolbar fades in and slides down from -300 pixels over 1000 ms. Each child starts
        // its own slide after 900 ms, so the children land just after the toolbar.
        int duration = 1000;
        toolbar.setAlpha(0);
        toolbar.setTranslationY(-300);

        toolbar.animate().setDuration(duration).translationY(0).alpha(1);
        for (int i = 0; i < childCount; i++) {
            View child = toolbar.getChildAt(i);
            child.setTranslationY(-300);
            child.animate().setStartDelay(duration - 100).setDuration(duration).translationY(0);

        }

        return result;
    }


    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            if (DeviceManagerImpl.peekInstance() != null) {
                DeviceManagerImpl.peekInstance().destroy();
            }
            QueueContainer.resetInstance();
            RecentContainer.resetInstance();
            DeviceMedia.reset();

            ItemCache.clear();
            AppLog.flush();

        } catch (Exception ex) {
            AppLog.logException(this, ex);
        }
    }

    /**
     * Handled at once, without the readiness wait that onReady uses. setIntent is not called, so
     * getIntent keeps returning the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        this.handleIntent(intent);
    }

    /**
     * The renderer controller is read from the existing device manager before the item is checked.
     * Items handled here return true, and all others fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            DeviceManagerImpl deviceManager;
            PlayToView renderer = DeviceManagerImpl.peekInstance().getRendererController();
            if (id == android.R.id.home) {
                return true;
            }
            if (id == R.id.exit) {

                // Both paths finish the activity. RATED is written as 1 only on an exit where it
                // is not already 1.
                if (renderer.getSavedInt("RATED") == 1) {
                    finish();
                    return true;
                }
                renderer.savePreference("RATED", 1);
                finish();
                return true;
            }

            if (id == R.id.device) {
                deviceManager = DeviceManagerImpl.peekInstance();
                if (deviceManager == null) {
                    return true;
                }
                if (renderer != null) {
                    renderer.showDeviceDialog(this, null);
                }
                return true;
            }

            if (id == R.id.stop) {
                deviceManager = DeviceManagerImpl.peekInstance();
                if (deviceManager == null) {
                    return true;
                }
                if (renderer != null) {
                    renderer.stop();
                }
                return true;
            }

            if (id == R.id.collage) {
                contentManager.showServers();
                return true;
            }

            if (id == R.id.help) {
                String url = ((VividApp) getApplicationContext()).getHelpUrl();
                loadUrl(url);
                return true;
            }


            // After the app is ready, a popup at the device item lists "Default" (id 0, order 1)
            // and then each user-agent key. With keys A and B, A gets id 1 and order 2, and B gets
            // id 2 and order 3. The entry matching the current source tag is checked. Picking one
            // sets the tag, null for Default, and reloads the current browser page.
            if (id == R.id.userAgent) {
                ((VividApp) getApplicationContext()).runWhenReady(new Runnable() {
                    public void run() {
                        View v = findViewById(R.id.device);
                        final PopupMenu popup = new PopupMenu(MainActivity.this, v);
                        final VividApp app = (VividApp) getApplicationContext();
                        MenuItem defaultItem = popup.getMenu().add(1, 0, 1, "Default");
                        if (app.getSourceTag() == null) {
                            defaultItem.setChecked(true);
                        }
                        int adder = 1;
                        for (String key : app.getUserAgents().keySet()) {
                            MenuItem siteItem = popup.getMenu().add(1, adder, ++adder, key);
                            String userAgent = app.getUserAgent(key);
                            if (userAgent.equals(app.getSourceTag())) {
                                siteItem.setChecked(true);
                            }
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem newItem) {
                                String title = newItem.getTitle().toString();
                                String userAgent = title.equals("Default") ? null : app.getUserAgent(title);
                                app.setSourceTag(userAgent);
                                ViewPage page = viewManager.getCurrentView();
                                if (page != null && page instanceof BrowserView) {
                                    BrowserView bv = (BrowserView) page;
                                    bv.reload();
                                }


                                return false;
                            }
                        });
                        popup.getMenu().setGroupCheckable(1, true, true);
                        popup.show();
                    }
                });
            }
        } catch (Exception ex) {
            AppLog.logException(this, ex);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pauses device searching and dismisses the launch dialog while the activity is not in
        // front.
        super.onPause();
        try {
            if (DeviceManagerImpl.peekInstance() != null) {
                DeviceManagerImpl.peekInstance().pause();
            }
            if (launchDialog != null) {
                launchDialog.dismiss();
            }
        } catch (Exception ex) {
            AppLog.logException(this, ex);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * An existing device manager is resumed. Otherwise one is created here, which starts the
     * search, and its renderer controller is bound to the device drawer's now-playing view.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
            DeviceManagerImpl deviceMgr = DeviceManagerImpl.peekInstance();
            if (deviceMgr != null) {
                deviceMgr.resume();
            } else {
                PlayToView renderer = getDeviceManager().getRendererController();
                renderer.setDeviceView(deviceViewController);
            }
        } catch (Exception ex) {
            AppLog.logException(this, ex);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Saves the current browser page's URL as "lastURl" for the remember-last-site option.
        // When another view is in front, the saved URL is removed.
        try {
            super.onStop();
            ViewPage page = viewManager.getCurrentView();
            VividApp app = (VividApp) getApplicationContext();
            if (page != null && page instanceof BrowserView) {
                BrowserView bv = (BrowserView) page;
                app.savePrefString("lastURl", bv.getWebView().getUrl());
            } else {
                app.removePref("lastURl");
            }

        } catch (Exception ex) {
            AppLog.logException(this, ex);
        }
    }

    /**
     * Publishes adBlocking = !isLite and isLite as app extras. When a navigation drawer exists,
     * lite adds the upgrade entry if it is missing and posts the upgrade notification. Otherwise
     * the entry is removed and that notification is cancelled by its id.
     */
    protected void updateAdSettings() {
        Boolean adBlocking = !this.isLite();
        Boolean lite = this.isLite();

        VividApp app = (VividApp) getApplicationContext();
        app.putExtra("adBlocking", adBlocking);
        app.putExtra("isLite", lite);
        if (navDrawer != null) {
            if (lite) {
                if (navDrawer.getDrawerItem(upgradeItem.getIdentifier()) == null) {
                    navDrawer.addItem(upgradeItem);
                }

                this.showUpgradeNotification(((VividApp) getApplicationContext()).getLiteMessage());
            } else {
                navDrawer.removeItem(upgradeItem.getIdentifier());
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(R.string.upgrade);
            }
        }
    }

    /**
     * Opens shareUrl in whatever app handles it. A null or empty link does nothing.
     */
    void openStoreListing() {
        if (shareUrl != null && shareUrl.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
            this.startActivity(intent);
        }
    }

    /**
     * PlayToView stopped a limited renderer at the free duration limit; the message says so and
     * stays in the upgrade notification.
     */
    public void setLimitMessage(String message) {
        showUpgradeNotification(message);
    }

    /**
     * PlayToView reached the free duration limit (also on renderers that enforce it themselves).
     */
    public void onDurationLimit() {
        AppLog.logEvent("application", "durationLimit", MediaUtils.getCurrentLocale(this));
    }

    public View getSnackbarView() {
        return this.snackbarParent;
    }

    /**
     * Once the app is ready, compares the installed versionCode with the latest version the app
     * reports. For example, installed 41 against latest 42 shows the update dialog, and its OK
     * button opens the store listing. Errors are logged.
     */
    void checkForUpdate() {
        final MainActivity activity = this;
        final VividApp app = (VividApp) this.getApplicationContext();
        app.runWhenReady(new Runnable() {
            public void run() {
                try {
                    int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    int latestCode = app.getLatestVersion();
                    if (versionCode < latestCode) {
                        final AlertDialog dialog = MediaUtils.createAlertDialog(activity, null, activity.getString(R.string.message_update));
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    openStoreListing();
                                } catch (Exception ex) {
                                    LOGGER.warning(ex.getMessage());
                                }
                            }
                        });

                        dialog.show();
                    }
                } catch (Exception ex) {
                    AppLog.logException(this, ex);
                }
            }
        });
    }

    /**
     * Without Wi-Fi, shows a snackbar that stays until dismissed. Its action opens the Wi-Fi
     * settings and shows a connecting toast.
     */
    protected void checkNetwork() {
        if (!MediaUtils.isWifiConnected(this)) {
            final MainActivity _this = this;
            Snackbar.make(snackbarParent, this.getString(R.string.message_wifi), Snackbar.LENGTH_INDEFINITE).setAction(R.string.connect, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        MainActivity.this.startActivity(intent);
                        Toast.makeText(_this, _this.getString(R.string.connecting), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        LOGGER.warning(ex.getMessage());
                    }
                }
            }).show();
        }

        if (MediaUtils.isNetworkConnected(this)) {
            ((VividApp) this.getApplicationContext()).runWhenReady(new Runnable() {
                public void run() {
                }
            });
        }
    }


}
