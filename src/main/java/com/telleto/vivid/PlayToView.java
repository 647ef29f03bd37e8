/*
 * Drives a UPnP AVTransport media renderer from the app: it selects a renderer and its service,
 * sends media URLs with DIDL metadata, and mirrors the renderer's state in a now-playing view. A
 * play request goes from playFromSite, playItem or the playMedia methods to sendToRenderer. That
 * method may send Stop first, then calls setTransportUri, which checks the daily play limits,
 * sends SetAVTransportURI and, on success, calls seekTo to send Play. Renderer state comes back
 * two ways: GENA LastChange events parsed in subscribeToEvents, and the queries in updateState.
 * Both feed setTransportState, setCurrentActions and setMediaInfo, which update listeners and
 * controls on the UI thread. setRenderer stores a new service only after setControlPoint has
 * supplied a control point, and its later steps use the view given to setDeviceView.
 */
package com.telleto.vivid;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.iconics.IconicsDrawable;
import com.telleto.AppLog;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.activities.MediaPlayerActivity;
import com.telleto.vivid.adapters.DeviceAdapter;
import com.telleto.vivid.browse.MediaSite;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.browse.RecentContainer;
import com.telleto.vivid.devices.TransportListener;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.devices.ReverseConnectionHost;
import com.telleto.vivid.devices.UpnpRenderer;
import com.telleto.vivid.views.NowPlayingView;
import com.telleto.vivid.views.PlayToDialog;
import com.telleto.vivid.views.ViewManager;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.UnsupportedDataException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.control.IncomingActionResponseMessage;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.protocol.sync.SendingAction;
import org.jupnp.support.avtransport.callback.GetCurrentTransportActions;
import org.jupnp.support.avtransport.callback.GetMediaInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.connectionmanager.callback.GetProtocolInfo;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.lastchange.InstanceID;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.util.MimeType;

/**
 * Acts as the app's own DirectStream and forwards suspend and resume to an in-app service's
 * DirectStream when one is selected. Control point callbacks, the slide show timer and the
 * background proxy check run off the UI thread, so view updates here are mostly posted through
 * activity.runOnUiThread.
 */
public class PlayToView extends FrameLayout implements DirectStream {

    /**
     * Holds every argument of one setTransportUri call, so resumePlayback can replay it and the
     * error view can describe it; each send replaces currentRequest.
     */
    public class PlaybackRequest {
        String url, source, metadata, origin;
        Item item;
        int position;
        Context context;

        public PlaybackRequest(Context context, String url, String source,
                               Item item, String metadata,
                               int position, String origin) {
            super();
            this.context = context;
            this.url = url;
            this.source = source;
            this.item = item;
            this.metadata = metadata;
            this.position = position;
            this.origin = origin;
        }

        /**
         * Builds a summary with a blank line before each field and skips null fields. Because the
         * return sits in finally, an exception such as a null item is logged and the text built so
         * far is returned.
         */
        @Override
        public String toString() {
            StringBuilder out = new StringBuilder(200);
            try {
                if (item.getTitle() != null)
                    out.append("\n\n Title: " + item.getTitle());

                if (source != null)
                    out.append("\n\n Source: " + source);

                if (item.getCreator() != null)
                    out.append("\n\n Creator: " + item.getCreator());

                if (origin != null)
                    out.append("\n\n Origin: " + origin);

                // A Referer entry in the item's metadata map is shown as the website.
                String referer = MediaUtils.getMetadataMap(item).get("Referer");
                if (referer != null)
                    out.append("\n\n Website: " + referer);

                // Only the subtype of the first resource's mime type is shown, e.g. mp4 for
                // video/mp4.
                out.append("\n\n Type: "
                        + item.getFirstResource().getProtocolInfo()
                        .getContentFormatMimeType().getSubtype());
            } catch (Exception e) {
                logger.info(e.getMessage());
            } finally {
                return out.toString();
            }
        }
    }

    /**
     * Lists MediaRenderer devices for the spinner and the device dialog; the shared device manager
     * fills it once startDiscovery has registered it.
     */
    class RendererAdapter extends DeviceAdapter implements SpinnerAdapter {
        public RendererAdapter(Context context, int viewResourceId) {
            super(context, viewResourceId, "gmd-cast");
        }

        @Override
        public void bindView(Device device, TextView text) {
            // Shows the device's base URL; when none is known the text keeps what the view already
            // had.
            URL url = MediaUtils.getDeviceBaseUrl(device);
            if (url != null)
                text.setText(url.toString());
        }

        /**
         * Drop-down rows use the same view as the closed spinner.
         */
        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

    }

    /**
     * Runs on the Timer thread every 5000 ms once startSlideShow schedules it, and sends one item
     * per tick.
     */
    class SlideShowTask extends TimerTask {
        int nextIndex = 0;
        List<Item> items;

        public SlideShowTask(List<Item> items, int startIndex) {
            super();
            this.items = items;
            nextIndex = startIndex;
        }

        @Override
        public void run() {
            // With three items and a start index of 1, the first tick sends index 1, the second
            // sends index 2 and then stops the show.
            Item nextItem = items.get(nextIndex++);
            String url = nextItem.getFirstResource().getValue();
            try {
                // A failure on one item is ignored, so the timer goes on to the next one.
                setTransportUri(getContext(), url, url, nextItem, null, 0, null);
            } catch (Exception ex) {
            }

            // stop() cancels the slide show timer and also sends Stop to the renderer after the
            // last item.
            if (nextIndex >= items.size()) {
                stop();
            }
        }
    }

    /**
     * Parses the LastChange XML of AVTransport events, rewriting values before the stock parser
     * sees them.
     */
    class LastChangeParser extends AVTransportLastChangeParser {
        /**
         * This field holds the same set object as AVTransportVariable.ALL, so the removals in the
         * constructor act on that set, which getEventedVariables also returns.
         */
        public Set<Class<? extends EventedValue<?>>> variableClasses = AVTransportVariable.ALL;

        public LastChangeParser() {
            super();
            variableClasses.remove(AVTransportVariable.PossibleRecordStorageMedia.class);
            variableClasses.remove(AVTransportVariable.PossiblePlaybackStorageMedia.class);
        }

        @Override
        protected EventedValue createValue(String stateVariable,
                                              Map.Entry<String, String>[] attributes)
                throws IllegalAccessException, InstantiationException,
                NoSuchMethodException, InvocationTargetException, Exception {

            // Renderers may list actions with a comma and a space, or use the X_DLNA_SeekTime and
            // X_DLNA_SeekByte names. Both are normalised, so e.g. "Play, X_DLNA_SeekTime" becomes
            // "Play,Seek" and parses into TransportAction values.
            if (stateVariable.equals("CurrentTransportActions")) {
                attributes[0]
                        .setValue(attributes[0].getValue().replace(", ", ",")
                                        .replace("X_DLNA_SeekTime", "Seek")
                                        .replace("X_DLNA_SeekByte", "Seek")
                        );
            } else if (stateVariable.equals("TransportStatus") &&
                    !"OK".equals(attributes[0].getValue()) &&
                    !"ERROR_OCCURED".equals(attributes[0].getValue())) {
                // Statuses outside the known set are reported as CUSTOM
                attributes[0].setValue("CUSTOM");
            }

            return super.createValue(stateVariable, attributes);
        }

        @Override
        protected Set<Class<? extends EventedValue<?>>> getEventedVariables() {
            return AVTransportVariable.ALL;
        }

    }

    /**
     * While true, requestControlUpdate does nothing, sendToRenderer shows no sending messages, and
     * setTransportState leaves the stop item as it is; suspend and resume set it.
     */
    public boolean suspended;
    /**
     * Last DIDL content accepted by updateMetadata; getCurrentItem returns its first item.
     */
    DIDLContent didlContent;
    MediaSite mediaSite;
    Timer slideShowTimer;
    String lastPlayedUrl;
    final DeviceAdapter rendererAdapter;
    /**
     * URI whose metadata updateControls last applied; setRenderer clears it so the next MediaInfo
     * is applied again.
     */
    String currentUri;
    ViewManager viewManager;
    private Device renderer;
    private Service avTransportService;
    private Service connectionManagerService;
    private ControlPoint controlPoint;
    Container currentContainer;
    /**
     * Position in currentContainer, kept in range by selectItem.
     */
    int currentIndex;

    ImageButton playPauseButton;
    IconicsDrawable playIcon;
    IconicsDrawable pauseIcon;

    NowPlayingView deviceView;
    PlayToDialog deviceDialog;
    MainActivity activity;

    /**
     * Sink protocol list from the renderer's ConnectionManager, set asynchronously by setRenderer;
     * refreshSupportedTypes rebuilds supportedTypes from it.
     */
    private ProtocolInfos protocolInfos = null;
    /**
     * Mime types the renderer declared, plus aliases; empty until GetProtocolInfo answers.
     */
    HashSet<MimeType> supportedTypes = new HashSet<MimeType>();
    /**
     * Speeds from the Play action's allowed Speed values other than 1, split by sign in
     * setRenderer and stepped through by changeSpeed.
     */
    List<String> forwardSpeeds = new ArrayList<String>();
    List<String> rewindSpeeds = new ArrayList<String>();
    ThumbnailLoader thumbLoader = null;
    /**
     * Told of state changes, status events and item ends.
     */
    List<PlaybackListener> statusListeners = new ArrayList<PlaybackListener>();
    /**
     * Shown or hidden as setRenderer selects or clears a service.
     */
    List<TransportListener> deviceListeners = new ArrayList<TransportListener>();
    /**
     * Last state applied by setTransportState, from events or from polling.
     */
    TransportState transportState;
    MediaInfo mediaInfo;
    SubscriptionCallback subscription;
    TransportAction[] currentActions;
    String currentMetadata;
    String titlePrefix;
    /**
     * Posted to the UI thread each time refreshSupportedTypes runs.
     */
    Runnable onRendererReady = null;
    Notification notification;
    /**
     * Set by stop() and cleared by play and sendToRenderer. A STOPPED state with this set only
     * removes the notification; one without it is handled as the item ending.
     */
    boolean stopRequested;
    boolean dismissed = false;
    /**
     * Set in the background by setRenderer when the renderer's display string starts with one of
     * the app's proxy device prefixes.
     */
    boolean needsProxy;
    boolean controlStarted;
    /**
     * The in-app service implementation when it is an UpnpRenderer, else null; it changes
     * proxying, speed control and hls handling.
     */
    UpnpRenderer specialDevice;
    /**
     * The in-app service implementation when it is a DirectStream; suspend and resume are
     * forwarded to it.
     */
    DirectStream delegate;
    /**
     * Request last recorded by setTransportUri; resumePlayback replays it and playback errors show
     * it.
     */
    PlaybackRequest currentRequest;
    /**
     * Seconds to seek to once the renderer reports PLAYING or PAUSED_PLAYBACK; seekTo sets it
     * after Play succeeds.
     */
    int seekPosition = 0;
    /**
     * One WiFi lock per renderer, created on the first successful seekTo and released in stop().
     */
    HashMap<Device, WifiManager.WifiLock> wifiLocks = new HashMap<Device, WifiManager.WifiLock>();

    static final Logger logger = Logger.getLogger(PlayToView.class.getName());
    /**
     * Subscription messages go to the logger named after SubscriptionCallback, not to the class
     * logger that the constructor limits to SEVERE.
     */
    static final Logger log = Logger.getLogger(SubscriptionCallback.class.getName());

    /**
     * Creates the transport view for the given activity.
     *
     * @param act
     * @param ctx
     */
    public PlayToView(Activity act, Context ctx) {
        super(ctx);
        rendererAdapter = new RendererAdapter(getContext(), R.layout.playto_item_view);
        // From here on, info and warning calls on this logger are not emitted; only severe ones
        // are.
        logger.setLevel(Level.SEVERE);
        // The activity must be a MainActivity or the cast throws; setRenderer below already
        // reaches it through getApp.
        activity = (MainActivity) act;

        stopRequested = false;

        titlePrefix = getContext().getString(R.string.app_name) + ": ";
        // Runs with no device and no control point, so it only resets state and cancels any
        // notification; deviceView and playPauseButton are still null here, and their uses on this
        // path are guarded.
        setRenderer(null, null);

        // Thumbnails go through the system cache; images wider than 64 pixels pass through
        // MediaUtils.scaleBitmap(bmp, 64, -1) before updateThumbnail.
        thumbLoader = new ImageLoader(ctx).setCacheMode(ImageLoader.CacheMode.SYSTEM_CACHED).setImageLoadCallback(new ViewFactory.ImageLoadCallback() {

            @Override
            public void onImageLoaded(String url, Bitmap bmp) {
                if (bmp == null)
                    return;

                Bitmap scaled = bmp;

                if (bmp != null && 64 < bmp.getWidth())
                    scaled = MediaUtils.scaleBitmap(bmp, 64, -1);

                updateThumbnail(scaled);
            }
        });

        // Play counts reset daily. If the saved day of the year differs from today, e.g. 45 saved
        // and 46 today, every key in AVTPrefs is cleared, including the per-site counts, and today
        // is stored. On first run the key reads as 0, which matches no day of the year, so the
        // store is set up.
        int lastDay = getSavedInt("LimitDay");
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if (currentDay != lastDay) {
            SharedPreferences prefs = act.getSharedPreferences("AVTPrefs", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.putInt("LimitDay", currentDay);
            editor.commit();
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without attaching, then added as a child of this layout.
        View view = inflater.inflate(R.layout.transport_view, this, false);
        addView(view);
    }

    /**
     * Treats two mime types as one: if either is in supportedTypes, the other is added; if neither
     * is, nothing changes.
     */
    void addMimeAlias(String from, String to) {
        if (supportedTypes.contains(MimeType.valueOf(from)))
            supportedTypes.add(MimeType.valueOf(to));
        else if (supportedTypes.contains(MimeType.valueOf(to)))
            supportedTypes.add(MimeType.valueOf(from));
    }

    /**
     * Registers the renderer adapter with the shared device manager once; later calls return early
     * because controlStarted stays true.
     */
    public void startDiscovery() {
        if (controlStarted)
            return;

        DeviceManagerImpl manager = DeviceManagerImpl.getInstance();
        rendererAdapter.setDeviceManager(manager);
        manager.setAdapterFor("MediaRenderer", rendererAdapter);
        controlStarted = true;
    }

    /**
     * A listener added while no AVTransport service is selected is told to hide at once.
     */
    public void addDeviceListener(TransportListener listener) {
        deviceListeners.add(listener);
        if (avTransportService == null)
            listener.onHide();
    }

    public void addStatusListener(PlaybackListener listener) {
        statusListeners.add(listener);
    }

    /**
     * Checks the actions last reported by GetCurrentTransportActions or a LastChange event; until
     * one arrives, every action reads as unavailable.
     */
    public boolean hasAction(TransportAction action) {
        if (currentActions == null)
            return false;
        for (TransportAction current : currentActions) if (current == action) return true;
        return false;
    }

    public boolean canPause() {
        return hasAction(TransportAction.Pause);
    }

    public boolean canPlayItem(Item item) {
        if (item == null)
            return false;

        // Items of class ImageItem are always accepted. Otherwise the item's own mime type
        // is tried first, then each resource. A resource whose protocol info throws is skipped.
        if (item instanceof ImageItem)
            return true;

        if (isTypeSupported(MediaUtils.getMimeType(item)))
            return true;

        for (int i = 0; i < item.getResources().size(); i++) {
            try {
                Res res = item.getResources().get(i);
                if (isTypeSupported(res.getProtocolInfo().getContentFormatMimeType()))
                    return true;
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * The layout id R.layout.notification_view serves as the notification id.
     */
    void cancelNotification() {
        logger.info("Removing notification");
        NotificationManager mNotificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(R.layout.notification_view);
        notification = null;
    }

    void changeSpeed(final boolean isForward) {
        // Without a service that has actions, nothing is sent.
        if (avTransportService == null || !avTransportService.hasActions()) {
            logger.warning("forward called without a valid service");
            return;
        }

        // Reads the current speed first, then sends Play with the next speed from inside the
        // response callback.
        controlPoint.execute(new GetTransportInfo(avTransportService) {
            @Override
            public void failure(ActionInvocation arg0,
                                UpnpResponse arg1,
                                String arg2) {
                logger.warning("Speed change Failed.");
            }

            @Override
            public void received(ActionInvocation invocation, TransportInfo info) {
                // Steps through the list in its stored order. With allowed values -4,-2,1,2,4,
                // forwardSpeeds is [2, 4]: speed 1 goes to 2, 2 goes to 4, and 4, the last entry,
                // matches nothing in the loop and returns to 1. Rewind from 1 goes to -4, the
                // first negative value listed. A current speed not in the list also returns to 1.
                List<String> speeds = isForward ? forwardSpeeds : rewindSpeeds;
                String nextSpeed = "1";
                if (!TextUtils.equals("1", info.getCurrentSpeed())) {
                    for (int i = 0; i < speeds.size() - 1; i++) {
                        if (TextUtils.equals(speeds.get(i), info.getCurrentSpeed())) {
                            nextSpeed = speeds.get(i + 1);
                            break;
                        }
                    }
                } else {
                    nextSpeed = speeds.get(0);
                }

                controlPoint.execute(new Play(
                        avTransportService, nextSpeed) {
                    @Override
                    public void failure(ActionInvocation arg0,
                                        UpnpResponse arg1,
                                        String arg2) {
                        logger.warning("Speed change Failed.");
                    }
                });

                // Refreshes actions, state and media info from the renderer.
                updateState();
            }
        });
    }

    public void dismiss() {
        dismissed = true;
        stop();
    }

    private VividApp getApp() {
        return (VividApp) activity.getApplicationContext();
    }

    /**
     * Returns null both for no content and for content without items.
     */
    Item getFirstItem(DIDLContent didlContent) {
        if (didlContent == null)
            return null;

        List<Item> items = didlContent.getItems();
        if (items.size() > 0)
            return items.get(0);
        else
            return null;
    }

    /**
     * Missing keys read as 0.
     */
    public int getSavedInt(String key) {
        SharedPreferences prefs = activity.getSharedPreferences("AVTPrefs", 0);
        return prefs.getInt(key, 0);
    }

    /**
     * Only a LocalService has an implementation object here; remote services and null give null.
     */
    Object getServiceImplementation(Service service) {
        if (service == null || !(service instanceof LocalService))
            return null;

        LocalService managedService = (LocalService) service;
        return managedService.getManager().getImplementation();
    }

    /**
     * With resolveProxy, a proxy address is mapped back through QueueContainer.fromProxyUrl.
     * Without a current item, the URL last passed to setLastPlayedUrl is returned.
     */
    public String getCurrentSource(boolean resolveProxy) {
        Item item = getCurrentItem();
        if (item != null) {
            String url = item.getFirstResource().toString();
            if (resolveProxy)
                url = QueueContainer.getInstance().fromProxyUrl(url, null);
            return url;
        }

        return getLastPlayedUrl();
    }

    /**
     * For an UpnpRenderer the answer comes from its hasPrevious; otherwise it is true when the
     * Play action allows any forward speed.
     */
    public boolean hasSpeeds() {
        if (specialDevice != null)
            return specialDevice.hasPrevious();
        else
            return forwardSpeeds.size() > 0;
    }

    /**
     * An exact match from the renderer's protocol list wins. Otherwise only the lowercased subtype
     * is checked against MediaUtils or the UpnpRenderer, e.g. video/MP4 is tested as mp4. A null
     * type throws inside the try and yields false.
     */
    public boolean isTypeSupported(MimeType type) {
        try {
            if (supportedTypes.contains(type))
                return true;

            String mimeType = type.getSubtype().toLowerCase();

            if (specialDevice == null)
                return MediaUtils.isSupportedFormat(mimeType);
            else
                return specialDevice.canHandle(mimeType);
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * TRANSITIONING counts as playing, so togglePlayPause pauses during buffering.
     */
    public boolean isPlaying() {
        return transportState == TransportState.PLAYING ||
                transportState == TransportState.TRANSITIONING;
    }

    public void togglePlayPause() {
        if (isPlaying()) {
            showMessage(R.string.pausing_playback);
            pause();
        } else {
            showMessage(R.string.starting_playback);
            play();
        }

        updateThumbnail((Bitmap) null);
    }

    /**
     * selectItem wraps an index past the end to 0, so playNext on the last of three items plays
     * the first. An unplayable item makes the call move on in the same direction: playNext when
     * canLoop, playPrevious otherwise. The walk ends with false when the passed index is the last
     * one, or when playPrevious goes below 0.
     */
    public boolean playAt(int index, boolean canLoop) {
        if (!selectItem(index))
            return false;

        Item item = currentContainer.getItems().get(currentIndex);
        if (!canPlayItem(item)) {
            if (index == currentContainer.getItems().size() - 1)
                return false;

            if (canLoop)
                return playNext();
            else
                return playPrevious();
        } else {
            // The first resource value is both url and source, so a failed send here can be
            // retried through the proxy in setTransportUri.
            String url = item.getFirstResource().getValue();
            setTransportUri(getContext(), url, url, item, null, 0, null);
            return true;
        }
    }

    public void pause() {
        if (avTransportService == null || !avTransportService.hasActions()) {
            logger.warning("pause called without a valid service");
            return;
        }

        logger.info("pausing");
        controlPoint.execute(new Pause(avTransportService) {

            @Override
            public void failure(ActionInvocation arg0,
                                UpnpResponse arg1,
                                String arg2) {
                logger.warning("Pause Failed.");
            }
        });
    }

    public void play() {
        if (avTransportService == null || !avTransportService.hasActions()) {
            logger.warning("play called without a valid service");
        } else {
            logger.info("playing");
            // When a known duration is less than one second past the position, e.g. 200 and 200,
            // the request goes through seekTo(0). That also sends Play, and records the position
            // and takes the WiFi lock. At 200 and 199, plain Play is sent.
            if (deviceView.getDurationSeconds() > 0 &&
                    deviceView.getDurationSeconds() - deviceView.getPositionSeconds() < 1) {
                seekTo(0);
            } else {
                controlPoint.execute(new Play(avTransportService) {
                    @Override
                    public void failure(ActionInvocation arg0,
                                        UpnpResponse arg1,
                                        String arg2) {
                        logger.warning("Play Failed.");
                    }
                });
            }

            updateState();
        }

        // Cleared even without a service, so a later STOPPED state is handled as the item ending.
        stopRequested = false;
    }

    /**
     * Routes a URL found on a site either to the selected renderer or to the in-app
     * MediaPlayerActivity. Returns true when the renderer path took it, or when it repeats the
     * last URL. Returns false after starting the local player, after the upgrade message, or on
     * any exception.
     */
    public boolean playFromSite(MediaSite site, String url, String originUrl, String title, String thumbUrl,
                         MimeType type, boolean playOnRenderer,
                         Map<String, String> headers, String subTitles) {
        try {

            if (thumbUrl == null)
                thumbUrl = site.getImage();

            if (url.startsWith("//"))
                url = "http:" + url;

            logger.info("play: " + url);
            logger.info("thumbUrl: " + thumbUrl);
            logger.info("originUrl: " + originUrl);

            // A blank title becomes the site title plus " Media", or "Untitled Media" when the
            // site has no title.
            if (StringUtils.isBlank(title))
                title = (site.getTitle() == null ? "Untitled" : site.getTitle()) + " Media";

            // Asking for the URL that was played last does nothing and reports success.
            String oldUrl = getLastPlayedUrl();
            if (oldUrl != null && url.equals(oldUrl)) {
                return true;
            }

            if (playOnRenderer) {
                // Non-free sites are refused on the renderer unless the device manager reports
                // search as ready.
                if (!site.isFree() && !DeviceManagerImpl.getInstance().isSearchReady()) {
                    MediaUtils.showUpgradeMessage(getContext());
                    return false;
                }

                setLastPlayedUrl(url);
                // With a service, playback starts at once; proxying is forced for premium users
                // and for sites that require it.
                if (getAVTransportService() != null) {
                    playMediaWithMetadata(getContext(), url, type, 0, null, title, thumbUrl, originUrl,
                            getApp().isPremium() || site.isForceProxy(), headers, 0, subTitles);
                    return true;
                }

                // Without a transport service the URL is queued instead, and the call still
                // reports success.
                Toast.makeText(getContext(), "Added to Queue", Toast.LENGTH_SHORT).show();
                QueueContainer.getInstance().getOrAddItem(url, type, title, thumbUrl);
                return true;
            }

            // For the local player, the URL is added to the recent list and selected as its last
            // entry, under the same free-or-ready condition.
            if (site.isFree() || DeviceManagerImpl.getInstance().isSearchReady()) {
                RecentContainer.getInstance().getOrAddItem(url, type, title, thumbUrl);
                setCurrentContainer(RecentContainer.getInstance());
                selectItem(RecentContainer.getInstance().getItems().size() - 1);
            }

            setMediaSite(site);
            setLastPlayedUrl(url);


            // The player gets everything through intent extras: needsHLS is set for URLs
            // containing m3u8 or sites flagged isAirPlay, and headers travel as a JSON string.
            Intent videoClient = new Intent(viewManager.getActivity(),
                    MediaPlayerActivity.class);
            videoClient.setData(Uri.parse(url));
            videoClient.putExtra("originatingUrl", originUrl);

            videoClient.putExtra("title", title);
            videoClient.putExtra("thumbUrl", thumbUrl);
            videoClient.putExtra("mimeType", type.toString());
            videoClient.putExtra("forceProxy", getApp().isPremium() || site.isForceProxy());
            videoClient.putExtra("isFree", site.isFree());
            videoClient.putExtra("needsHLS",  url.contains("m3u8") || site.isAirPlay());
            videoClient.putExtra("downloadDisabled", site.isDownloadDisabled());
            videoClient.putExtra("headerString", MediaUtils.mapToJson(headers));
            videoClient.putExtra("subTitles", subTitles);

            getContext().startActivity(videoClient);
            // false here means the renderer did not take the media, even though the local player
            // was started.
            return false;
        } catch (Exception ex) {
            logger.severe("Could not play");
            ex.printStackTrace();
        }

        return false;
    }

    public boolean playItem(Item item) {

        // Any running slide show is cancelled before the chosen item is sent.
        stopSlideShow();

        if (item == null)
            return false;

        String url = item.getFirstResource().getValue();
        return sendToRenderer(getContext(), url, url, item, null, 0, null);
    }

    /**
     * Sends the media at the url to the current renderer.
     *
     * @param ctx       Context to use
     * @param url       Url of media file, must be a direct link to a file
     * @param mimeType  Mime type of media
     * @param position  Position in song to seek to
     * @param metadata  DIDL metadata to send, or null to build it from the item
     */
    public boolean playMedia(Context ctx, String url, MimeType mimeType,
                             int position, String metadata) {

        // playMediaWithMetadata is given a duration of -1, which leaves the resource duration
        // unset.
        stopSlideShow();
        return playMediaWithMetadata(ctx, url, mimeType, position, metadata, null, null, null, false, null, -1, null);
    }

    /**
     * Builds or reuses a DIDL item for a raw URL and sends it. source keeps the original address
     * while url may become a proxy address, and both go on to sendToRenderer. Returns false with
     * no renderer or an unknown major type.
     */
    public boolean playMediaWithMetadata(Context ctx, String url, MimeType mimeType,
                                         int position, String metadata, String title,
                                         String thumbUrl, String originUrl,
                                         boolean forceProxy,
                                         Map<String, String> headers,
                                         int duration,
                                         String subTitles) {
        String source = url;

        if (renderer == null) {
            logger.warning("No renderer found");
            return false;
        }

        // A logging failure is only noted and does not stop playback.
        try {
            stopSlideShow();
            AppLog.logEvent("playTo", renderer.getDisplayString(), (originUrl != null) && originUrl.length() > 0 ? originUrl : url, 0);
        } catch (Exception ex) {
            String exString = ex.getMessage();
            if (exString != null)
                logger.warning(exString);
        }

        Item nextItem = null;
        try {
            // Proxying applies when the renderer matched the proxy device list, when the caller
            // forces it, or when an UpnpRenderer reports hasNext. A source containing /content/ is
            // never rewritten.
            boolean proxied = needsProxy || forceProxy || specialDevice != null && specialDevice.hasNext();
            if (!source.contains("/content/") && proxied) {
                url = QueueContainer.getInstance().proxyUrlOf(source);
                // An item registered earlier for this source is reused.
                nextItem = QueueContainer.getInstance().findProxyItem(source);
                thumbUrl = QueueContainer.getInstance().toThumbnailUrl(thumbUrl);
            }

            // The major type picks the item class: audio, image, or video, with application
            // treated as video, so application/x-mpegurl becomes a video item. Titles gain the
            // app-name prefix, which updateMetadata strips again.
            if (nextItem == null) {
                String typeString = mimeType.getType();
                if (typeString.equalsIgnoreCase("audio"))
                    nextItem = MediaUtils.createAudioItem(url, titlePrefix + title, thumbUrl,
                            mimeType);
                else if (typeString.equalsIgnoreCase("video") ||
                        typeString.equalsIgnoreCase("application"))
                    nextItem = MediaUtils.createVideoItem(url, titlePrefix + title, thumbUrl, mimeType, subTitles);
                else if (typeString.equalsIgnoreCase("image"))
                    nextItem = MediaUtils.createImageItem(url, titlePrefix + title, thumbUrl, mimeType);
                else {
                    logger.warning("Unsupported media type passed");
                    return false;
                }

                // Items that want the proxy are stored under their original source, where the
                // proxy looks them up.
                if (proxied)
                    QueueContainer.getInstance().registerProxyItem(source, nextItem);
            }

            if (headers != null)
                MediaUtils.setMetadata(nextItem, headers);

            if (subTitles != null)
                MediaUtils.addCaptionInfo(nextItem, subTitles);

            // Durations given in seconds are formatted onto the first resource; zero or negative
            // leaves it unset.
            if (duration > 0)
                nextItem.getFirstResource().setDuration(MediaUtils.formatDuration(Long.valueOf(duration)));

            // The origin page is stored as the creator; getCurrentSiteUrl resolves the site from
            // it.
            nextItem.setCreator(originUrl);

        } catch (Exception ex) {
        }

        // Any exception while the item was built was ignored above, so nextItem may be null or
        // only partly filled here.
        return sendToRenderer(ctx, url, source, nextItem, metadata, position, originUrl);
    }

    public boolean playMediaWithOptions(Context ctx, String url, MimeType mimeType,
                                        int position, String title,
                                        String thumbUrl, String originUrl, boolean forceProxy,
                                        Map<String, String> headers,
                                        int duration,
                                        String subTitles) {

        stopSlideShow();
        // No metadata is passed, so setTransportUri generates it from the item.
        return playMediaWithMetadata(ctx, url, mimeType, position, null, title, thumbUrl,
                originUrl, forceProxy, headers, duration, subTitles);
    }


    /**
     * Replays a recorded request; sendToRenderer seeks instead of reloading when the renderer is
     * already playing that URL.
     */
    public boolean playRequest(PlaybackRequest request) {
        return sendToRenderer(request.context, request.url, request.source, request.item,
                request.metadata, request.position, request.origin);
    }

    public boolean playNext() {
        return playAt(currentIndex + 1, true);
    }

    /*
     * Play a previous item if we have a content list.
     */
    public boolean playPrevious() {
        return playAt(currentIndex - 1, false);
    }

    /**
     * Asks every listener, last to first, whether to continue after the current item. All are
     * called even after one says no, and any false makes the result false. Going downward means a
     * listener that removes itself does not shift those still to be called.
     */
    boolean notifyListenersOfItem(int position) {
        boolean result = true;

        for (int i = statusListeners.size() - 1; i >= 0; i--) {
            if (!statusListeners.get(i).onItemFinished(currentContainer == null ? null : currentContainer.getItems().get(currentIndex)))
                result = false;
        }

        logger.info("Media Event Returned: " + result);

        return result;
    }

    /**
     * Names match ignoring case. togglePlay is ignored while the play/pause button is disabled,
     * which updateControls sets from the reported actions; unknown names do nothing.
     */
    public void handleCommand(String commandName) {
        if (commandName.equalsIgnoreCase("playNext"))
            playNext();
        else if (commandName.equalsIgnoreCase("playPrevious"))
            playPrevious();
        else if (commandName.equalsIgnoreCase("togglePlay")) {
            if (playPauseButton.isEnabled())
                togglePlayPause();
        }
    }

    public void fastForward() {
        // An UpnpRenderer gets a fixed speed of 2; other renderers step through their advertised
        // speeds.
        if (specialDevice != null) {
            controlPoint.execute(new Play(
                    avTransportService, "2") {
                @Override
                public void failure(ActionInvocation arg0,
                                    UpnpResponse arg1,
                                    String arg2) {
                    logger.warning("Speed change Failed.");
                }
            });
        } else
            changeSpeed(true);
    }

    /**
     * Each listener runs in its own try, so an exception is printed and the rest are still called.
     */
    void fireStatusEvent(String key, int value) {
        for (PlaybackListener listener : statusListeners) {
            try {
                listener.onStatusEvent(key, value);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    void fireTransportState(TransportState state) {
        logger.info("Firing Status Changed: " + state.toString());

        for (PlaybackListener listener : statusListeners) {
            try {
                listener.onTransportStateChanged(state);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public Service getAVTransportService() {
        return avTransportService;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    /*
     * Returns the current content container, if there is one.
     */
    public Container getCurrentContainer() {
        return currentContainer;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public Item getCurrentItem() {
        return getFirstItem(didlContent);
    }

    /**
     * Resolves the site from the creator field, which playMediaWithMetadata fills with the origin
     * URL.
     */
    public String getCurrentSiteUrl() {
        Item item = getCurrentItem();
        if (item != null) {
            String siteId = item.getCreator();
            MediaSite site = getApp().resolveMediaSite(siteId);
            if (site != null)
                return site.getPath();
        }
        return null;
    }

    /**
     * Prefers the upnp icon property and falls back to album art.
     */
    public URI getCurrentThumbURI() {
        Item item = getCurrentItem();
        if (item != null) {
            @SuppressWarnings("unchecked")
            URI uri = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ICON.class);
            if (uri == null)
                uri = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
            return uri;
        }
        return null;
    }

    public NowPlayingView getDeviceView() {
        return deviceView;
    }

    public DIDLContent getDidlContent() {
        return didlContent;
    }

    public DirectStream getDirectStream() {
        return this;
    }

    public String getLastPlayedUrl() {
        return lastPlayedUrl;
    }

    public int getNumRenderers() {
        return rendererAdapter.getCount();
    }

    /**
     * Return the currently selected renderer
     *
     * @return returns a renderers details
     */
    public Device getRenderer() {
        return renderer;
    }

    /**
     * Applies a renderer state from events, from polling or from a limit-free send. It is
     * synchronized because those calls arrive on control point threads, and a repeat of the
     * current state returns at once.
     */
    public synchronized void setTransportState(final TransportState state) {
        if (state == transportState)
            return;

        logger.info("New TransportState: " + state);

        // deviceView is told before listeners, on the calling thread and without posting to the UI
        // thread.
        deviceView.onTransportStateChanged(state);

        TransportState oldState = transportState;
        transportState = state;

        fireTransportState(state);
        fireStatusEvent(state.getValue(), 0);

        // A CUSTOM state with text while a request exists is a playback error: the view shows it
        // with that request, and the failure is logged with its origin.
        if (currentRequest != null &&
                state == TransportState.CUSTOM &&
                state.getValue() != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceView.showPlaybackError(state.getValue(), currentRequest);
                }
            });

            AppLog.logEvent("playToFailed",
                    renderer == null ? "Unknown" : renderer.getDisplayString(),
                    state.getValue() + " / " + currentRequest.origin, -1);
        }

        updateState();

        // A pending position from seekTo is applied only once media is playing or paused, and only
        // above 30 seconds. seekTo(45) followed by PLAYING seeks to 45 and clears it; a value of
        // 20 stays pending.
        if (state == TransportState.PLAYING || state == TransportState.PAUSED_PLAYBACK) {
            if (seekPosition > 30) {
                logger.info("seeking to: " + seekPosition);
                deviceView.seekTo(seekPosition, true);
                seekPosition = 0;
            }

            // Playing or paused shows the stop item; other states hide it unless a slide show runs
            // or the view is suspended.
            setStopVisibility(View.VISIBLE);
        } else if (slideShowTimer != null || suspended) {
            //do nothing
        } else
            setStopVisibility(View.GONE);

        // Item-end handling needs a known duration; a media duration of 00:00:00 skips it.
        if (mediaInfo != null && !mediaInfo.getMediaDuration().equals("00:00:00")) {
             if (state == TransportState.STOPPED) {
                // A stop the user asked for only clears the notification.
                if (stopRequested)
                    cancelNotification();
                else {
                    // A stop with more than a minute left is handled as an interruption, and a
                    // resume snackbar is offered. With a 600-second duration, a stop at 300
                    // seconds shows it and a stop at 570 does not.
                    if (deviceView.getDurationSeconds() - deviceView.getPositionSeconds() > 60) {
                        logger.info("Resuming totalDuration: " + deviceView.getDurationSeconds() + " currentDuration: " + deviceView.getPositionSeconds());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar snack = Snackbar.make(activity.getSnackbarView(), R.string.resume_playback, Snackbar.LENGTH_LONG);
                                snack.setDuration(10000).setAction(R.string.resume, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        resumePlayback();
                                    }
                                }).show();
                            }
                        });
                    }

                    // If every listener agrees and the previous state was not TRANSITIONING, the
                    // next item plays. With no container, at the last item, or when playNext
                    // fails, the notification is removed instead.
                    if (notifyListenersOfItem(1) && oldState != TransportState.TRANSITIONING)
                        if (currentContainer == null || getCurrentIndex() == currentContainer
                                .getItems().size() - 1 || !playNext())
                            cancelNotification();
                }
            } else
                updateThumbnail((Bitmap) null);
        }
    }

    /**
     * Selects the renderer device and its AVTransport service
     *
     * @param dmr        current renderer
     * @param dmrService current renderer service
     */
    public boolean setRenderer(Device dmr, Service dmrService) {
        try {

            logger.info("Setting renderer device: " + dmr + " service: " + dmrService + " controlPoint: " + controlPoint);

            // Cleared so updateControls applies the next MediaInfo's metadata even when the URI is
            // the same.
            currentUri = null;
            // This visibility follows the previous service, since avTransportService is replaced
            // further down.
            if (playPauseButton != null)
                playPauseButton.setVisibility(avTransportService != null ?
                        View.VISIBLE :
                        View.GONE);

            VividApp app = getApp();

            // Listeners hide when no service is given and show otherwise.
            if (dmrService == null)
                for (TransportListener listener : deviceListeners)
                    listener.onHide();
            else {
                showStatusText("");
                for (TransportListener listener : deviceListeners)
                    listener.onShow();
            }

            if (deviceView != null)
                deviceView.reset();

            // The old subscription is ended before the new service is stored.
            if (subscription != null)
                subscription.end();

            // An old in-app service that hosts a reverse connection must deactivate; if it
            // refuses, false is returned and the old service stays selected.
            Object oldService = getServiceImplementation(avTransportService);
            if (oldService != null && oldService instanceof ReverseConnectionHost &&
                    !((ReverseConnectionHost) oldService).deactivate())
                return false;

            // A DirectStream from the old service is resumed before it is dropped.
            if (delegate != null)
                delegate.resume();

            delegate = null;
            currentActions = null;
            subscription = null;
            forwardSpeeds.clear();
            rewindSpeeds.clear();

            // With no control point or no new service, true is returned before the new device and
            // service are stored.
            if (controlPoint == null || dmrService == null) {
                cancelNotification();
                return true;
            }

            Object newService = getServiceImplementation(dmrService);

            // For an in-app service: a reverse connection host must activate, an UpnpRenderer
            // becomes specialDevice, and a DirectStream becomes the delegate and takes on the
            // current suspended state.
            if (newService != null) {
                if (newService instanceof ReverseConnectionHost &&
                        !((ReverseConnectionHost) newService).activate())
                    return false;

                specialDevice = (newService instanceof UpnpRenderer ?
                        (UpnpRenderer) newService : null);

                if (newService instanceof DirectStream) {
                    delegate = (DirectStream) newService;
                    if (delegate != null && suspended)
                        delegate.suspend();
                }
            } else
                specialDevice = null;

            // protocolInfos is reset and supportedTypes rebuilt empty at once, then filled when
            // GetProtocolInfo answers; until then, isTypeSupported falls back to the subtype
            // checks.
            avTransportService = dmrService;
            renderer = dmr;
            protocolInfos = null;
            refreshSupportedTypes();

            if (renderer != null) {
                try {
                    connectionManagerService = dmr.findService(new UDAServiceType(
                            "ConnectionManager"));
                    if (controlPoint != null && connectionManagerService != null && connectionManagerService.hasActions()) {
                        // On failure, supportedTypes stays as rebuilt above.
                        controlPoint.execute(new GetProtocolInfo(connectionManagerService) {
                            @Override
                            public void failure(ActionInvocation arg0,
                                                UpnpResponse arg1,
                                                String arg2) {

                            }

                            @Override
                            public void received(ActionInvocation invocation,
                                                  ProtocolInfos sinkInfo,
                                                  ProtocolInfos sourceInfo) {
                                // Only the sink list is kept, since it names the formats the
                                // renderer accepts.
                                protocolInfos = sinkInfo;
                                refreshSupportedTypes();
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Reads the allowed values of the state variable behind Play's Speed argument.
                    // For -2,1,2,4, rewindSpeeds is [-2] and forwardSpeeds is [2, 4], with 1
                    // skipped. A renderer without such a list throws here, and both lists stay
                    // empty.
                    String[] speeds = avTransportService
                            .getRelatedStateVariable(
                                    avTransportService.getAction("Play")
                                            .getInputArgument("Speed")).getTypeDetails()
                            .getAllowedValues();

                    for (int i = 0; i < speeds.length; i++) {
                        if (!TextUtils.equals(speeds[i], "1")) {
                            if (speeds[i].charAt(0) == '-')
                                rewindSpeeds.add(speeds[i]);
                            else
                                forwardSpeeds.add(speeds[i]);
                        }
                    }

                    deviceView.setSeekVisible(hasSpeeds());
                } catch (Exception ex) {
                }

            } else
                connectionManagerService = null;

            // Subscribes to the new service's events before the first poll below.
            subscribeToEvents();

            deviceView.setDevice(dmr);
            deviceView.clearProgress();
            deviceView.setSeekVisible(hasSpeeds());
            updateState();

            // Checks the renderer's display string against the app's proxy device prefixes on a
            // background thread; needsProxy is reset and set again only on a match.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    String desc = renderer.getDisplayString();
                    needsProxy = false;
                    for (String device : app.getProxyDevices()) {
                        if (desc.startsWith(device)) {
                            needsProxy = true;
                            break;
                        }
                    }
                }
            });

            logger.info("Setting renderer device: " + dmr + " service: " + dmrService + " controlPoint: " + controlPoint);

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            String msg = ex.getMessage();
            if (msg != null)
                logger.severe(msg);
        }

        return false;
    }

    public void removeStatusListener(PlaybackListener listener) {
        statusListeners.remove(listener);
    }

    public void removeOnRendererReady(Runnable r) {
        onRendererReady = null;
    }

    /**
     * Replays the last request from the position the view shows. A position in mid-media, neither
     * 0 nor the full duration, is also saved as lastPos.
     */
    public void resumePlayback() {
        if (currentRequest != null) {
            currentRequest.position = deviceView.getPositionSeconds();
            if (currentRequest.position != 0 &&
                    currentRequest.position != deviceView.getDurationSeconds()) {

                getApp().savePrefInt("lastPos", currentRequest.position);
            }

            playRequest(currentRequest);
        }
    }

    @Override
    public void resume() {
        // Clears suspension, resumes any delegate and hides the stop item.
        suspended = false;
        if (delegate != null)
            delegate.resume();
        setStopVisibility(View.GONE);
    }

    @Override
    public void suspend() {
        // While suspended, control refreshes stop and the stop item stays visible.
        suspended = true;

        if (delegate != null)
            delegate.suspend();
        setStopVisibility(View.VISIBLE);
    }

    @Override
    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Saves an int under the given key in the transport preferences
     *
     * @param key
     * @param id
     */
    public void savePreference(String key, int id) {
        SharedPreferences prefs = activity.getSharedPreferences("AVTPrefs", 0);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(key, id);
        editor.commit();
    }

    /**
     * Rejects a negative position, a missing container and an empty one, leaving currentIndex
     * unchanged; a position past the end wraps to 0 and still returns true. With three items, 3
     * selects 0 and -1 returns false.
     */
    public boolean selectItem(int position) {
        if (position < 0 || currentContainer == null)
            return false;

        if (currentContainer.getItems().size() < 1)
            return false;

        if (position >= currentContainer.getItems().size()) {
            currentIndex = 0;
            return true;
        }

        currentIndex = position;

        return true;
    }

    // send to renderer at the specified position
    public boolean sendToRenderer(final Context context, final String url,
                           final String source, final Item item,
                           final String metadata, final int position,
                           final String origin) {
        // Checks the renderer and its AVTransport service, then seeks within media already
        // playing, sends Stop first, or sets the URI directly. true means the request was queued,
        // not accepted by the renderer; false comes only from a missing renderer, control point or
        // service.
        try {
            stopRequested = false;

            if (renderer == null || controlPoint == null) {
                logger.info("renderer is null");
                showToast("No device found");
                return false;
            }

            logger.info("Sending to " + renderer.getDetails().getFriendlyName());

            // The service is looked up again here and must already list its actions.
            Service service = renderer
                    .findService(new UDAServiceType("AVTransport"));
            if (service == null || !service.hasActions()) {
                logger.severe("Service not hydrated");
                showToast("Device not ready");
                return false;
            }

            if (!suspended) {
                showStatusResource(R.string.status_sending, 0);
                showToast(context.getString(R.string.sending_to) + " "
                        + renderer.getDetails().getFriendlyName());
            }

            // When the renderer is already PLAYING this exact URL, the new request only seeks to
            // the position instead of reloading. Devices that support HLS and items of class
            // ImageItem always reload.
            if (!supportsHls() &&
                    mediaInfo != null &&
                    url.equals(mediaInfo.getCurrentURI()) &&
                    !(item instanceof ImageItem) &&
                    transportState == TransportState.PLAYING) {

                deviceView.seekTo(position, true);
                return true;
            }

            // A standard renderer that is not stopped is stopped first, and the URI is set whether
            // Stop succeeds or fails; an UpnpRenderer skips the Stop.
            if (specialDevice == null && transportState != TransportState.STOPPED) {
                controlPoint.execute(new Stop(service) {

                    @Override
                    public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) {
                        logger.warning("Stop Action failed");
                        setTransportUri(context, url, source, item, metadata, position, origin);
                    }

                    @Override
                    public void success(ActionInvocation arg0) {
                        setTransportUri(context, url, source, item, metadata, position, origin);
                    }
                });

                return true;
            }

            return setTransportUri(context, url, source, item, metadata, position, origin);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg != null)
                logger.severe(msg);

            AppLog.logError(this, "sending:" + ex.toString());
        }

        return true;
    }

    /**
     * Sends Play. On success it records the position for setTransportState and holds the
     * renderer's WiFi lock; the seek itself waits for a PLAYING or PAUSED_PLAYBACK state.
     */
    void seekTo(final int position) {
        if (avTransportService == null)
            return;

        controlPoint.execute(new Play(avTransportService) {
            @Override
            public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) {
                logger.warning("playAndSeek Failed: " + arg2);
                AppLog.logError(PlayToView.this, "playing:" + arg2);
                updateState();
            }

            @Override
            public void success(ActionInvocation arg0) {
                seekPosition = position;

                updateState();

                try {
                    // One WiFi lock is created per renderer and cached in wifiLocks, so later
                    // seeks on the same renderer reuse it. It is not reference counted, so the one
                    // release in stop(), the only place that releases it, undoes every acquire.
                    WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiManager.WifiLock lock;
                    if (!wifiLocks.containsKey(renderer)) {
                        lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PlayTo" + renderer.getDisplayString());
                        lock.setReferenceCounted(false);
                        wifiLocks.put(renderer, lock);
                    } else {
                        lock = wifiLocks.get(renderer);
                    }

                    lock.acquire();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    /**
     * Allow the service to send commands
     */
    public void setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    void setCurrentActions(TransportAction[] actions) {
        currentActions = actions;
    }

    public void setCurrentContainer(Container container) {
        try {
            // Switching lists stops any slide show and drops the media site, so the limit check in
            // setTransportUri moves to the per-item rule.
            stopSlideShow();
            currentContainer = container;
            mediaSite = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * setRenderer with a service, play, updateControls and setStopVisibility use deviceView or
     * playPauseButton without null checks, so they depend on this having run.
     */
    public void setDeviceView(NowPlayingView view) {
        deviceView = view;
        view.setController(this);

        playPauseButton = (ImageButton) view.getContentView().findViewById(R.id.playPause);
        playPauseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
    }

    public void setLastPlayedUrl(String lastPlayedUrl) {
        this.lastPlayedUrl = lastPlayedUrl;
    }

    /**
     * Each MediaInfo report leads to a control refresh, where metadata for a new URI is applied.
     */
    void setMediaInfo(MediaInfo info) {
        mediaInfo = info;
        requestControlUpdate();
    }

    public void setMediaSite(MediaSite site) {
        this.mediaSite = site;
    }

    public void setOnRendererReady(Runnable r) {
        onRendererReady = r;
    }

    /**
     * Posted to the UI thread. The first call takes the button's current drawable as the play
     * icon, so the button must still show it then, and builds the pause icon once.
     */
    void setStopVisibility(final int visibility) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setMenuItemVisibility(R.id.stop, visibility);

                if (playIcon == null) {
                    playIcon = (IconicsDrawable) playPauseButton.getDrawable();
                    pauseIcon = new IconicsDrawable(getContext()).icon("faw_pause");
                }

                playPauseButton.setImageDrawable(isPlaying() ? pauseIcon : playIcon);
            }
        });
    }

    public void setViewManager(ViewManager manager) {
        viewManager = manager;
    }

    /**
     * Only an UpnpRenderer that can handle hls counts; standard renderers never do.
     */
    public boolean supportsHls() {
        if (specialDevice != null) {
            return specialDevice.canHandle("hls");
        } else
            return false;
    }

    boolean setTransportUri(final Context context, final String url, final String source,
                            final Item item, final String metadata, final int position,
                            final String origin) {
        // Stores the request, enforces limits, builds DIDL metadata and sends SetAVTransportURI,
        // with the outcome reported later through the callback. Returns false only when a limit
        // blocks the send; anything else, including exceptions, returns true.
        try {
            // Recorded before the limit checks, so even a blocked request becomes currentRequest.
            currentRequest = new PlaybackRequest(context, url, source, item,
                    metadata, position, origin);

            logger.info("sending " + url);

            // Limits apply only while the device manager reports search as not ready.
            if (!DeviceManagerImpl.getInstance().isSearchReady()) {
                VividApp app = getApp();
                if (mediaSite != null) {
                    int siteCount = getSavedInt(mediaSite.getName());
                    boolean isFree = mediaSite.isFree();
                    // A site's count is compared with the trial limit for free sites or the play
                    // limit otherwise, and a limit of 0 turns the check off. With a limit of 5,
                    // counts 0 through 5 pass and are saved as 1 through 6, so six plays run per
                    // day and the seventh is blocked.
                    if (isFree ? (app.getTrialLimit() > 0 && siteCount > app.getTrialLimit()) :
                            (app.getPlayLimit() > 0 && siteCount > app.getPlayLimit())) {
                        AppLog.logEvent("limits", "play", mediaSite.getName(), siteCount);
                        activity.showMessage(R.string.limit_play, -1);
                        // Listeners receive a PAUSED_PLAYBACK status event for the blocked
                        // request.
                        fireStatusEvent(TransportState.PAUSED_PLAYBACK.toString(), 0);
                        return false;
                    }

                    savePreference(mediaSite.getName(), ++siteCount);
                } else if (getCurrentContainer() != null) {
                    // Without a site, container items past the item limit are refused: with a
                    // limit of 10, indexes 0 to 9 play and 10 is blocked. Nothing is counted on
                    // this path.
                    int itemLimit = app.getItemLimit();
                    if (itemLimit > 0 && getCurrentIndex() >= itemLimit) {
                        AppLog.logEvent("limits", "item", getCurrentContainer().getTitle(), itemLimit);

                        String message = String.format(getContext().getString(R.string.limit_item), itemLimit);
                        activity.showPersistentMessage(message);

                        return false;
                    }
                }
            }

            String metaData = metadata;
            // Missing metadata is generated from the item, with parentless items placed under the
            // recent container; on an exception metaData stays as it was.
            if (metaData == null || metaData.length() == 0) {
                try {
                    if (item.getParentID() == null)
                        item.setParentID(RecentContainer.getInstance().getId());

                    metaData = MediaUtils.toDidlXml(item);

                    // undo double-escaped ampersands
                    metaData = metaData.replaceAll("&amp;amp;", "&amp;");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            String responseData;

            // For renderers whose display string starts with one manufacturer's name, a URL
            // containing one service's name is sent with empty metadata.
            String manufacturer = renderer.getDisplayString();
            if (url.contains("youtube") &&
                    manufacturer.startsWith("Western Digital Corporation"))
                responseData = "";
            else
                responseData = metaData;

            final String displayString = manufacturer;
            final String metaToSend;

            // The restricted attribute's value true is written as 1 in the DIDL text.
            if (responseData != null)
                responseData = responseData.replaceAll("restricted=\"true", "restricted=\"1");

            metaToSend = responseData;

            // The local view shows the metadata being sent before the renderer answers.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateMetadata(metaToSend);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // On success seekTo sends Play; on failure the request may be retried through the
            // proxy.
            controlPoint.execute(new SetAVTransportURI(
                    avTransportService, url, metaToSend) {
                // Remote renderers get the request with DLNA streaming headers added
                @Override
                public void run() {
                    // For a LocalService the action runs directly on that service's
                    // executor, and success or failure is decided from the invocation's failure
                    // field.
                    Service service = actionInvocation.getAction().getService();
                    if (service instanceof LocalService) {
                        ((LocalService) service).getExecutor(actionInvocation.getAction())
                                .execute(actionInvocation);
                        if (actionInvocation.getFailure() != null) {
                            failure(actionInvocation, null);
                            return;
                        }
                        success(actionInvocation);
                        return;
                    }

                    // For a remote service, the control URL is resolved against the device and a
                    // sending action is built. A transferMode header of Streaming and a fixed
                    // contentFeatures value are added, and the action runs on this thread. A
                    // missing response or a failed operation goes to failure; exceptions are only
                    // logged, so neither callback runs.
                    if (service instanceof RemoteService) {
                        try {
                            if (getControlPoint() == null)
                                throw new IllegalStateException("Callback must be executed through ControlPoint");

                            RemoteService remoteService = (RemoteService) service;
                            URL controlUrl = remoteService.getDevice().normalizeURI(remoteService.getControlURI());
                            SendingAction sendingAction = getControlPoint().getProtocolFactory()
                                    .createSendingAction(actionInvocation, controlUrl);
                            sendingAction.getInputMessage().getHeaders().add("transferMode.dlna.org", "Streaming");
                            sendingAction.getInputMessage().getHeaders()
                                    .add("contentFeatures.DLNA.ORG",
                                            "DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                            sendingAction.run();

                            IncomingActionResponseMessage response = sendingAction.getOutputMessage();
                            if (response == null) {
                                failure(actionInvocation, null);
                                return;
                            }

                            if (response.getOperation().isFailed()) {
                                failure(actionInvocation, response.getOperation());
                                return;
                            }

                            success(actionInvocation);
                        } catch (Exception ex) {
                            logger.severe(ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void failure(ActionInvocation arg0, UpnpResponse arg1, String arg2) {
                    // When the invocation holds an exception with a cause, that cause's message
                    // replaces the default text.
                    if (arg0.getFailure() != null && arg0.getFailure().getCause() != null)
                        arg2 = this.actionInvocation.getFailure().getCause().getMessage();

                    logger.warning("SetAVTransportURIAction to Device Failed: " + arg2);

                    AppLog.logEvent("playToFailed",
                            (renderer == null ? "Unknown" : displayString),
                            StringUtils.isNotEmpty(origin) ? origin : source, -1);

                    AppLog.logError(PlayToView.this, "sending:" + arg1 + "-" + arg2);

                    // Listeners get a CUSTOM state carrying the failure text directly, without
                    // going through setTransportState.
                    TransportState failureState = TransportState.CUSTOM;
                    failureState.setValue(arg2);
                    fireTransportState(failureState);
                    fireStatusEvent(arg2, 0);

                    if (renderer == null)
                        return;

                    // A failure on an unproxied URL, where url still equals source, is retried
                    // through the proxy on the UI thread. The item's first resource points to the
                    // proxy address, and its second gets that address with /DLNA appended. The
                    // item is registered under the source and sent again with the proxied URL.
                    if (url.equalsIgnoreCase(source)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String magicUrl = QueueContainer.getInstance().proxyUrlOf(url);
                                    if (magicUrl != url) {
                                        item.getFirstResource().setValue(magicUrl);
                                        if (item.getResources().size() > 1) {
                                            Res res = item.getResources().get(1);
                                            res.setValue(magicUrl + "/DLNA");
                                        }

                                        QueueContainer.getInstance().registerProxyItem(source, item);
                                        sendToRenderer(getContext(), magicUrl, source, item, metaToSend, position, origin);
                                    }
                                } catch (Exception ex) {
                                    logger.severe(ex.getMessage());
                                }
                            }
                        });
                    } else {
                        // A failure on a proxied URL replays the current container position and
                        // sends Play.
                        playAt(currentIndex, true);
                        play();
                    }
                }

                @Override
                public void success(ActionInvocation arg0) {
                    AppLog.logEvent("playTo", displayString,
                            StringUtils.isNotEmpty(origin) ? origin : source, 1);

                    // seekTo is what sends Play after the URI is set. Only a special device that
                    // supports "hls" playing an item of class ImageItem skips it.
                    if (!supportsHls() || !(item instanceof ImageItem))
                        seekTo(position);
                }
            });

            // The request has already been sent. An item that seems unplayable only adds a
            // warning: a toast in the caller's context when it differs from this view's, or
            // showMessage otherwise.
            if (!canPlayItem(item)) {
                if (context != getContext())
                    Toast.makeText(context, R.string.error_playto, Toast.LENGTH_LONG).show();
                else
                    showMessage(R.string.error_playto);
            }

            return true;
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg != null)
                logger.severe(msg);

            AppLog.logError(this, "sending:" + ex.toString());
        }

        return true;
    }

    /**
     * Shows the device selector dialog
     */
    public void showDeviceDialog(Context context, Runnable onSelect) {
        // The dialog is rebuilt when opened from another context, and shown only when not already
        // showing.
        if (deviceDialog == null || deviceDialog.getContext() != context) {
            deviceDialog = new PlayToDialog(context);
            deviceDialog.setup(rendererAdapter, DeviceManagerImpl.getInstance(), onSelect);
        }

        if (!deviceDialog.isShowing())
            deviceDialog.show();
    }

    /**
     * Posted to the UI thread, so it can be called from control point and timer threads.
     */
    public void showToast(String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showDurationLimit() {
        // A live stream on an UpnpRenderer keeps playing with no message; otherwise playback
        // pauses and the limit text stays on screen. The activity is told in both cases.
        if (specialDevice == null || !specialDevice.isLive()) {
            pause();
            String message = activity.getString(R.string.limit_duration);
            activity.setLimitMessage(message);
            showPersistentMessage(message);
        }

        activity.onDurationLimit();
    }

    public void showMessage(final int resourceId) {
        showToast(getContext().getString(resourceId));
    }

    public void showPersistentMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showPersistentMessage(message);
            }
        });

    }

    void showStatusResource(int res, int value) {
        fireStatusEvent(getContext().getString(res), value);
    }

    void showStatusText(String text) {
        deviceView.setTrack(text);
    }

    /**
     * Replaces any running slide show with one that sends an item every 5000 ms, starting at once
     * from currentIndex; this parameter hides the field of that name.
     */
    public void startSlideShow(List<Item> items, int currentIndex) {
        logger.info("Starting slide show");

        showMessage(R.string.starting_slideshow);
        stopSlideShow();

        slideShowTimer = new Timer();
        slideShowTimer.scheduleAtFixedRate(new SlideShowTask(
                items, currentIndex), 0, 5000);

        setStopVisibility(View.VISIBLE);
    }


    public void rewind() {
        if (specialDevice != null) {
            controlPoint.execute(new Play(
                    avTransportService, "-2") {
                @Override
                public void failure(ActionInvocation arg0,
                                    UpnpResponse arg1,
                                    String arg2) {
                    logger.warning("Speed change Failed.");
                }
            });
        } else
            changeSpeed(false);
    }

    /**
     * Rebuilt from scratch on each call, with aliases added only when a protocol list exists.
     * onRendererReady runs on every call: once for the empty rebuild in setRenderer, and again
     * when GetProtocolInfo answers.
     */
    void refreshSupportedTypes() {
        supportedTypes.clear();

        if (protocolInfos != null) {
            for (int i = 0; i < protocolInfos.size(); i++) {
                supportedTypes.add(protocolInfos.get(i).getContentFormatMimeType());
            }

            // A renderer listing only video/mp4 also gains video/m4v through the third alias.
            addMimeAlias("video/x-ms-wmv", "video/x-msvideo");
            addMimeAlias("video/x-matroska", "video/x-mkv");
            addMimeAlias("video/m4v", "video/mp4");
        }

        if (onRendererReady != null) {
            activity.runOnUiThread(onRendererReady);
        }
    }

    /**
     * Does nothing without a renderer. Otherwise it marks the stop as requested, so
     * setTransportState only removes the notification, then ends any slide show, lifts suspension,
     * sends Stop and releases the renderer's WiFi lock.
     */
    public void stop() {
        logger.warning("stopping");
        if (renderer == null)
            return;

        stopRequested = true;
        stopSlideShow();

        if (suspended)
            resume();

        if (getAVTransportService() != null &&
                getAVTransportService().hasActions()) {
            getControlPoint().execute(
                    new Stop(getAVTransportService()) {
                        @Override
                        public void failure(ActionInvocation invocation,
                                            UpnpResponse operation, String defaultMsg) {
                            logger.warning("Stop Failed.");
                        }

                        @Override
                        public void success(ActionInvocation invocation) {
                            logger.fine("Successfully Stopped");
                        }
                    });
        }

        try {
            if (wifiLocks.containsKey(renderer)) {
                WifiManager.WifiLock lock = wifiLocks.get(renderer);
                // The lock and its map entry are dropped only when the lock is held.
                if (lock != null && lock.isHeld()) {
                    lock.release();
                    wifiLocks.remove(renderer);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when no slide show runs; otherwise it hides the stop item and cancels the
     * timer.
     */
    public void stopSlideShow() {
        logger.info("Stopping slide show");
        if (slideShowTimer != null) {
            setStopVisibility(View.GONE);
            slideShowTimer.cancel();
            slideShowTimer.purge();
            slideShowTimer = null;
        }
    }

    /**
     * Replaces any existing subscription with a GENA subscription on the current AVTransport
     * service; each event's LastChange value is parsed and its values dispatched.
     */
    void subscribeToEvents() {
        logger.info("Subscribing for events");
        if (subscription != null) {
            subscription.end();
            subscription = null;
        }

        subscription = new SubscriptionCallback(
                avTransportService) {
            @Override
            public void ended(GENASubscription sub, CancelReason reason,
                              UpnpResponse responseStatus) {
                log.fine("Ended: "
                        + sub.getSubscriptionId());
            }

            @Override
            public void established(GENASubscription sub) {
                log.fine("Established: "
                        + sub.getSubscriptionId());
            }

            @Override
            public void eventReceived(GENASubscription sub) {
                log.finest("Event: " + sub.getCurrentSequence().getValue());
                StateVariableValue lastChange = (StateVariableValue) sub.getCurrentValues().get(
                        "LastChange");
                if (lastChange != null) {
                    LastChangeParser parser = new LastChangeParser();
                    try {
                        // Every ampersand is escaped as &amp; before parsing.
                        String xml = lastChange.toString()
                                .replaceAll("&", "&amp;")
                                .replaceAll("&&", "&");

                        log.finest(xml);

                        // Only the first InstanceID in the event is read.
                        InstanceID instance = parser.parse(xml).getInstanceIDs().get(0);
                        for (final EventedValue value : instance.getValues()) {
                            // Values match by exact class. State goes through setTransportState
                            // and actions go to setCurrentActions; durations and track metadata go
                            // to the view on the UI thread. Other variables are ignored.
                            if (value.getClass() == AVTransportVariable.TransportState.class) {
                                final TransportState state = ((AVTransportVariable.TransportState) value)
                                        .getValue();
                                setTransportState(state);
                            } else if (value.getClass() == AVTransportVariable.CurrentTransportActions.class) {
                                setCurrentActions(((AVTransportVariable.CurrentTransportActions) value)
                                        .getValue());
                            } else if (value.getClass() == AVTransportVariable.CurrentTrackDuration.class) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceView.setDuration(((AVTransportVariable.CurrentTrackDuration) value).getValue());
                                    }
                                });
                            } else if (value.getClass() == AVTransportVariable.CurrentMediaDuration.class) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceView.setDuration(((AVTransportVariable.CurrentMediaDuration) value).getValue());
                                    }
                                });
                            } else if (value.getClass() == AVTransportVariable.CurrentTrackMetaData.class) {
                                final AVTransportVariable.CurrentTrackMetaData metaData = ((AVTransportVariable.CurrentTrackMetaData) value);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Track metadata arrives XML-escaped inside LastChange
                                            // and is unescaped before DIDL parsing.
                                            updateMetadata(StringEscapeUtils.unescapeXml(metaData.getValue()));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }

                        // Controls refresh once per event, after all of its values are applied.
                        requestControlUpdate();

                    } catch (Exception e) {
                        log.warning("Event:" + e.getMessage());
                    }
                }
            }

            @Override
            public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
                log.fine("Missed events: " + numberOfMissedEvents);
            }

            @Override
            public void failed(GENASubscription arg0, UpnpResponse arg1, Exception arg2,
                               String arg3) {
                log.severe(createDefaultFailureMessage(arg1, arg2));
            }

            @Override
            protected void invalidMessage(RemoteGENASubscription cause, UnsupportedDataException s) {
                super.invalidMessage(cause, s);
            }
        };

        controlPoint.execute(subscription);
    }

    /**
     * Skipped while suspended; otherwise posted to the UI thread, since updateControls touches
     * views.
     */
    void requestControlUpdate() {
        if (suspended)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateControls();
            }
        });
    }

    void updateThumbnail(Bitmap bmp) {
    }

    /**
     * Enables play/pause when Play or Pause is reported, and applies metadata when MediaInfo names
     * a new URI. Without MediaInfo it shows a short status word for NO_MEDIA_PRESENT,
     * TRANSITIONING or STOPPED, and blank text otherwise.
     */
    void updateControls() {
        logger.fine("updating control states");

        deviceView.updateSeekEnabled();

        if (isPlaying())
            canPause();

        updateThumbnail((Bitmap) null);
        playPauseButton.setEnabled(hasAction(TransportAction.Play) ||
                hasAction(TransportAction.Pause));

        if (mediaInfo != null) {
            if (currentUri != mediaInfo.getCurrentURI()) {

                try {
                    updateMetadata(mediaInfo.getCurrentURIMetaData());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                currentUri = mediaInfo.getCurrentURI();
            }

        } else {
            String statusText = "";

            if (transportState == TransportState.NO_MEDIA_PRESENT)
                statusText = "No Media";
            else if (transportState == TransportState.TRANSITIONING)
                statusText = "Buffering";
            else if (transportState == TransportState.STOPPED)
                statusText = "Stopped";

            showStatusText(statusText);
        }
    }

    /**
     * Accepts DIDL text only when its first item has a resource. That content then becomes
     * didlContent and the title shows without the app prefix. Play/pause shows for video and audio
     * items, stays hidden for others, and a thumbnail load starts. Null or empty text clears the
     * status line; parse errors are printed and leave didlContent unchanged.
     */
    void updateMetadata(String metaData) {
        try {
            logger.fine("updating with metadata");
            if (metaData != null && metaData.length() > 0) {
                currentMetadata = metaData;
                DIDLContent content = new DIDLParser().parse(metaData);
                if (content != null && content.getItems().size() != 0) {
                    Item item = content.getItems().get(0);
                    if (item.getFirstResource() != null) {
                        didlContent = content;

                        item = getCurrentItem();
                        if (item != null) {
                            showStatusText(item.getTitle().replace(titlePrefix, ""));
                            if (VideoItem.class.isAssignableFrom(item.getClass()) ||
                                    AudioItem.class.isAssignableFrom(item.getClass()))
                                playPauseButton.setVisibility(View.VISIBLE);
                            else
                                playPauseButton.setVisibility(View.INVISIBLE);

                            URI thumbUri = getCurrentThumbURI();
                            if (thumbUri != null)
                                thumbLoader.load(thumbUri.toString(), null);

                            updateThumbnail((Bitmap) null);
                        }
                    }
                }
            } else
                showStatusText("");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues three separate queries for actions, transport info and media info, whose replies may
     * arrive in any order; each overridden run catches exceptions from its request so they are
     * only logged.
     */
    void updateState() {
        if (avTransportService == null || !avTransportService.hasActions()) {
            logger.warning("updateState called without a service");
            return;
        }

        try {
            logger.fine("updating state");
            controlPoint.execute(new GetCurrentTransportActions(avTransportService) {
                @Override
                public void failure(ActionInvocation arg0,
                                    UpnpResponse arg1, String arg2) {
                    logger.warning("GetCurrentTransportActions Failed: " + arg2);
                }

                @Override
                public void received(ActionInvocation arg0,
                                      TransportAction[] actions) {
                    setCurrentActions(actions);
                    requestControlUpdate();
                }

                @Override
                public void run() {
                    try {
                        super.run();
                    } catch (Exception ex) {
                        logger.severe("GetCurrentTransportActions: "
                                + ex.getMessage());
                    }
                }
            });

            controlPoint.execute(new GetTransportInfo(avTransportService) {
                @Override
                public void failure(ActionInvocation arg0,
                                    UpnpResponse arg1, String arg2) {
                    logger.warning("GetTransportInfoAction Failed: " + arg1);
                }

                @Override
                public void received(ActionInvocation arg0, TransportInfo info) {
                    setTransportState(info.getCurrentTransportState());
                    // A status other than OK clears the progress and refreshes the controls.
                    if (info.getCurrentTransportStatus() != TransportStatus.OK) {
                        deviceView.clearProgress();
                        requestControlUpdate();
                    }
                }

                @Override
                public void run() {
                    try {
                        super.run();
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        if (msg != null)
                            logger.severe("GetTransportInfo: "
                                    + msg);
                    }
                }
            });

            controlPoint.execute(new GetMediaInfo(avTransportService) {
                @Override
                public void failure(ActionInvocation arg0,
                                    UpnpResponse arg1, String arg2) {
                    logger.warning("GetTransportInfoAction Failed: " + arg2);
                }

                @Override
                public void received(ActionInvocation arg0,
                                      MediaInfo info) {
                    setMediaInfo(info);
                    requestControlUpdate();
                }

                @Override
                public void run() {
                    try {
                        super.run();
                    } catch (Exception e) {
                        logger.severe("GetMediaInfo: " + e.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

}
