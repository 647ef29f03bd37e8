/*
 * Implements the AVTransport side of a UPnP media renderer whose playback is done by an external
 * player reached over a TCP socket. Each instance takes its own port from a static counter, and
 * restartServer starts a SocketListener thread that accepts the player and feeds its "name:value"
 * status lines to handleStatusLine under serviceLock. Control actions and status lines update the
 * shared fields (URI, metadata, position, duration, transport state), and setTransportState and
 * setAVTransportURI push changes as LastChange events through the throttled fireLastChange.
 * sendCommand writes "command:params" lines back to the player, and it only sends once a player
 * has connected after restartServer. Subclasses override hooks such as canSeek, isRecovering,
 * slowDown and speedUp.
 */
package com.telleto.vivid.devices;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.telleto.vivid.VividApp;
import com.telleto.vivid.MediaUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;

public abstract class UpnpRenderer extends AbstractAVTransportService {

	/**
	 * Shared by all instances: the first renderer gets port 9000, the second 9001, and so on.
	 */
	static int nextPort = 9000;

	static final Logger logger = Logger.getLogger(UpnpRenderer.class.getName());

	// Stores the PrevURI with the TransportState holds TrackURI before NEXTAVTransport URI was set.
	protected String previousUri;
	protected String previousMetadata;
	
	// Stores the NextURI if it was set using SetNextAVTransport URI.
	protected String nextUri;
	protected String nextMetadata;

	/**
	 * Reported as text by getTransportInfo, for example 1.0 gives "1.0"; nothing here assigns it.
	 */
	protected double playbackSpeed;
	
	protected double duration;
	
	/**
	 * Set when the current item is an ImageItem; while set, resume leaves the transport state
	 * alone.
	 */
	protected boolean isStream = false;

	protected VividApp app;
	protected Context context;

	protected MediaInfo mediaInfo;
	protected String currentUri = "";
	/**
	 * An empty DIDL-Lite document reported as metadata before any URI is set.
	 */
	protected String currentMetadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:sec=\"http://www.sec.co.kr/\"></DIDL-Lite>";
	protected double position = 0;
	protected TransportState transportState = TransportState.NO_MEDIA_PRESENT;
	protected TransportAction[] transportActions = new TransportAction[0];
	protected TimerTask positionTask;

	/**
	 * A single timer per instance runs both the position task and the delayed LastChange fires.
	 */
	protected Timer timer = new Timer();

	protected String listenAddress;
	
	protected int volume = 0;

	protected Item currentItem;
	
	/**
	 * Set by setAVTransportURI, which already moves to TRANSITIONING; the next resume only clears
	 * it instead of starting the transition again.
	 */
	protected boolean transitioning;

	public UpnpRenderer(Context context) {
		this(context, false);
	}
	
	public UpnpRenderer(Context context, boolean needsListener) {
		logger.setLevel(Level.SEVERE);
		app = (VividApp)context.getApplicationContext();
		this.context = context;
		
		// Field initializers run before this body, so port already holds this instance's number
		// here.
		if (needsListener)
			listenAddress = MediaUtils.getLocalIpAddress((WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getHostAddress() + ":" + port;
	}

	public void setDuration(double duration) {
		this.duration = duration;
		UnsignedIntegerFourBytes instanceId = getDefaultInstanceID();
		// The cast applies before the multiplication, so a duration of 12.7 seconds is formatted
		// as 12000 ms.
		String formatedDuration = MediaUtils.formatDuration(Long.valueOf((long)duration * 1000));
		try {
			// getMediaInfo returns the cached field; its URI, metadata, track count and medium are
			// kept while the duration is replaced.
			MediaInfo mediaInfo = getMediaInfo(instanceId);
			// Before any media info was set, it is made from the current URI and metadata.
			if (mediaInfo == null)
				mediaInfo = new MediaInfo(currentUri, currentMetadata, new UnsignedIntegerFourBytes(currentUri == null ? 0 : 1), formatedDuration, StorageMedium.NETWORK);
			this.mediaInfo = new MediaInfo(mediaInfo.getCurrentURI(), mediaInfo.getCurrentURIMetaData(), mediaInfo.getNumberOfTracks(), formatedDuration, mediaInfo.getPlayMedium());
		}
		catch (AVTransportException ex) {
			ex.printStackTrace();
		}
	}
	
	protected void sendCommand(String command, String params) {
		// Null until SocketListener has accepted a player, so commands sent earlier are dropped.
		if (clientSocket == null) {
			return;
		}

		logger.info("Sending command " + command);
		try {
			OutputStream os = clientSocket.getOutputStream();
			PrintStream ps = new PrintStream(os);

			ps.println(command + ":" + params);
		}
		catch (IOException ex) {
			ex.printStackTrace();

			logger.severe(ex.toString());
		}
	}
	
	protected void setTransportState(TransportState state) {
		// TransportState constants are shared enum values, so text left on a non-CUSTOM state is
		// cleared, while CUSTOM keeps the text handleStatusLine set just before.
		if (state != TransportState.CUSTOM)
			state.setValue(null);
		
		if (transportState == state)
			return;

		transportState = state;
		
		// For example, PLAYING with canSeek true offers Pause, Stop and Seek; PAUSED_PLAYBACK
		// offers Play and Stop; every other state offers none.
		transportActions = 
				state == TransportState.PLAYING ? (canSeek() ? new TransportAction[] { TransportAction.Pause, TransportAction.Stop, TransportAction.Seek } : new TransportAction[] { TransportAction.Pause, TransportAction.Stop })
        		: state == TransportState.PAUSED_PLAYBACK ? new TransportAction[] { TransportAction.Play, TransportAction.Stop }
        		: new TransportAction[] { };

		// Cancelling and nulling the task lets the next resume schedule a fresh one.
		if (state == TransportState.STOPPED) {
			if (positionTask != null) {
				positionTask.cancel();
				positionTask = null;
			}
		}
        
		getLastChange().setEventedValue(getDefaultInstanceID(), 
				new EventedValue[] 
						{ new AVTransportVariable.TransportState(state), new AVTransportVariable.CurrentTransportActions(transportActions) });
		fireLastChange();
	}

	/** When LastChange last fired, and whether a later fire is already set. */
	long lastFired;
	boolean firePending;

	// jUPnP drops a LastChange fired within 200 ms of the previous one, and its values with it: one
	// that comes sooner fires once that time has passed, with all that changed meanwhile.
	protected void fireLastChange() {
		// Worked example: lastFired 1000 and now 1100 give wait 150, so a fire is scheduled 150 ms
		// later; a call at 1120 finds firePending set and returns, and its values go out with that
		// fire. Because lastFired starts at 0, the first call fires at once.
		long wait = lastFired + 250 - System.currentTimeMillis();
		if (wait <= 0) {
			getLastChange().fire(getPropertyChangeSupport());
			lastFired = System.currentTimeMillis();
		}
		else if (!firePending) {
			firePending = true;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer thread takes the same lock as actions and the socket listener
					// before it touches LastChange.
					serviceLock.lock();
					try { firePending = false; fireLastChange(); } finally { serviceLock.unlock(); }
				}
			}, wait);
		}
	}

	/**
	 * Case-sensitive substring checks anywhere in the URI, so ".../a.m3u8?x" and "/hls/" both
	 * match.
	 */
	protected boolean isHls(String uri) {
		if (uri.contains("hls")) {
			return true;
		}
		else if (uri.contains("m3u8")) {
			return true;
		}
		return false;
	}
    
	public boolean canHandle(String uri) {
		// The Renderer should check with this in order to know whether the given URI is playable or not
		return true;
	}

	ServerSocket serverSocket;

	/** The lock of the service manager that runs this service's actions (ServiceInstanceFactory sets it). */
	java.util.concurrent.locks.Lock serviceLock = new java.util.concurrent.locks.ReentrantLock();

	// Accepts the player's connection and reads its status lines until it disconnects.
	private class SocketListener extends Thread {
		public void run()
        {
			try {
				// If the port is in use, the failure is logged and no listener runs.
				// Its own socket is kept, so once restartServer closes it this listener ends and
				// leaves the new one to accept alone.
				ServerSocket server = serverSocket = new ServerSocket(port);
				
				// After an accept or read failure the loop accepts again; once restartServer
				// closes this socket, the loop ends.
				while (!server.isClosed())  {
					try {
						clientSocket = server.accept();
		
						BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
						
						String line;
						while ((line = reader.readLine()) != null) {
							// Under the service's lock, as its actions change the state: firing
							// LastChange outside it deadlocks with an action that is firing too.
							serviceLock.lock();
							try { handleStatusLine(line); } finally { serviceLock.unlock(); }
						}
						// When the connected player disconnects, this listener ends and accepts no
						// one else until restartServer starts a new one.
						return;
					}
					catch (Exception ex) {
						logger.warning(ex.getMessage());
					}
				}
			}
			catch (IOException ex) {
				logger.severe("Starting Socket Failed");
			}
        }
    }
    
    /**
     * Written by the listener thread and read by sendCommand and restartServer.
     */
    Socket clientSocket;
    
    // Handles a "name:value" status line sent by the player.
    void handleStatusLine(String line) {
    	if (line == null)
    		return;
    	
		String[] p = line.split(":");
		if (p.length < 2) 
			return;
		
		String name = p[0].toLowerCase();
		String value = p[1].toLowerCase();

		if (name.equals("playstate")) {
			TransportState transportState;
			if (value.equals("loading"))
				transportState = TransportState.TRANSITIONING;
			else if (value.equals("playing"))
				transportState = TransportState.PLAYING;
			else if (value.equals("paused"))
				transportState = TransportState.PAUSED_PLAYBACK;
			else if (value.equals("stopped")) {
				// A stopped report does not replace an error state, so the error stays visible.
				if (this.transportState == TransportState.CUSTOM) {
					return;
				}
				transportState = TransportState.STOPPED;
			}
			else if (value.equals("error")) {
				// A playstate of error is ignored; errors are reported through the separate
				// "error" name.
				return;
			}
			else
				return;

			setTransportState(transportState);
		}
		else if (name.equals("position")) {
			// A non-numeric value throws NumberFormatException, which SocketListener's catch logs
			// before it goes back to accepting.
			this.position = Double.parseDouble(value.trim());
		}
		else if (name.equals("duration")) {
			setDuration(Double.parseDouble(value));
		}
		else if (name.equals("error")) {
			// A subclass that reports recovery turns the error into PLAYING instead of a CUSTOM
			// state carrying the error text.
			if (isRecovering()) {
				setTransportState(TransportState.PLAYING);
			}
			else {
				TransportState.CUSTOM.setValue(value);
				setTransportState(TransportState.CUSTOM);
			}
		}
	}
	
	public boolean hasNext() {
		return false;
	}

	public boolean hasPrevious() {
		return false;
	}

	@Override
	public void next(UnsignedIntegerFourBytes instanceId) {
			// Remember the current track as the previous one before switching to the next.
		previousUri = currentUri;
		previousMetadata = currentMetadata;
			
		// The previous fields are saved first because setAVTransportURI overwrites currentUri and
		// currentMetadata.
		setAVTransportURI(instanceId, nextUri, nextMetadata);
		// clearing the Next URI.
		nextMetadata = null; nextUri = null;
	}

	@Override
	public void pause(UnsignedIntegerFourBytes instanceId) {
		setTransportState(TransportState.PAUSED_PLAYBACK);
	}

	public void slowDown() {
	}

	public void speedUp() {
	}

	public void resume() {
		// The first play after setAVTransportURI lands in the else branch and only clears
		// transitioning, because that call already entered TRANSITIONING.
		if (!isStream && !transitioning) {
			setTransportState(TransportState.TRANSITIONING);
			if (positionTask == null) {
				positionTask = new TimerTask() {
					@Override
					public void run() {
						try {
							getMediaInfo(AbstractAVTransportService.getDefaultInstanceID());
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
				};
				// The task runs every 5000 ms, first after 5000 ms, and only reads getMediaInfo,
				// which returns the cached field.
				timer.scheduleAtFixedRate(positionTask, 5000, 5000);
			}
		}
		else {
			transitioning = false;
		}
	}

	@Override
	public void play(UnsignedIntegerFourBytes instanceId, String speed) {
		// Speed "1" or null resumes; a speed starting with '-' goes to slowDown and any other
		// value to speedUp.
		if (speed == null || TextUtils.equals(speed, "1"))
			resume();
		else {
			if (speed.charAt(0) == '-')
				slowDown();
			else
				speedUp();

		}
	}

	@Override
	public void previous(UnsignedIntegerFourBytes instanceId) {
		// Mirrors next: the current track becomes the next one so that next can return to it.
		nextUri = currentUri;
		nextMetadata = currentMetadata;
		
			// Switch to the stored previous URI
		setAVTransportURI(instanceId, previousUri, previousMetadata);
			// clearing the prev URI
		previousMetadata = null; previousUri = null;
	}

	@Override
	public void record(UnsignedIntegerFourBytes instanceId) {
	}

	@Override
	public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) {
	}

	@Override
	public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData) {
		logger.info("setAVTransportURI: " + currentURI);
		position = 0;
		currentItem = null;
		this.currentUri = currentURI;
		this.currentMetadata = currentURIMetaData;

		transitioning = true;
		
		// volume is set from app.getDurationLimit while the device manager's search is not ready,
		// and to 0 once it is.
		if (!DeviceManagerImpl.peekInstance().isSearchReady()) {
			volume = app.getDurationLimit();
		}
		else {
			volume = 0;
		}

		setTransportState(TransportState.TRANSITIONING);
		
		isStream = false;
		try {
			if (currentURIMetaData != null && currentURIMetaData.length() > 0) {
				DIDLContent didl = new MediaUtils.DidlParser().parse(currentURIMetaData);
				// Only the first DIDL item is used, and an ImageItem marks the content as
				// isStream.
				currentItem = didl.getItems().get(0);
				isStream = currentItem instanceof ImageItem;
			}
			
			EventedValue[] list = new EventedValue[] {
				new AVTransportVariable.AVTransportURI(new URI(currentURI)),
				new AVTransportVariable.CurrentTrackURI(new URI(currentURI)),
				new AVTransportVariable.CurrentTrackMetaData(currentURIMetaData),
				new AVTransportVariable.AVTransportURIMetaData(currentURIMetaData),
			};
			
			getLastChange().setEventedValue(getDefaultInstanceID(), list);
			fireLastChange();
		
			// Runs after the events have fired; empty metadata gives no duration.
			String duration = currentItem == null ? null : currentItem.getFirstResource().getDuration();
			// With no item or no resource duration, the duration becomes zero and the text
			// "00:00:00" is stored in mediaInfo.
			if (StringUtils.isEmpty(duration))
				duration = "00:00:00";
			this.duration = MediaUtils.parseTimeString(duration);
			this.mediaInfo = new MediaInfo(this.currentUri, this.currentMetadata, new UnsignedIntegerFourBytes(currentURI == null ? 0 : 1), 
					duration,
					StorageMedium.NETWORK);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData) {
		// Only stored here; next switches to it and clears it.
		this.nextUri = nextURI;
		this.nextMetadata = nextURIMetaData;
	}

	@Override
	public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) {
	}

	@Override
	public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) {
	}

	@Override
	public void stop(UnsignedIntegerFourBytes instanceId) {
		isStream = false;
		setTransportState(TransportState.STOPPED);
	}

	@Override
	protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
		return transportActions;
	}

	@Override
	public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceID) {
		return new DeviceCapabilities(
			new StorageMedium[] { 
				StorageMedium.NETWORK 
			});
	}

	@Override
	public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceID) throws AVTransportException {
		return mediaInfo;
	}

	@Override
	public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceID) throws AVTransportException {
		MediaInfo mediaInfo = getMediaInfo(instanceID);

		long track = 0;
		// Truncated to whole seconds, so 185.6 becomes 185 before formatting.
		long trackDuration = (long)duration; 
		String trackMetaData = currentMetadata;
		String trackURI = currentUri;
		String relTime = ModelUtil.toTimeString((long)position);
		String absTime = relTime;
		int relCount = Integer.MAX_VALUE;
		int absCount = (int)position;
		return new PositionInfo(
				track,
				mediaInfo != null && duration == 0 && mediaInfo.getMediaDuration() != null ? mediaInfo.getMediaDuration() : ModelUtil.toTimeString(trackDuration),
				trackMetaData,
				trackURI,
				relTime,
				absTime,
				relCount,
				absCount);
	}

	@Override
	public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceID) {
		return new TransportInfo(transportState, TransportStatus.OK, Double.toString(playbackSpeed));
	}

	@Override
	public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceID) {
		return new TransportSettings();
	}

	public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
		// One instance, ID 0, is exposed.
		return new UnsignedIntegerFourBytes[] { new UnsignedIntegerFourBytes(0) };
	}
	public boolean canSeek() { return true; }
	public boolean isLive() { return false; }
	public boolean isRecovering() { return false; }
	public boolean deactivate() { return true; }

	/**
	 * An instance field initializer, so the counter advances once for each renderer built.
	 */
	int port = nextPort++;
	
	/**
	 * The old client and server sockets are closed before the new listener binds, so the same port
	 * is free again; close errors are ignored.
	 */
	protected void restartServer() {
		if (clientSocket != null && !clientSocket.isClosed()) {
			try {
				clientSocket.close();
			}
			catch (Exception ex) {
				
			}
		}

		if (serverSocket != null && !serverSocket.isClosed()) {
			try {
				serverSocket.close();
			}
			catch (Exception ex) {
				
			}
		}

		logger.info("Starting Socket Server:" + listenAddress);
		new SocketListener().start();

	}
}
