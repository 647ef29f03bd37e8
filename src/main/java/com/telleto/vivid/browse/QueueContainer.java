/*
 * Keeps one shared play queue whose items point at proxy URLs, and saves that queue to the app's
 * shared preferences. Each real URL is appended to proxyPaths and replaced by a proxy URL ending
 * in its list index, and fromProxyUrl maps a proxy URL back by reading that trailing index.
 * Setting an activity clears the items and reloads the saved queue on a background task; each
 * listener notification made while an activity is set saves the queue again. Until setProxyServer
 * supplies the server, URLs pass through unchanged and whenServerReady holds back its action.
 */
package com.telleto.vivid.browse;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.telleto.AppLog;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.VividApp;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;

public class QueueContainer extends MediaFolder {

	static final Logger logger = Logger.getLogger(QueueContainer.class.getName());

	ItemFilter proxyServer;
	/**
	 * The trailing number of a proxy URL indexes this list, and this code only appends to it, so
	 * an index stays valid for the life of the list.
	 */
	ArrayList<String> proxyPaths = new ArrayList<String>();
	/**
	 * Keyed by real URL, so asking again for the same media returns the same Item instead of a new
	 * one.
	 */
	HashMap<String, Item> itemsByPath = new HashMap<String, Item>();

	/**
	 * Only one action is held: a second whenServerReady call before the server is set replaces the
	 * first.
	 */
	Runnable pendingAction;

	private static QueueContainer instance;
	/**
	 * The next getInstance then builds a fresh queue with no proxy paths, no items and no server.
	 */
	public static void resetInstance() {
		instance = null;
	}

	public static QueueContainer getInstance() {
		if (instance == null) instance = new QueueContainer();
		return instance;
	}

	public QueueContainer() {
		super("Queue", "PlayTo");
		logger.setLevel(Level.SEVERE);
	}

	@Override
	public void setActivity(Activity activity){
		super.setActivity(activity);
		if (activity == null) return;
		getItems().clear();
		AsyncTask<Void,Void,Void>  serialLoad = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				loadQueue();
				return null;
			}
		};
		serialLoad.execute();
	}

	/**
	 * Calls getServer, which stays null until setProxyServer runs, so this needs the server to be
	 * set first.
	 */
	public void registerResources(Item item, MediaContainer container) {
		for(Res res : item.getResources()) {
			String rpc = Uri.parse(res.getValue()).getPath();
			getServer().mapPath(rpc, container);
		}
	}

	public ItemFilter getServer() {
		return this.proxyServer;
	}

	/**
	 * The "Proxy" genre tag is kept when the item is saved, and rewriteResourceUrls reads it after
	 * a reload to know the item must be proxied again.
	 */
	public void registerProxyItem(String realUrl, Item item) {
		itemsByPath.put(realUrl, item);
		item.addProperty(new DIDLObject.Property.UPNP.GENRE("Proxy"));
	}

	public void whenServerReady(Runnable r) {
		if (proxyServer == null) {
			pendingAction = r;
		} else {
			r.run();
		}
	}

	/**
	 * The pending action is run and then cleared, so it runs only once.
	 */
	public void setProxyServer(ItemFilter proxyServer) {
		this.proxyServer = proxyServer;

		if (pendingAction != null)
			pendingAction.run();
		pendingAction = null;
	}


	public Item findProxyItem(String url) {
		return itemsByPath.get(url);
	}

	/**
	 * Example: if resolvePath gives "thumbnail/3", the prefix is stripped, the index is 3, and the
	 * real URL at proxyPaths[3] is returned. An index past the end of the list returns the input
	 * unchanged.
	 */
	public String fromProxyUrl(String url, String playFromId) {
		if (proxyServer == null) return url;
		if (!url.contains("/proxy/")) return url;

		String rpc = proxyServer.resolvePath(url);
		if (rpc.startsWith("thumbnail/")) rpc = rpc.substring("thumbnail/".length());
		int index = MediaUtils.parseTrailingInt(rpc);
		if (index < proxyPaths.size()) {
			if (playFromId != null && playFromId.length() > 0) {
				AppLog.logEvent("playFrom", playFromId, proxyPaths.get(index), 1);
			}
			url = proxyPaths.get(index);
		}
		return url;
	}

	/**
	 * The backward search ignores case and reuses an existing index, so the same URL keeps one
	 * number. Example: the first new URL gets index 0 and toThumbnailUrl returns
	 * urlFor("thumbnail/0"). Any exception, or no server, returns the original URL.
	 */
	public String toProxyUrl(String url, String prefix) {
		try {

			if (proxyServer != null) {

				if (url.contains("/proxy/")) return url;

				// figure out if we've already added this url
				int index = -1;
				for (int i=proxyPaths.size()-1; i>=0; i--) {
					if (proxyPaths.get(i).equalsIgnoreCase(url)) {
						index = i;
						break;
					}
				}
				if (index == -1) {
					proxyPaths.add(url);
					index = proxyPaths.size()-1;
				}

				return proxyServer.urlFor(prefix + ""+index);
			}
		} catch (Exception ignore) {}
		return url;
	}

	public String toThumbnailUrl(String url) {
		return toProxyUrl(url, "thumbnail/");
	}

	public String proxyUrlOf(String url) {
		return toProxyUrl(url, "");
	}

	@Override
	public Item getOrAddItem(String realUrl, MimeType mimeType, String title, String thumbUrl) {
		String proxyUrl = proxyUrlOf(realUrl);
		Item item = findProxyItem(realUrl);
		if (item == null) {
			item = super.getOrAddItem(proxyUrl, mimeType, title, toThumbnailUrl(thumbUrl));
			this.registerProxyItem(realUrl, item);
		} else {
			if (findItem(item.getFirstResource().getValue()) == null) {
				addItem(item);
			}
		}
		return item;
	}

	@Override
	protected void notifyListeners() {
		super.notifyListeners();

		if (getActivity() == null) return;
		AsyncTask<Void,Void,Void> serialSave = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				saveQueue();
				return null;
			}
		};
		serialSave.execute();
	}

	/**
	 * Saved items hold real URLs, because saveQueue converts them back, so this turns them into
	 * proxy URLs again after loading. A resource is proxied if its item has the "Proxy" tag or its
	 * URL contains one of the listed host fragments. Thumbnails are rewritten only for tagged
	 * items.
	 */
	void rewriteResourceUrls(){
		for(Item item : getItems()) {

			boolean isProxied = false;
			try {
				final DIDLObject.Property.UPNP.GENRE proxy = (DIDLObject.Property.UPNP.GENRE) item.getFirstProperty(DIDLObject.Property.UPNP.GENRE.class);
				if (proxy != null && proxy.getValue() != null)
					isProxied = proxy.getValue().equals("Proxy");
			} catch (Exception ignore) {}

			for (Res res : item.getResources()) {
				String url = res.getValue();

				if (isProxied || url.contains("www") || url.contains(".com") ||
						url.contains(".net") || url.contains(".tv") || url.contains(".ru")) {

					registerProxyItem(url, item);
					url = proxyUrlOf(url);
					String proxy = res.getProtection();
					// A "/DLNA" protection is moved into the URL as a suffix and cleared;
					// saveQueue strips the suffix and restores the protection.
					if ("/DLNA".equals(proxy)) {
						url += "/DLNA";
					}
					res.setProtection(null);
					res.setValue(url);
				}
			}
			if (isProxied) {
				try {
					DIDLObject.Property txProp = item.getFirstProperty(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
					DIDLObject.Property artProp = item.getFirstProperty(DIDLObject.Property.UPNP.ICON.class);
					if (txProp != null)
						txProp.setValue(new URI(toThumbnailUrl(txProp.getValue().toString())));
					if (artProp != null)
						artProp.setValue(new URI(toThumbnailUrl(artProp.getValue().toString())));
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		logger.info("Item Count: " + items.size());

	}

	/**
	 * The preferences key is the folder title; if nothing is stored the queue stays empty.
	 * Failures are only printed.
	 */
	public void loadQueue() {
		logger.info("Deserializing Queue");
		try {
			String data = ((VividApp)getActivity().getApplicationContext()).getPrefs().getString(getTitle(), null);
			logger.info("data found");
			if (data != null) {
				beginLoad();
				loadMetadata(data);
				endLoad(false);
				rewriteResourceUrls();

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Writes a copy of each queued item with real URLs in place of proxy URLs, serialises the
	 * copies as DIDL, and commits the result under the folder title. An item is left out if any
	 * resource contains "/content/" or maps back to a URL containing "youtube".
	 */
	public void saveQueue() {
		logger.info("Serializing Queue");
		try {
			List<Item> taggedItems = new ArrayList<Item>();
			int c =0 ;
			for(Item qitem : getItems()) {
				List<Res> taggedResList = new ArrayList<Res>();
				boolean skip = false;
				for (Res res : qitem.getResources()) {
					String url = res.getValue();

					String dlna = res.getProtection();
					// Example: ".../proxy/5/DLNA" becomes ".../proxy/5" with protection "/DLNA".
					if (url.endsWith("/DLNA")) {
						dlna = "/DLNA";
						url = url.substring(0, url.length() - dlna.length());
					}
					if (url.contains("/content/")) {
						skip = true;
						break;
					}
					int index = url.indexOf("/proxy/");
					if (index == -1) {
						taggedResList.add(res);
					} else {
						// Only the part from "/proxy/" on is passed, which still contains the
						// "/proxy/" marker that fromProxyUrl requires.
						url = fromProxyUrl(url.substring(index), null);

						if (url.contains("youtube")) {
							skip = true;
							break;
						}

						taggedResList.add( new Res(
								res.getImportUri(),
								res.getProtocolInfo(),
								res.getSize(),
								res.getDuration(),
								res.getBitrate(),
								res.getSampleFrequency(),
								res.getBitsPerSample(),
								res.getNrAudioChannels(),
								res.getColorDepth(),
								dlna,
								res.getResolution(),
								url));
					}

				}

				if (!skip) {
					// c counts only items without an id, so they are numbered 0, 1, 2 in order; a
					// missing parent becomes this folder's id.
					String id = qitem.getId() == null? Integer.toString(c++) : qitem.getId();
					String parentId = qitem.getParentID() == null ? getId() : qitem.getParentID();
					Item newItem = new Item(
							id,
							parentId,
							qitem.getTitle(),
							qitem.getCreator(),
							qitem.isRestricted(),
							qitem.getWriteStatus(),
							qitem.getClazz(),
							taggedResList,
							new ArrayList<DIDLObject.Property<?>>(qitem.getProperties()),
							qitem.getDescMetadata(),
							qitem.getRefID()
					);

					// The copy has its own property list and gets new thumbnail properties, so the
					// queued item keeps its proxy URLs.
					DIDLObject.Property txProp = newItem.getFirstProperty(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
					DIDLObject.Property artProp = newItem.getFirstProperty(DIDLObject.Property.UPNP.ICON.class);

					if (txProp != null) {
						String txUrl = ((URI)txProp.getValue()).toString();
						int index =txUrl.indexOf("/proxy/");
						if (index != -1) {
							txUrl = fromProxyUrl(txUrl.substring(index), null);
							newItem.replaceFirstProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(new URI(txUrl)));
						}
					}
					if (artProp != null) {
						String artUrl = ((URI)artProp.getValue()).toString();
						int index =artUrl.indexOf("/proxy/");
						if (index != -1) {
							artUrl = fromProxyUrl(artUrl.substring(index), null);
							newItem.replaceFirstProperty(new DIDLObject.Property.UPNP.ICON(new URI(artUrl)));
						}
					}
					taggedItems.add(newItem);
				}
			}
			DIDLContent mediaContainer = new DIDLContent();
			mediaContainer.setItems(taggedItems);
			String data = new MediaUtils.DidlParser().generate(mediaContainer);
			SharedPreferences.Editor editor = ((VividApp)getActivity().getApplicationContext()).getPrefs().edit();
			editor.putString(getTitle(), data);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}





}
