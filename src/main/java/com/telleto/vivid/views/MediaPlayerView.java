/*
 * Hosts local video playback in a VideoView with a MediaController, a status text switcher and a
 * toolbar. It also hands the current media to a remote renderer obtained from the
 * DeviceManagerImpl singleton's renderer controller. startPlayback stores the media's details in
 * fields and sets the URI; onPrepared hides the loading state and picks a subtitle track, and
 * subtitles from a URL are fetched on a background task and attached afterwards. A playback error
 * first retries with an Accept-Encoding header, then shows an error status and, when a renderer is
 * active, sends the media there. Renderer status and transport events arrive through
 * playbackListener, which is registered on attach and removed on detach, and a repeating timer
 * hides the status once local playback runs again.
 */
package com.telleto.vivid.views;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.telleto.AppLog;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.PlayToView;
import com.telleto.vivid.PlaybackListener;
import com.telleto.vivid.R;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.devices.DeviceManagerImpl;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.support.model.TransportState;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;

/**
 * Implements OnPreparedListener so the VideoView reports readiness to onPrepared, where the
 * underlying MediaPlayer is kept for subtitle track selection.
 */
public class MediaPlayerView extends FrameLayout implements MediaPlayer.OnPreparedListener {
    private static final Logger log = Logger.getLogger(MediaPlayerView.class.getName());
    private static Handler handler = new Handler();

    private VideoView videoView;
    MediaController mediaController;
    TextView contactView;
    TextSwitcher statusView;

    LinearLayout toolbar;
    ImageButton stopButton;
    ImageView castButton;
    ImageButton sendButton;
    ImageButton queueButton;

    View loadingView;

    PlayToView playQueue;
    DeviceManagerImpl deviceManager;

    Activity activity;
    Context context;
    Timer hideTimer;
    /**
     * Position of the playing item in the renderer controller's current container; prev/next
     * buttons and swipes move it by one, and playIndex changes it only after a range check.
     */
    int currentIndex;
    /**
     * True from showControls until the hide timer clears it or startPlayback resets it; it gates
     * whether renderer status events are displayed and whether onPrepared hides the loading state.
     */
    boolean statusShown;

    private GestureDetector gestureDetector;

    String mediaType;
    String itemId;
    String title;
    String artist;

    /**
     * These fields hold the arguments of the last startPlayback call and are reused by
     * sendToDevice, addToQueue and the error retry.
     */
    String subtitleKey;
    String mediaUri;
    boolean transcoded;
    boolean requiresCast = false;
    boolean needsHls = false;
    boolean repeat = false;
    String subtitleUrl;

    /**
     * Request headers for the current URI, shared by the VideoView and the renderer hand-off;
     * onPlaybackError adds Accept-Encoding, and its presence check makes that retry happen once
     * per map.
     */
    Map<String, String> headers = new HashMap<>();

    /**
     * Set while playbackListener is registered through onAttachedToWindow; sendToDevice checks it
     * before registering the listener itself.
     */
    boolean listening = false;

    /**
     * Linear scan returning the first track of the given type, or -1 when none matches; for tracks
     * [audio, video, subtitle] and the subtitle type it returns 2.
     */
    private int findTrackIndex(int trackType, MediaPlayer.TrackInfo[] trackInfos) {
        for (int i = 0; i < trackInfos.length; ++i) {
            if (trackInfos[i].getTrackType() == trackType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Selects the first subtitle track of the prepared player. It is called from onPrepared and
     * again after a fetched subtitle source is added, since either may finish first; before
     * onPrepared mediaPlayer is null and nothing happens. Player exceptions are printed and
     * swallowed.
     */
    void selectSubtitleTrack() {
        try {
            if (mediaPlayer == null) {
                return;
            }
            MediaPlayer.TrackInfo[] trackInfos = mediaPlayer.getTrackInfo();
            int textTrackIndex = findTrackIndex(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, trackInfos);
            if (textTrackIndex >= 0) {
                mediaPlayer.selectTrack(textTrackIndex);
            } else {
                log.info("Cannot find text track!");
            }
        } catch (Exception ire) {
            ire.printStackTrace();
        }
    }

    /**
     * Builds the view tree and wires every listener. If initDevice finds no renderer controller,
     * the activity is finished and the constructor returns before inflating, leaving all view
     * fields null; any exception during setup also finishes the activity.
     */
    public MediaPlayerView(Activity act) {
        super(act);
        // The logger is static, so this threshold applies to every instance; the info calls in
        // this class are dropped and only severe messages pass.
        log.setLevel(Level.SEVERE);
        this.activity = act;
        this.context = act;

        try {
            // The cast throws ClassCastException if the application is not a VividApp, and the
            // catch below then finishes the activity.
            VividApp application = (VividApp) activity.getApplicationContext();

            if (!initDevice())
                return;

            currentIndex = playQueue.getCurrentIndex();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.media_player, this, false);
            addView(view);

            videoView = findViewById(R.id.videoView);

            // The Back key finishes the activity before the controller handles the event, so Back
            // leaves the player even while the controls hold focus.
            mediaController = new MediaController(getContext()) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        activity.finish();
                    }
                    return super.dispatchKeyEvent(event);
                }
            };

            // setPrevNextListeners takes the next listener first and the previous one second; at
            // either end of the container, playIndex rejects the index and the button does
            // nothing.
            mediaController.setPrevNextListeners(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    playIndex(currentIndex + 1);
                }
            }, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    playIndex(currentIndex - 1);
                }
            });

            contactView = findViewById(R.id.contactView);

            contactView.setMovementMethod(LinkMovementMethod.getInstance());
            contactView.setVisibility(View.GONE);

            Animation fadeIn = AnimationUtils.loadAnimation(context,
                    android.R.anim.fade_in);

            Animation fadeOut = AnimationUtils.loadAnimation(context,
                    android.R.anim.fade_out);

            // sendPulse loads the same fade-out resource as fadeOut but is reconfigured below into
            // a pulse, so it must be its own Animation instance.
            Animation sendPulse = AnimationUtils.loadAnimation(context,
                    android.R.anim.fade_out);

            statusView = findViewById(R.id.statusView);

            // Set the In and Out animations
            statusView.setInAnimation(fadeIn);
            statusView.setOutAnimation(fadeOut);

            // TextSwitcher obtains its two child TextViews from this factory, so the factory must
            // be set before the loading text is applied.
            statusView.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    TextView myText = new TextView(context);
                    myText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    myText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.media_player_status_size));
                    return myText;
                }
            });

            statusView.setText(context.getString(R.string.status_loading));

            toolbar = findViewById(R.id.toolbar);
            castButton = findViewById(R.id.playTo);

            sendButton = findViewById(R.id.send);
            queueButton = findViewById(R.id.queue);
            stopButton = findViewById(R.id.stopButton);

            loadingView = findViewById(R.id.loadingView);

            castButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Looks up the singleton again on each click instead of using playQueue,
                        // and logs any failure to open the device dialog.
                        DeviceManagerImpl.peekInstance().getRendererController().showDeviceDialog(activity, null);
                    } catch (Exception ex) {
                        AppLog.logException("MediaPlayer", ex);
                    }
                }
            });

            // Each half-cycle lasts 1.5 s; with INFINITE repeats in REVERSE mode the send button
            // fades out and back in until a click calls clearAnimation.
            sendPulse.setDuration(1500);
            sendPulse.setRepeatCount(Animation.INFINITE);
            sendPulse.setRepeatMode(Animation.REVERSE);

            sendButton.startAnimation(sendPulse);

            sendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendButton.clearAnimation();
                    sendToDevice();
                }
            });

            queueButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToQueue();
                }
            });

            stopButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Failures to stop the renderer are ignored silently.
                        playQueue.stop();
                    } catch (Exception ex) {
                    }
                }
            });

            // The stop button starts visible only if the renderer is already playing;
            // onTransportStateChanged updates it later.
            stopButton.setVisibility(playQueue.isPlaying() ? View.VISIBLE : View.GONE);

            // Raises the toolbar above its siblings so the video surface does not cover it.
            toolbar.bringToFront();

            // Swipes map to the same one-step index changes as the controller's next and previous
            // buttons.
            gestureDetector = new GestureDetector(new SwipeListener() {
                @Override
                public void onNext() {
                    playIndex(currentIndex + 1);
                }

                @Override
                public void onPrevious() {
                    playIndex(currentIndex - 1);
                }
            });

            // Returns true only when the detector consumed the event; any other touch continues to
            // normal handling.
            setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (gestureDetector.onTouchEvent(event)) {
                        return true;
                    }
                    return false;
                }
            });

            videoView.setMediaController(mediaController);
            videoView.setOnPreparedListener(this);

            // onPlaybackError returns true except when initDevice fails, and true tells
            // MediaPlayer the error was handled so no completion callback follows.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    log.severe("Error: what = " + what + " extra = " + extra);
                    return onPlaybackError();
                }
            });

            // Hides the send and cast buttons unless a renderer is already active.
            updateCastButtons();

        } catch (Exception ex) {
            ex.printStackTrace();
            activity.finish();
        }
    }

    /**
     * Registered with the device manager while the view is attached; on a renderer change it
     * refreshes button visibility and loads the new device's icon into the cast button.
     */
    DeviceManagerImpl.RendererListener castListener = new DeviceManagerImpl.RendererListener() {
        @Override
        public void onRendererChanged(Device rendererDevice) {
            updateCastButtons();
            MediaUtils.loadDeviceIcon(MediaPlayerView.this.context, rendererDevice, MediaPlayerView.this.castButton, "gmd-cast");
        }
    };

    /**
     * Assigned only in onPrepared and null before the first prepare, which selectSubtitleTrack
     * checks.
     */
    MediaPlayer mediaPlayer;

    /**
     * Toggles the spinner and the status text together. A null loadingView means the constructor
     * stopped before finding its views, so the activity is finished instead.
     */
    void setLoading(int visibility) {
        try {
            if (loadingView == null && activity != null) {
                activity.finish();
                return;
            }
            loadingView.setVisibility(visibility);
            statusView.setVisibility(visibility);
        } catch (Exception ex) {
            AppLog.logException("MediaPlayer", ex);
        }
    }

    /**
     * Fetches the renderer controller again and plays the item at the given index locally.
     * Out-of-range indexes return without changing currentIndex; with 5 items and currentIndex 4,
     * next asks for 5 and fails the size check.
     */
    public void playIndex(int index) {
        try {
            if (DeviceManagerImpl.peekInstance() == null)
                return;
            PlayToView pq = DeviceManagerImpl.peekInstance().getRendererController();
            if (pq == null || index < 0 || index >= pq.getCurrentContainer().getItems().size())
                return;

            currentIndex = index;
            Item item = (Item) pq.getCurrentContainer().getItems().get(currentIndex);

            String uri = item.getFirstResource().getValue();
            String didl = null;
            try {
                didl = MediaUtils.toDidlXml(item);
            } catch (Exception e) {
                AppLog.logException("MediaPlayer", e);
            }

            // The DIDL XML, or null if serialization failed, goes in the itemId slot, so later
            // sends and queueing take the item-id path. Title, artist, subtitle and headers are
            // null, the transcoded, cast and repeat flags carry over, and needsHls becomes false.
            startPlayback(uri, MediaUtils.getMimeType(item).toString(), didl, null, null, null, transcoded, requiresCast, false, repeat, null, null);

        } catch (Exception ex) {
            AppLog.logException("MediaPlayer", ex);
        }
    }

    /**
     * Posts to the UI thread so callers on any thread can use it. Null clears and hides the text;
     * otherwise underscores become spaces, so NO_MEDIA_PRESENT is shown as NO MEDIA PRESENT.
     */
    void showStatus(final String status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == null) {
                    statusView.setText("");
                    statusView.setVisibility(View.GONE);
                } else {
                    statusView.setText(status.replace('_', ' '));
                    statusView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows the loading state and stores every argument for later send, queue and retry, then
     * points the VideoView at the URI. Preparation continues asynchronously and ends in onPrepared
     * or the error listener. A non-empty subtitle key also logs a played event.
     */
    public void startPlayback(final String mediaUri, final String mediaType, final String itemId, final String title, final String artist,
                              final String subtitle, final boolean transcoded, final boolean cast, final boolean needsHls, final boolean repeat, final String headers, final String subtitleUrl) {

        try {

            if (subtitle != null && subtitle.length() > 0) {
                AppLog.logEvent("played", subtitle, title + ":" + artist);
            }

            setLoading(View.VISIBLE);
            // Resetting this lets the coming onPrepared hide the loading state.
            statusShown = false;

            this.mediaType = mediaType;
            this.itemId = itemId;
            this.title = title;
            this.artist = artist;
            this.subtitleKey = subtitle;
            this.transcoded = transcoded;
            this.requiresCast = cast;
            this.needsHls = needsHls;
            this.repeat = repeat;
            this.subtitleUrl = subtitleUrl;
            this.mediaUri = mediaUri;

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null && !mediaUri.contains("googlevideo.com")) {
                mediaUri.contains("youtube.com");
            }

            // The headers argument is a JSON string; the parsed map goes to the VideoView and is
            // later passed to the renderer by sendToDevice.
            this.headers = MediaUtils.parseJsonMap(headers);
            videoView.setVideoURI(Uri.parse(this.mediaUri), this.headers);

            //setup subtitles
            if (subtitleUrl != null) {

                //fetch the subtitles in the background
                AsyncTask httpTask = new AsyncTask() {

                    protected InputStream fetchSubtitles(Void... voids) {
                        InputStream subtitleStream = null;

                        try {
                            // The VTT format is requested by a query string appended to the URL; a
                            // failed open is logged and yields null, which applySubtitles skips.
                            subtitleStream = new URL(subtitleUrl + "?format=vtt").openStream();
                        } catch (final Exception e) {
                            AppLog.logException("MediaPlayer", e);
                        }
                        return subtitleStream;
                    }

                    protected void applySubtitles(InputStream subtitleStream) {
                        if (subtitleStream != null) {
                            // The source is declared as WebVTT with the English language code,
                            // whatever the actual language of the track.
                            videoView.addSubtitleSource(subtitleStream, MediaFormat.createSubtitleFormat(
                                    "text/vtt", Locale.ENGLISH.getLanguage()));
                            selectSubtitleTrack();
                        }
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return fetchSubtitles((Void[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object param) {
                        applySubtitles((InputStream) param);
                    }
                };

                // execute queues the task on AsyncTask's default serial executor.
                httpTask.execute(new Void[0]);
            }
            // Focus lets key events, including Back, reach the view and its controller.
            videoView.requestFocus();
        } catch (Exception e) {
            AppLog.logException("MediaPlayer", e);
        }
    }

    /**
     * For a direct send or cast-only media, a renderer controller is enough. Queueing otherwise
     * also needs the device manager's search readiness, and an upgrade message is shown when it is
     * missing. An exception counts as ready.
     */
    boolean ensureDeviceReady(boolean queue) {
        try {
            if (!initDevice())
                return false;

            if (!queue || requiresCast) {
                return true;
            }
            if (!deviceManager.isSearchReady()) {
                MediaUtils.showUpgradeMessage(context);
                return false;
            }
            return true;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Caches the device manager singleton once it exists and refreshes playQueue on every call.
     * When either is missing, the activity is finished, so every caller that returns on false
     * leaves the screen closing.
     */
    boolean initDevice() {
        if (deviceManager == null) {
            deviceManager = DeviceManagerImpl.peekInstance();
        }

        if (deviceManager != null) {
            playQueue = deviceManager.getRendererController();
            if (playQueue != null)
                return true;
        }
        activity.finish();
        return false;
    }

    void updateCastButtons() {
        try {
            if (!initDevice())
                return;
            int vis = deviceManager.getActiveRenderer() != null ? View.VISIBLE : View.GONE;
            sendButton.setVisibility(vis);
            castButton.setVisibility(vis);
        } catch (Exception ex) {
            AppLog.logException("MediaPlayer", ex);
        }
    }

    /**
     * For a header map without Accept-Encoding, the header is added and the same URI reloaded,
     * with no status shown. A later failure shows the error status and, if a renderer is active,
     * sends the media there. Returns false only when initDevice fails; showControls also pauses
     * playback and starts the hide timer.
     */
    boolean onPlaybackError() {
        try {
            showControls();
            setLoading(View.GONE);

            // Retry once, asking the server for an uncompressed response
            if (!headers.containsKey("Accept-Encoding")) {
                headers.put("Accept-Encoding", "identity;q=1, *;q=0;");
                videoView.setVideoURI(Uri.parse(mediaUri), headers);
                return true;
            }

            if (!initDevice())
                return false;
            showStatus(context.getString(R.string.error_playing));
            if (deviceManager.getActiveRenderer() != null) {
                sendToDevice();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
        return true;
    }

    /**
     * With an item id, the queue container loads metadata by id; otherwise an item is built from
     * the stored URI, type, title and artist. The toast is shown before either call, so it appears
     * even if adding fails.
     */
    public void addToQueue() {
        if (!ensureDeviceReady(true)) {
            return;
        }

        Toast.makeText(getContext(), "Added to Queue", Toast.LENGTH_SHORT).show();

        QueueContainer container = QueueContainer.getInstance();
        if (itemId != null && itemId.length() != 0) {
            container.loadMetadata(itemId);
        } else {
            container.getOrAddItem(mediaUri, MimeType.valueOf(mediaType), title, artist);
        }

        // When the renderer is not on the queue container, it switches to it and selects the
        // second-to-last item; with 3 items that is index 1.
        if (playQueue.getCurrentContainer() != container) {
            playQueue.setCurrentContainer(container);
            playQueue.selectItem(container.getItems().size() - 2);
        }
    }

    /**
     * Hands the current media to the renderer, starting from the local position in whole seconds,
     * so 83,450 ms becomes 83. The id path sends only URI, type, offset and id; the options path
     * adds metadata, headers, duration in milliseconds and the subtitle URL. Success pauses
     * locally via showControls, and failure finishes the activity.
     */
    public void sendToDevice() {
        if (!ensureDeviceReady(false)) {
            return;
        }

        if (deviceManager != null) {
            log.info("Sending and seeking to " + videoView.getCurrentPosition());

            PlayToView pq = deviceManager.getRendererController();
            // Registers for renderer status unless onAttachedToWindow already did.
            if (!listening) {
                pq.addStatusListener(playbackListener);
            }
            // This is only a warning; sending proceeds either way.
            if (needsHls && !pq.supportsHls()) {
                Toast.makeText(getContext(), R.string.message_needs_hls, Toast.LENGTH_LONG).show();
            }
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

            // A 200 ms vibration gives haptic feedback for the hand-off.
            v.vibrate(200);
            boolean sent = itemId != null && itemId.length() != 0 ? pq.playMedia(getContext(), mediaUri, MimeType.valueOf(mediaType), videoView.getCurrentPosition() / 1000, itemId)
                    : pq.playMediaWithOptions(getContext(), mediaUri, MimeType.valueOf(mediaType), videoView.getCurrentPosition() / 1000,
                    title, artist, subtitleKey, transcoded, headers, videoView.getDuration(), subtitleUrl);
            if (sent) {
                showControls();
            } else {
                activity.finish();
            }
        }
    }

    /**
     * Receives renderer events; status text is displayed only between showControls and the timer's
     * hide.
     */
    PlaybackListener playbackListener = new PlaybackListener() {

        @Override
        public void onStatusEvent(String status, int position) {
            if (statusShown) {
                showStatus(status);
            }
        }

        @Override
        public void onTransportStateChanged(final TransportState state) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    log.info("New State: " + state.toString());
                    // When the renderer reports PLAYING or CUSTOM, the activity finishes and local
                    // playback ends; any other state hides the stop button.
                    if (state == TransportState.PLAYING || state == TransportState.CUSTOM) {
                        stopButton.setVisibility(View.VISIBLE);
                        activity.finish();
                    } else {
                        stopButton.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public boolean onItemFinished(Item item) {
            // Every finished item is acknowledged with true.
            return true;
        }
    };

    /**
     * Pauses local video, shows the controller with no timeout and makes the status visible. It
     * then starts at most one timer that checks every 3 s whether the video has resumed; the first
     * tick that finds it playing hides the status and contact views on the UI thread and cancels
     * itself. Ticks run on the timer thread, not the UI thread.
     */
    public void showControls() {
        loadingView.setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);
        videoView.pause();
        mediaController.show(0);
        statusShown = true;

        // Keeps repeated calls from starting a second timer while one is still polling.
        if (hideTimer != null)
            return;

        hideTimer = new Timer();
        hideTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (!videoView.isPlaying()) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusShown = false;
                            statusView.setVisibility(View.GONE);
                            contactView.setVisibility(View.GONE);
                        }
                    });
                    // Cancelling from inside its own task stops further ticks, and clearing the
                    // field lets the next showControls start a new timer.
                    hideTimer.cancel();

                    hideTimer = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 0, 3000L);
    }

    public VideoView getVideoView() {
        return videoView;
    }

    /**
     * Registers the status and renderer listeners once per attachment; playQueue is null when the
     * constructor stopped early, which skips registration.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!listening && playQueue != null) {
            listening = true;
            playQueue.addStatusListener(playbackListener);
            DeviceManagerImpl.peekInstance().addListener(castListener);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The hide timer would otherwise poll every 3 s for good while the video stays paused.
        Timer timer = hideTimer;
        hideTimer = null;
        if (timer != null)
            timer.cancel();
        if (playQueue != null) {
            listening = false;
            playQueue.removeStatusListener(playbackListener);
            // The singleton is checked for null here because it may be gone by the time the view
            // detaches.
            if (DeviceManagerImpl.peekInstance() != null)
                DeviceManagerImpl.peekInstance().removeListener(castListener);
        }
    }

    /**
     * Keeps the player for track selection. When statusShown is true, setLoading is skipped
     * because it would also hide the status text that showControls made visible.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        if (!statusShown) {
            setLoading(View.GONE);
        }
        selectSubtitleTrack();
    }

    /**
     * Does nothing when the constructor returned before the toolbar was found.
     */
    public void setOrientation(int orientation) {
        if (toolbar == null) {
            return;
        }
        // In landscape the toolbar stands vertically at the right edge. Any other value
        // lays it out horizontally at the top.
        toolbar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, orientation == Configuration.ORIENTATION_LANDSCAPE ? Gravity.CENTER_VERTICAL | Gravity.RIGHT :
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        toolbar.setOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }
}
