/*
 * Shows one container as two lists in a vertical layout: child containers under a "directories"
 * header, and media items in a MediaView with a "files" heading. A view built with a device starts
 * empty and fills through MediaProvider.loadMore. A view built without one shows only what its
 * Container already holds. The first non-null ViewManager passed to setViewManager starts the
 * work. It either refreshes from the held contents or shows loading and requests the first page,
 * so a device-backed view with an empty container needs setMediaProvider to be called first.
 * Picking a directory opens a child ContainerView. With a device, the search provider runs a
 * ContentDirectory Search beneath this container.
 */
package com.telleto.vivid.views;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telleto.AppLog;
import com.telleto.vivid.MediaProvider;
import com.telleto.vivid.R;
import com.telleto.vivid.adapters.ObjectAdapter;
import com.telleto.vivid.devices.DeviceManagerImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.support.contentdirectory.callback.Search;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.PhotoAlbum;

public class ContainerView extends LinearLayout implements ViewPage {
	private final static Logger logger = Logger.getLogger(ContainerView.class.getName());

	/**
	 * Set only by the device constructor, and used as the search root.
	 */
	private String containerId;

	/**
	 * Only stored and returned here.
	 */
	long totalItemCount;

	/**
	 * Null for a view over a local container. It decides between remote loading and direct
	 * refresh.
	 */
	private Device device;

	private ViewManager viewManager;

	ObjectAdapter adapter;

	Container container;
	MediaProvider mediaProvider;

	ListView directoryList;
	MediaView itemList;
	
	/**
	 * Both lists share these params with weight 1 each, against the weight sum of 2 set below.
	 */
	LayoutParams weightParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
	
	LocalSearchProvider searchProvider;
	
	View filesHeading;

	public ContainerView(Context context, Device device, String containerId) {
		// Starts from an empty Container, so the first setViewManager call goes to loadMore.
		this(context, new Container(), device, containerId);
	}

	public ContainerView(Context context, Container container) {
		super(context);
		setOrientation(VERTICAL);
		logger.setLevel(Level.SEVERE);
		// The container must be assigned before the MediaView is built, because getTitle reads it.
		this.container = container;
		
		directoryList = new ListView(context);
		directoryList.setCacheColorHint(0);
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.heading_text_view, null);
		((TextView)view).setText(R.string.directories);
		// The header takes position 0 of the list, which is why clicks index the containers at
		// position - 1.
		directoryList.addHeaderView(view);
		
		itemList = new MediaView(context, this.container, getTitle());
		setWeightSum(2);
		
		directoryList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					
					// the first row is the header view
					Container childContainer = (Container) ContainerView.this.container.getContainers().get(position - 1);
					ContainerView containerView;
					
					// A child that keeps the device loads its own contents remotely; without a
					// device it shows only what childContainer already holds.
					if(device != null) {
						containerView = new ContainerView(getContext(), childContainer, device, childContainer.getId());
					} else {
						containerView = new ContainerView(getContext(), childContainer);
					}
					
					containerView.setMediaProvider(mediaProvider);
					containerView.container = childContainer;
					viewManager.setView(containerView);
				} catch(Exception e) {
					// Any failure is only logged, and the current view stays.
					AppLog.logError("application", e);
				}
			}
		});
		
		
		// Children are added in the order directory list, files heading, item list. The heading
		// stays GONE until refresh finds items.
		addView(directoryList, weightParams);
		
		filesHeading = layoutInflater.inflate(R.layout.heading_text_view, null);
		((TextView)filesHeading).setText(R.string.files);
		addView(filesHeading);
		filesHeading.setVisibility(GONE);
		
		addView(itemList, weightParams);
		
		// Every view gets a search provider, but only the device constructor gives it a search
		// callback.
		searchProvider = new LocalSearchProvider(context);
	}

	public ContainerView(final Context context,
							Container container,
							final Device device,
							final String containerId) {
		
		// The chained constructor runs first, so searchProvider exists before its callback is set.
		this(context, container);
		this.containerId = containerId;
		this.device = device;
		
		searchProvider.setSearchCallback(new SearchCallback() {
			
			@Override
			public void onSearch(final String query) {
				((ViewManagerImpl)viewManager).hideKeyboard();
				
				// This assumes the suggestions cursor is already positioned on the chosen row.
				// Column 2 supplies the category shown in the title, and column 3 the UPnP class
				// used in the criteria.
				Cursor itemKeys = searchProvider.getSuggestionsAdapter().getCursor();
				final String category = itemKeys.getString(2);
				String title = String.format(getResources().getConfiguration().locale, context.getString(R.string.search_results), query, category);
				// The results view starts over an empty container and is filled as responses
				// arrive.
				final Container found = new Container();
				final MediaView results = new MediaView(context, found, title);
				
				final String itemClass = itemKeys.getString(3);
				
				viewManager.showLoading();
				
				// quotes and backslashes must be escaped inside a quoted search criteria value
				String escapedQuery = query == null ? null : query.replace("\\", "\\\\").replace("\"", "\\\"");
				
				// The search is sent only when the device has a ContentDirectory service that
				// lists actions.
				Service contentDirectory = device.findService(new UDAServiceType("ContentDirectory"));
				if(contentDirectory != null && contentDirectory.hasActions()) {
					// The search runs under containerId with filter "*", starting at index 0 with
					// a null maximum count. For class C and query rock, the criteria read:
					// upnp:class derivedfrom "C" and @refID exists false and dc:title contains
					// "rock". The @refID clause leaves out reference items.
					DeviceManagerImpl.peekInstance().getUpnpService().getControlPoint().execute(
							new Search(
									contentDirectory,
									containerId,
									"upnp:class derivedfrom \"" + itemClass + "\" and @refID exists false and " +
									"dc:title contains \"" + escapedQuery + "\"",
									"*",
									0,
									null){
	
								@Override
								public void failure(ActionInvocation invocation, UpnpResponse operation,
										String defaultMessage) {
									// On failure the view only logs the message.
									logger.warning("Search Failed: " + defaultMessage);
								}
	
								@Override
								public void updateStatus(Search.Status status) {
									
								}
	
								@Override
								public void received(ActionInvocation invocation, DIDLContent didl) {
									// sofar is the item count before appending, so loading starts
									// at the first new item; with 20 items held and 5 found,
									// loadItems(20). This callback runs off the UI thread, so
									// appending and loading are posted to the activity, where
									// the results view reads the items.
									if(didl.getItems().size() > 0) {
										ContainerView.this.viewManager.getActivity().runOnUiThread(
												new Runnable() {
											public void run() {
												long sofar = found.getItems().size();
												found.getItems().addAll(didl.getItems());
												results.loadItems(sofar);
											}
										});
									}
									// This runs on the callback thread whether or not any items
									// came back.
									viewManager.hideLoading();
								}
								
								@Override
								public void run() {
									// Errors thrown during the action, including OutOfMemoryError,
									// are logged instead of propagating out of the executing
									// thread.
									try { super.run(); }
									catch (OutOfMemoryError e) {
										logger.warning(e.getMessage());
									}
									catch (Exception e) {
										logger.warning(e.getMessage());
									}
								}
							}
					);
	
				}
				
				// The results page is shown at once, before any response, and fills in later.
				viewManager.setView(results);
			}
		});
	}

		/**
		 * containerIndex is the index of the first container still to classify; itemIndex is the
		 * offset passed to itemList.loadItems. Containers from containerIndex to the end get a creator.
		 */
		public void refresh(long containerIndex, long itemIndex) {

			// This local variable shadows the field with the same value.
			ViewManager viewManager = getViewManager();
			
			
			// Each list is hidden when its part of the container is empty.
			if(container.getContainers().size() == 0) {
				directoryList.setVisibility(GONE);
			} else {
				directoryList.setVisibility(VISIBLE);
			}
			
			if(container.getItems().size() > 0) {
				filesHeading.setVisibility(View.VISIBLE);
				itemList.setVisibility(View.VISIBLE);
				// Only items from itemIndex on are loaded into the MediaView.
				itemList.loadItems(itemIndex);
			} else {
				itemList.setVisibility(View.GONE);
			}
			
			// Containers are classified from containerIndex to the end, so repeated refreshes
			// after appends do not revisit earlier ones.
			while(containerIndex < container.getContainers().size()) {
				
				Container c = (Container) container.getContainers().get((int)containerIndex++);
				// A container with no creator gets a guessed media type; one that already has a
				// creator keeps it.
				if(c.getCreator() == null) {
					// guess the media type from the container class and title
					String title = c.getTitle().toLowerCase();
					// The checks run in order audio, image, video, document. A plain container
					// titled "Music Videos" therefore becomes "audio", because "music" matches
					// before "video" is tested.
					if(
						MusicAlbum.class.isAssignableFrom(c.getClass())
						|| title.contains("audio")
						|| title.contains("music")
						|| title.contains("sound")
					) {
						c.setCreator("audio");
					} else if(
						PhotoAlbum.class.isAssignableFrom(c.getClass())
						|| title.contains("image")
						|| title.contains("picture")
						|| title.contains("photo")
					) {
						c.setCreator("image");
					} else if(title.contains("video") || title.contains("movie")) {
						c.setCreator("video");
					} else if(title.contains("document")) {
						c.setCreator("document");
					} else {
						c.setCreator("unknown");
					}
				}
			}
			
			// The adapter is built once over the container list. Later refreshes only notify it
			// that the data changed.
			if (adapter == null) {
				adapter = new ObjectAdapter(viewManager.getContext(), R.layout.container_item_view, container.getContainers());
				directoryList.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}

		public boolean canGoBack() { return false; }

		public boolean canGoForward() { return false; }

		public View getActionView() {
			return itemList.getActionView();
		}

		public Container getContainer() {
			return container;
		}

		public String getContainerId() {
			return containerId;
		}
		
		public View getContentView() {
			return this;
		}
		
		public int getIconResId() { return -1; }
		
		
		
		@Override
		public SearchProvider getSearchProvider() {
			return searchProvider;
		}
		
		public String getTitle() {
			// A view without a container has no title.
			if(container == null) {
				return null;
			}
			return container.getTitle();
		}

		public long getTotalItemCount() {
			return totalItemCount;
		}

		public ViewManager getViewManager() {
			return viewManager;
		}

		public boolean goBack() { return false; }

		public boolean goForward() { return false; }
		
		public void setMediaProvider(final MediaProvider mediaProvider) {
			this.mediaProvider = mediaProvider;
			
			// A null provider returns early, and any scroll listeners set before stay in place.
			if(mediaProvider == null) {
				return;
			}
			
			// Both lists ask mediaProvider for more from the number of entries the container
			// holds, using a threshold of 10; neither list's own count is that number.
			directoryList.setOnScrollListener(new EndlessScrollListener(10) {
	
				@Override
				public void onLoadMore(int page, int totalItemCount) {
					// The offset is the total number of entries held. For example, with 3
					// containers and 40 items the call is loadMore(this, 43).
					mediaProvider.loadMore(ContainerView.this, container.getContainers().size() + container.getItems().size());
				}
				
			});
			
			itemList.setScrollListener(new EndlessScrollListener(10) {
	
				@Override
				public void onLoadMore(int page, int totalItemCount) {
					mediaProvider.loadMore(ContainerView.this, container.getContainers().size() + container.getItems().size());
				}
			});
		}

		public void setTotalItemCount(long totalItemCount) {
			this.totalItemCount = totalItemCount;
		}

		public void setViewManager(ViewManager newViewManager) {
			
			// Detaching hides loading on the current manager, so a manager must have been set
			// before.
			if(newViewManager == null) {
				viewManager.hideLoading();
			} else {
				// Only the first non-null manager triggers loading; later ones just replace the
				// field.
				boolean firstTime = this.viewManager == null;
				this.viewManager = newViewManager;
				
				if(firstTime) {
					if(this.device == null) {
						// A local view has nothing to fetch, so it lists its contents directly.
						refresh(0, 0);
					} else if(container.getContainers().size() > 0 || container.getItems().size() > 0) {
						// A device view whose container already has entries shows them without
						// fetching again.
						viewManager.hideLoading();
						refresh(0, 0);
					} else {
						viewManager.showLoading();
						// An empty device view asks for the first page from offset 0, which
						// requires mediaProvider to be set.
						mediaProvider.loadMore(ContainerView.this, 0);
					}
				}
			}
			
			// The MediaView gets the same manager, including null.
			itemList.setViewManager(newViewManager);
		}

	}
