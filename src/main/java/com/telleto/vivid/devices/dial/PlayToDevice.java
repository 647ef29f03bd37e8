/*
 * Drives a receiver app on a DIAL device by sending HTTP POSTs to a PlayTo path under the device's
 * application URL. The app's presence is checked in a background task on construction, and again
 * from activate until found; when activate finds it missing, a dialog offers to load the receiver
 * page. Playback commands become bodies such as "action=Pause", while setAVTransportURI posts one
 * query string describing the item, its type and the socket address, and most commands also call
 * the matching superclass method.
 */
package com.telleto.vivid.devices.dial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.devices.ReverseConnectionHost;
import com.telleto.vivid.devices.UpnpRenderer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.item.AudioItem;
import org.apache.commons.lang3.StringUtils;

public class PlayToDevice extends UpnpRenderer implements ReverseConnectionHost {

	static final Logger LOGGER = Logger.getLogger(PlayToDevice.class.getName());

	/**
	 * Set once any GET of the PlayTo URL returns a readable response; after that activate starts
	 * no more checks.
	 */
	boolean appFound = false;
	String playToPath = "PlayTo";
	/**
	 * Always ends with "/" after the constructor, so buildUrl can append the path directly.
	 */
	String baseUrl;
	Context context2;

	/**
	 * Keeps checks from overlapping; set before the background task starts and cleared in
	 * onPostExecute.
	 */
	boolean checkingInProgress;

	public PlayToDevice(String applicationUrl, Context context) {
		super(context, true);
		baseUrl = applicationUrl;
		if (!baseUrl.endsWith("/")) {
			baseUrl = baseUrl + "/";
		}
		context2 = context;
		LOGGER.setLevel(Level.SEVERE);
		// check dial app status
		try {
			// This check waits until the app object is ready and shows no dialog if the receiver
			// is missing.
			app.runWhenReady(new Runnable() {

				@Override
				public void run() {
					checkAppInstalled(false);
				}
			});
		} catch (Exception e) {
			LOGGER.severe(e.getMessage());
		}
	}

	/**
	 * Posts params as a UTF-8 text/plain body to the PlayTo URL extended by action, reads and
	 * discards any response text, and returns the connection after reading its response code;
	 * returns null if anything before that throws, including a null URL from buildUrl.
	 */
	protected HttpURLConnection sendRequest(String methodType, String action, String params) {
		try {
			URL url = buildUrl(action, null);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);

			conn.setDoOutput(true);
			conn.setRequestMethod(methodType);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "text/plain");

			// write parameters
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(params);
			writer.flush();
			writer.close();
			os.close();

			// Starts the query
			conn.connect();
			// A failed read, such as on an error status, is only logged, so the response code is
			// still read and the connection returned.
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\r\n");
				}
				reader.close();
				sb.toString();
			} catch (Exception ex) {
				LOGGER.info("Failed inside " + ex.getCause());
			}
			int response = conn.getResponseCode();
			LOGGER.info("Dial conn.getResponseCode() " + response);
			return conn;
		} catch (Exception e) {
			LOGGER.severe("Failed" + e.getMessage());
		}
		return null;
	}

	void checkAppInstalled(final boolean showDialogIfNotInstalled) {
		if (checkingInProgress) {
			return;
		}
		LOGGER.info("Checking for Dial Channel");
		checkingInProgress = true;
		try {
			new AsyncTask<Void, Void, Void>() {

				protected Void doInBackground(Void... params) {
					try {
						new ArrayList<>();
						// A plain GET of the bare PlayTo URL; an error status makes getInputStream
						// throw, which leaves appFound false.
						HttpURLConnection conn = (HttpURLConnection) buildUrl(null, null).openConnection();
						// Any readable response counts as installed. Once appFound is true, it is
						// never reset. The response is closed unread.
						if (conn.getInputStream() != null) {
							conn.getInputStream().close();
							appFound = true;
							return null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				// Runs on the UI thread after the check; clearing checkingInProgress here allows
				// the next check. The dialog appears only when the app is missing and the caller
				// asked for it.
				protected void onPostExecute(Void v) {
					try {
						checkingInProgress = false;
						LOGGER.info("App Status: " + (appFound ? "Found" : "Not Found"));
						if (!appFound) {

							if (!showDialogIfNotInstalled) {
								return;
							}

							// UI Thread
							AlertDialog alert = MediaUtils.createAlertDialog(context2, null,
									context2.getString(R.string.message_firetv_app));
							alert.setButton(AlertDialog.BUTTON_POSITIVE,
									context2.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								// Pressing OK assumes the context is a MainActivity and loads the
								// receiver page there.
								public void onClick(DialogInterface dialog, int which) {
									((MainActivity) context2).loadUrl(app.getFireTvReceiverUrl());
									dialog.cancel();

								}
							});
							alert.show();
						}
					} catch (Exception e) {
						LOGGER.info(e.getMessage());
					}
				}
			}.execute();
		} catch (Exception e) {
			LOGGER.info(e.getMessage());
		}
	}

	@Override
	public boolean activate() {
		// Returns true at once; the check runs in the background and reports only through its
		// dialog.
		if (!appFound) {
			checkAppInstalled(true);
		}
		return true;
	}

	public URL buildUrl(String action, String query) {
		URL url = null;
		try {
			String sUrl = baseUrl + playToPath;
			if (action != null) {
				sUrl += "/" + action;
			}
			if (query != null) {
				sUrl += "?" + query;
			}
			url = new URL(sUrl);
			LOGGER.info("getUrl returns: " + url);
		} catch (MalformedURLException e) {
			LOGGER.severe("MalformedURL" + e.getMessage());
		}
		return url;
	}

	@Override
	public boolean supportsPlaybackControl() {
		return true;
	}

	@Override
	public boolean canHandle(String url) {
		return true;
	}

	void sendAction(String action) {
		try {
			// Actions go to the bare PlayTo URL with a body such as "action=Play".
			String query = "action=" + action;
			sendRequest("POST", null, query);
		} catch (Exception ex) {
			LOGGER.severe("Send Action" + ex.getMessage());
		}
	}

	@Override
	public boolean hasPrevious() {
		return true;
	}

	@Override
	public void slowDown() {
		sendAction("Rewind");
	}

	@Override
	public void speedUp() {
		sendAction("Forward");
	}

	@Override
	public void resume() {
		LOGGER.info("Play");
		// While the superclass reports a transition no Play is sent, but super.resume still runs.
		if (!transitioning) {
			sendAction("Play");
		}
		super.resume();
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public void pause(UnsignedIntegerFourBytes instanceId) {
		LOGGER.info("Pause");
		sendAction("Pause");
		super.pause(instanceId);
	}

	@Override
	public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) {
		// The UPnP time target is converted to seconds, so "00:01:30" is sent as "90".
		sendCommand("seekTo", String.valueOf(ModelUtil.fromTimeString(target)));
		super.seek(instanceId, unit, target);
	}

	@Override
	public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String url, String metaData) {
		LOGGER.info("setAVTransportURI");
		String query = null;
		try {
			super.setAVTransportURI(instanceId, url, metaData);
			// If currentItem is null after the superclass call, nothing is sent.
			if (currentItem == null) {
				return;
			}
			String fileType = "mp4";
			String thumb = MediaUtils.getThumbnailUrl(currentItem);
			String artist = currentItem.getCreator();
			String type = "video";
			// Chosen in order: a stream is sent as image/jpg, an audio item as audio/mp3, a URL
			// containing "m3u" as video/hls, anything else as video/mp4.
			if (isStream) {
				type = "image";
				fileType = "jpg";
			} else if (AudioItem.class.isAssignableFrom(currentItem.getClass())) {
				type = "audio";
				fileType = "mp3";
			} else if (url.contains("m3u")) {
				fileType = "hls";
			}

			Uri.Builder builder = new Uri.Builder().appendQueryParameter("url", url)
					.appendQueryParameter("streamType", type).appendQueryParameter("title", currentItem.getTitle())
					.appendQueryParameter("socketUrl", listenAddress)
					.appendQueryParameter("updateInterval", Long.toString(3000L));
			if (!MediaUtils.isEmpty(artist)) {
				builder.appendQueryParameter("artist", artist);
			}
			if (!MediaUtils.isEmpty(thumb)) {
				builder.appendQueryParameter("thumb", thumb);
			}
			// A positive volume value is sent as durationLimit, together with localized texts for
			// the limit prompt.
			if (volume > 0) {
				builder.appendQueryParameter("durationLimit", Integer.toString(volume));
				builder.appendQueryParameter("durationTitle", context2.getString(R.string.limit_duration_title));
				builder.appendQueryParameter("durationMessage", context2.getString(R.string.limit_duration_description));
				builder.appendQueryParameter("durationMessageDescription",
						context2.getString(R.string.limit_duration_description));
			}
			String captionUrl = MediaUtils.getCaptionUrl(currentItem);
			if (captionUrl != null) {
				builder.appendQueryParameter("subTitles", captionUrl + "?format=vtt");
			}
			String headers = MediaUtils.getMetadataXml(currentItem);
			if (headers != null) {
				builder.appendQueryParameter("headers", headers);
			}
			// is this a proxied url?
			String realUrl = QueueContainer.getInstance().fromProxyUrl(url, null);
			// When url maps back from a proxy URL, the original goes out as realUrl, and
			// streamFormat is replaced by the content type derived from it.
			if (!StringUtils.isEmpty(realUrl)) {
				LOGGER.info("realUrl: " + realUrl);
				fileType = MediaUtils.getContentType(realUrl, MediaUtils.getMetadataMap(currentItem)).toString();
				builder.appendQueryParameter("realUrl", realUrl);
			}
			builder.appendQueryParameter("streamFormat", fileType);

			// restartServer runs before the POST, and the whole encoded query is sent as the
			// request body rather than in the URL.
			restartServer();
			query = builder.build().getEncodedQuery();
			sendRequest("POST", null, query);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void stop(UnsignedIntegerFourBytes instanceId) {
		LOGGER.info("Stop");
		sendAction("Stop");
		super.stop(instanceId);
	}
}
