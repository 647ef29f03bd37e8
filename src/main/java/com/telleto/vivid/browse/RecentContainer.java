/*
 * Shared "Recent" folder that uses the queue's proxy URL list and item registry, so the same media
 * maps to the same Item in both folders.
 */
package com.telleto.vivid.browse;

import java.util.HashSet;

import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;

/**
 * A subfolder of the media browser
 */
public class RecentContainer extends MediaFolder  {

	/**
	 * Holds both the real and the proxy URL of each media added here; a hit on either makes later
	 * calls add nothing.
	 */
	HashSet<String> recentIds = new HashSet<String>();

	private static RecentContainer instance;
	public static void resetInstance() {
		 instance = null;
	}

	public static RecentContainer getInstance() {
		if (instance == null) instance = new RecentContainer();
		return instance;
	}

	public RecentContainer() {
		super("Recent", "PlayTo");
	}


	@Override
	public Item getOrAddItem(String realUrl, MimeType mimeType, String title, String thumbUrl) {
		QueueContainer queue = QueueContainer.getInstance();
		String proxyUrl = queue.proxyUrlOf(realUrl);
		Item item = queue.findProxyItem(realUrl);
		if (!recentIds.contains(realUrl)) {
			if ( ! recentIds.contains(proxyUrl)) {
				if (item == null) {
					item = super.getOrAddItem(proxyUrl, mimeType, title, queue.toThumbnailUrl(thumbUrl));
					queue.registerProxyItem(realUrl, item);
				} else {
					if (findItem(realUrl) == null) {
						addItem(item);
					}
				}

				recentIds.add(realUrl);
				recentIds.add(proxyUrl);
			}
		}


		return item;
	}

}
