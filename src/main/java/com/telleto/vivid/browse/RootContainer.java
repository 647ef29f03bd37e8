/*
 * Builds the root container with id "0" and adds the shared Queue and Recent folders, plus a
 * device media folder when DeviceMedia.create returns one. Each child gets an icon URL from the
 * server's filter, and the queue and recent folders report changes to the server as a listener.
 */
package com.telleto.vivid.browse;

import com.telleto.vivid.R;

import org.jupnp.support.model.WriteStatus;

public class RootContainer extends BaseContainer {
	protected final ItemClass server;

	public RootContainer(ItemClass server) {
		this.server = server;
		setId("0");
		setParentID("-1");
		setTitle("Root");
		setCreator("System");
		setClazz(ItemClass.CONTAINER);
		setSearchable(false);
		setWriteStatus(WriteStatus.NOT_WRITABLE);

		QueueContainer queue = QueueContainer.getInstance();
		queue.addUrlProperties(server.getFilter().iconUrlFor(Integer.toString(R.drawable.folder_favorite)));
		queue.addListener(server);
		addContainer(queue);

		RecentContainer recent = RecentContainer.getInstance();
		recent.addUrlProperties(server.getFilter().iconUrlFor(Integer.toString(R.drawable.ic_menu_recent_history)));
		recent.addListener(server);
		addContainer(recent);

		DeviceMedia music = DeviceMedia.create(this);
		if (music != null) {
			addContainer(music);
			music.beginLoad();
			music.setRestricted(false);

			music.addUrlProperties(server.getFilter().iconUrlFor(Integer.toString(R.drawable.tablet)));
			music.initFolders();
			music.setChildCount(4);
			music.finishLoad();
		}
		// The count follows the containers actually added, so it is 2 without device media and 3
		// with it.
		setChildCount(getContainers().size());
		// Set last so that any action held by whenServerReady runs only after the folders above
		// exist.
		queue.setProxyServer(server.getFilter());
	}

	public ItemClass getServer() {
		return server;
	}
}
