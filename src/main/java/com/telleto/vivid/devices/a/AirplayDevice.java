/*
 * Drives an AirPlay receiver as a UPnP media renderer: transport calls such as set URI, pause,
 * seek, rate change and stop become AirplayAction objects sent over HTTP on a background task.
 * sendAction builds each request through sendRequest and buildUrl and returns the response text,
 * which getMediaInfo passes to parsePlist to update position, rate, duration and transport state.
 * The stopped flag, set by stop and cleared by resume, keeps getMediaInfo from re-sending media
 * after an explicit stop. activate opens a reverse event connection unless the receiver advertises
 * a password.
 */
package com.telleto.vivid.devices.a;

import android.content.Context;
import android.os.AsyncTask;

import com.telleto.vivid.DirectStream;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.devices.ReverseConnectionHost;
import com.telleto.vivid.devices.UpnpRenderer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.StorageMedium;
import javax.jmdns.ServiceInfo;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AirplayDevice extends UpnpRenderer implements DirectStream, ReverseConnectionHost {
	static final Logger LOG = Logger.getLogger(AirplayDevice.class.getName());
	/**
	 * True from stop until the next resume; while set, an empty status reply is not treated as
	 * lost playback.
	 */
	boolean stopped;
	HttpURLConnection reverseConnection;
  /**
   * True only between suspend and the next stop or deactivateReverse; isSuspended reports it.
   */
  private boolean reverseActive;
	/**
	 * Sent as X-Apple-Session-ID on the reverse connection, fixed for the life of this device
	 * object.
	 */
	UUID sessionId = UUID.randomUUID();
	ServiceInfo serviceInfo;
	InetAddress address;
	int port;

	public AirplayDevice(Context context, InetAddress address, int port, ServiceInfo serviceInfo) {
		super(context);

		// A JVM-wide system property, so it affects every HttpURLConnection in the process, not
		// only this device.
		System.setProperty("http.keepAlive", "true");
		LOG.setLevel(Level.SEVERE);
		this.serviceInfo = serviceInfo;
		this.address = address;
		this.port = port;
	}
	
	/**
	 * Returns the connected connection for the caller to read, or null when the receiver answers
	 * 401; on any other exception the possibly unconnected connection, or null if it was never
	 * opened, is still returned.
	 */
	protected HttpURLConnection sendRequest(String method, String action, String parameters, InputStream inputStream, int contentLength, Map<String, String> headers, boolean authenticate) {
		HttpURLConnection connection = null;
		try {
			URL url = buildUrl(action, parameters);
			LOG.info(url.toString());
			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			// Output is enabled for every method except GET, so POST and PUT bodies can be
			// written.
			if (!method.equals("GET")) connection.setDoOutput(true);
			connection.setRequestMethod(method);

			connection.setRequestProperty("Connection", "keep-alive");
			connection.setRequestProperty("User-Agent", "iTunes/10.6 (Macintosh; Intel Mac OS X 10.7.3) AppleWebKit/535.18.5");
			connection.setRequestProperty("Content-Type", "text/parameters");

			// Caller headers are applied after the defaults, so a caller-supplied Content-Type
			// replaces text/parameters.
			if(headers.size() > 0) {
				Object[] keys = headers.keySet().toArray();
				for(int i = 0; i < keys.length; i++) 
					connection.setRequestProperty((String) keys[i], headers.get(keys[i]));
			}
			
			int responseCode;
			if (inputStream != null) {
				// A contentLength of -1 (no text body) leaves the header unset; the photo action
				// supplies its own through the headers map.
				if(contentLength > 0) 
					connection.setRequestProperty("Content-Length",
						"" + contentLength);

				connection.connect();
				OutputStream output = connection.getOutputStream();
				byte[] buffer = new byte[1024];
				int c;
				// Copies the body in 1 KB chunks until read reports no more bytes, then closes the
				// source stream.
				while ((c = inputStream.read(buffer)) > 0)
					output.write(buffer, 0, c);
				output.flush();

				inputStream.close();
			} else
				connection.connect();
			// Reading the response code is what forces the request to be sent and the status line
			// read.
			responseCode = connection.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) return null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return connection;
	}

	public void executeActionAsync(final AirplayAction action) {
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {
				// The response text is discarded; callers that need it use sendAction directly.
				sendAction(action);
				return null;
			}
		}.execute();
	}

	@Override
	public boolean activate() {
		final String pin = serviceInfo.getPropertyString("pw");
		// A pw property other than "0" means the receiver needs a password, so only a message is
		// shown and no reverse connection is made; true is returned either way.
		if (pin != null && !pin.equalsIgnoreCase("0")) {
			Context context = DeviceManagerImpl.peekInstance().getContext();
			MediaUtils.showMessage(context, null, context.getString(R.string.message_airplay_password));
			return true;
		}
		startReverseConnection();
		return true;
	}

	public String sendAction(final AirplayAction action) {
		LOG.info("AirPlay Action: " + action.getClass().getName());

		String body = action.getBody();
		int contentLength = -1;
		try {
			InputStream in = action.getInputStream();
			// Without a stream of its own, the action's text body is sent instead
			if (in == null && body != null) {
				// A newline is appended, so a body of n bytes is sent with Content-Length n + 1.
				byte[] b = (body + "\n").getBytes();
				contentLength = b.length;
				in = new ByteArrayInputStream(b);
			}
			HttpURLConnection response = sendRequest(action.getMethod(), action.getAction(), action.getParameters(), in, contentLength, action.getHeaders(), true);
				String length = response.getHeaderField("Content-Length");
				// The reply is read only when Content-Length is positive; otherwise null is
				// returned. A non-numeric header throws and also ends in null.
				if(length != null && Integer.parseInt(length) > 0) {
					InputStream stream = response.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(stream));
					StringBuffer result = new StringBuffer();
					String temp;
					while ((temp = reader.readLine()) != null) {
						result.append(temp);
						// Lines are rejoined with CRLF, so the returned text always ends with a
						// line break.
						result.append("\r\n");
					}
					reader.close();
					stream.close();
					return result.toString();
				}
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	protected URL buildUrl(String action, String parameters) {
		try {
			return new URL("http", address.toString().substring(1), port,
					"/" + action + parameters);
		} catch (MalformedURLException ex) {
			return null;
		}
	}


	public boolean isDirectStream() {
		return true;
	}

	@Override
	public boolean canHandle(String uri) {
		return isHls(uri) || MediaUtils.isSupportedFormat(uri);
	}

	// Flattens a plist response into key/value pairs; arrays are skipped
	HashMap<String, Object> parsePlist(String plist) {
		LOG.fine(plist);
		HashMap<String, Object> dict = new HashMap<String, Object>();

		// Null or empty input yields an empty map, which getMediaInfo treats as no playback on the
		// receiver.
		if (plist == null || plist.length() == 0)
			return dict;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(plist));
			String key = null;
			int eventType;
			Object value = null;
			String type;

			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				type = xpp.getName();
				if (eventType == XmlPullParser.START_TAG) {
					// A key is held until the next non-key start tag; any other tag, including
					// dict or plist, then clears it, so nested dict entries are flattened into the
					// same map and a repeated key keeps the last value.
					if ("key".equals(type))
						key = xpp.nextText();
					else {
						if ("true".equals(type))
							value = true;
						else if ("false".equals(type))
							value = false;
						else if ("integer".equals(type))
							value = Integer.parseInt(xpp.nextText());
						else if ("real".equals(type))
							value = Double.parseDouble(xpp.nextText());
						else if ("string".equals(type))
							value = xpp.nextText();
						else if ("array".equals(type)) {
							// Array contents are skipped whole, so their inner keys and values
							// never reach the map.
							MediaUtils.skipElement(xpp);
							value = null;
						} else
							value = null;
						if (value != null)
							dict.put(key, value);
						key = null;
					}
				}
				eventType = xpp.next();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dict;
	}

	@Override
	public boolean supportsPlaybackControl() {
		return true;
	}

	@Override
	public void slowDown() {
		executeActionAsync(new AirplayRateAction(-2));
		setTransportState(TransportState.PAUSED_PLAYBACK);
	}

	@Override
	public void speedUp() {
		executeActionAsync(new AirplayRateAction(2));
		setTransportState(TransportState.PAUSED_PLAYBACK);
	}

	@Override
	public void resume() {
		stopped = false;
		if(!transitioning)
			executeActionAsync(new AirplayRateAction(1));
		super.resume();
	}

	@Override
	public MediaInfo getMediaInfo(final UnsignedIntegerFourBytes instance) {
		// Streams are not queried; the cached info from the last poll or URI set is returned.
		if(isStream) return mediaInfo;
		final String response = sendAction(new AirplayPlaybackInfoAction());
		try {
			HashMap<String, Object> map = parsePlist(response);
			if (map.size() == 0) {
				// An empty reply while playing and not stopped, with more than 2 s left, re-sends
				// the media at the played fraction; for position 30 and duration 120 the fraction
				// is 0.25.
				if(transportState == TransportState.PLAYING && !stopped &&(duration - position) > 2) {
					double pos = position / duration;
					LOG.warning("restoring at pos: " + pos);
					executeActionAsync(new AirplayMediaAction(currentUri, pos, false));
				} else
					setTransportState(TransportState.NO_MEDIA_PRESENT);
				return new MediaInfo();
			}
			if (map.containsKey("position")) {
				position = (Double) map.get("position");
				LOG.info("pos: " + position);
			}
			TransportState state;
			if (map.containsKey("rate")) {
				playbackSpeed = (Double) map.get("rate");
				LOG.info("rate: " + playbackSpeed);
				if (playbackSpeed == 0) {
					// Rate 0 within the last second counts as finished: at duration 120, position
					// 119.5 gives STOPPED and position 60 gives PAUSED_PLAYBACK.
					if (position > 0 && duration > position && (duration - position) < 1)
						state = TransportState.STOPPED;
					else
						state = TransportState.PAUSED_PLAYBACK;
				} else
					state = TransportState.PLAYING;
				setTransportState(state);
			} else if(transportState != TransportState.TRANSITIONING && map.containsKey("readyToPlay")) {
				LOG.info("readyToPlay: " + map.get("readyToPlay"));
				// This applies only when no rate was reported. A true readyToPlay maps to
				// PLAYING and a false one to TRANSITIONING.
				state = ((Boolean)map.get("readyToPlay")).booleanValue() ? TransportState.PLAYING : TransportState.TRANSITIONING;
				setTransportState(state);
			}
			if (map.containsKey("duration")) {
				duration = (Double) map.get("duration");
				LOG.info("duration: " + duration);
				// Media info is rebuilt only when a duration arrives, with one track when a URI is
				// set and zero otherwise.
				mediaInfo = new MediaInfo(currentUri, currentMetadata, new UnsignedIntegerFourBytes(currentUri == null ? 0L : 1L), ModelUtil.toTimeString((long)duration),
						StorageMedium.NETWORK);
			}
		} catch (Exception ex) {
			// Any parse or cast failure in the reply forces the STOPPED state.
			ex.printStackTrace();
			setTransportState(TransportState.STOPPED);
		}
		if(mediaInfo == null) mediaInfo = new MediaInfo();
		return mediaInfo;
	}

	
		void startReverseConnection() {
			// Returns early once a reverse connection object has been assigned, so later
			// activations reuse it.
			if(reverseConnection != null) return;

			new AsyncTask () {
				
				@Override
				protected Object doInBackground(Object... params) {
					try {
						reverseConnection = (HttpURLConnection) buildUrl("reverse", "").openConnection();
						reverseConnection.setRequestMethod("POST");
						reverseConnection.setRequestProperty("Connection", "keep-alive");
						reverseConnection.setRequestProperty("Upgrade", "PTTH/1.0");
						// setRequestProperty replaces the earlier keep-alive value, so Connection:
						// Upgrade is what is sent with the PTTH/1.0 upgrade.
						reverseConnection.setRequestProperty("Connection", "Upgrade");
						reverseConnection.setRequestProperty("X-Apple-Purpose", "event");
						reverseConnection.setRequestProperty("Content-Length", "0");
						reverseConnection.setRequestProperty("User-Agent", "MediaControl/1.0");
						reverseConnection.setRequestProperty("X-Apple-Session-ID", sessionId.toString());
						reverseConnection.connect();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				
				protected void onReverseResult(Void result) {
				
				}
				
				@Override
				protected void onPostExecute(Object result) {
					onReverseResult((Void) result);
				}
			}.execute();
	}
	
	@Override
	public void pause(UnsignedIntegerFourBytes instance) {
		executeActionAsync(new AirplayRateAction(0));
		super.pause(instance);
	}

	@Override
	public void seek(UnsignedIntegerFourBytes instance, String unit, String seek) {
		// For streams only the local seek state in the superclass changes; nothing is sent to the
		// receiver.
		if(!isStream)
		executeActionAsync(new AirplaySeekAction(ModelUtil.fromTimeString(seek)));
		super.seek(instance, unit, seek);
	}
	
	@Override
	public void setAVTransportURI(UnsignedIntegerFourBytes instance, String uri, String meta) {
		try {
			super.setAVTransportURI(instance, uri, meta);
			// isStream is passed as the photo flag, so a stream URI is sent as a PUT to photo with
			// the image bytes as body, and any other URI as a POST to play starting at 0.
			executeActionAsync(new AirplayMediaAction(uri, 0, isStream));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	@Override
	public void stop(UnsignedIntegerFourBytes instance) {
    reverseActive = false;
		stopped = true;
		// stopped is set before the stop request is queued, so a poll racing with it will not
		// restore playback.
		executeActionAsync(new AirplayStopAction());
		super.stop(instance);
	}
	

	@Override
	public void suspend() {
    reverseActive = true;
	}
	
	public void deactivateReverse() {
    reverseActive = false;
	}

	@Override
	public boolean isSuspended() {
    return reverseActive;
  }
}
