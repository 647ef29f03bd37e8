/*
 * Presents discovered UPnP media servers in a single-choice list, fed by a DeviceAdapter that the
 * device manager fills with MediaServer devices. Tapping a server pushes a ContainerView on its
 * root container "0", and that view's MediaProvider fetches children page by page through
 * ContentDirectory Browse calls. A search sends a ContentDirectory Search to every listed server
 * and appends all answers into one shared Container shown by a MediaView. All those callbacks
 * share pendingRequests, which decides when loading is hidden. The view manager must be set before
 * a search or a tap, since both use it directly.
 */
package com.telleto.vivid.views;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.telleto.vivid.MediaProvider;
import com.telleto.vivid.R;
import com.telleto.vivid.adapters.DeviceAdapter;
import com.telleto.vivid.devices.DeviceManagerImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.contentdirectory.callback.Search;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.container.Container;

@SuppressWarnings("unchecked")
public class LocalMediaView extends ListView implements ViewPage {
	private static final Logger LOGGER = Logger.getLogger(LocalMediaView.class.getName());
	private DeviceAdapter adapter;
	private ViewManager viewManager;
	/**
	 * Set to the device count when a search starts and lowered by requestDone, so loading hides
	 * once every device of that search has been counted off.
	 */
	int pendingRequests = 0;
	/**
	 * Supplies the category suggestions; the row its cursor sits on at search time picks the
	 * category title and UPnP class used in onSearch.
	 */
	LocalSearchProvider searchProvider;
	
	/** Counts off one server of a search, whether it answered, failed or was skipped; the last one hides the loading view. */
	private void requestDone() {
		if(--pendingRequests == 0) {
			viewManager.hideLoading();
		}
	}
	
	public LocalMediaView(final Context context) {
		super(context);
		setChoiceMode(CHOICE_MODE_SINGLE);
		setCacheColorHint(android.graphics.Color.TRANSPARENT);
		// Only SEVERE records pass this level, so the warnings logged here for failed searches and
		// browses are not emitted.
		LOGGER.setLevel(Level.SEVERE);
		searchProvider = new LocalSearchProvider(context);
		searchProvider.setSearchCallback(new SearchCallback() {
			@Override
			public void onSearch(String query) {
				((ViewManagerImpl) viewManager).hideKeyboard();
				// One container collects the results from all servers, and the MediaView renders
				// it as items are appended.
				final Container found = new Container();
				// Column 2 is the selected category's title and column 3 its UPnP class; with the
				// photos row selected, the search asks for object.item.imageItem.
				Cursor cursor = searchProvider.getSuggestionsAdapter().getCursor();
				String categoryTitle = cursor.getString(2);
				String title = String.format(context.getString(R.string.search_results), query, categoryTitle);
				final MediaView target = new MediaView(context, found, title);
				final String upnpClass = cursor.getString(3);
				// Escape backslashes and quotes so the query stays inside the quoted search term
				final String escapedQuery = query == null ? null : query.replace("\\", "\\\\").replace("\"", "\\\"");
				
				viewManager.showLoading();
				// This counts every device in the adapter; one skipped below for lacking a
				// ContentDirectory is counted off at once.
				pendingRequests = adapter.getCount();
				// Query the ContentDirectory of every media server for items of the selected class
				for(int i = 0; i < adapter.getCount(); i++) {
					Device device = (Device) adapter.getItem(i);
					Service service = device.findService(new UDAServiceType("ContentDirectory"));
					if(service != null && service.hasActions()) {
						ControlPoint controlPoint = DeviceManagerImpl.peekInstance().getUpnpService().getControlPoint();
						// Searches recursively from root "0" with every property ("*"), starting
						// at 0 with a requested count of 0, which asks for all matches; "@refID
						// exists false" drops reference items that point to another item, and a
						// query "rock" in audio asks for audioItem titles containing "rock".
						controlPoint.execute(new Search(service, "0", "upnp:class derivedfrom \"" + upnpClass + "\" and @refID exists false and dc:title contains \"" + escapedQuery + "\"", "*", 0, null) {
							@Override
							public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
								LOGGER.warning("Search Failed: " + defaultMsg);						
								requestDone();
							}
							@Override
							public void updateStatus(Search.Status status) {
							}
							@Override
							public void received(ActionInvocation invocation, DIDLContent response) {
								// An empty answer posts nothing to the UI but is still counted off
								// below.
								if(response.getItems().size() > 0) {
									// Responses arrive off the UI thread, so appending and view
									// updates are posted to it, where the results view reads them.
									viewManager.getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The size before appending goes to loadItems; with 12
											// items held and 5 arriving, loadItems(12) is called
											// on a list of 17, marking where the new ones begin.
											long startCount = found.getItems().size();
											found.getItems().addAll(response.getItems());
											target.loadItems(startCount);
										}
									});
								}
								// Runs on the callback thread right after posting, so loading can
								// hide before the posted append has run.
								requestDone();
							}
							@Override
							public void run() {
								// Any Exception, or an OutOfMemoryError from a large response, is
								// logged instead of propagating out of run.
								try {
									super.run();
								} catch(OutOfMemoryError ex) {
									LOGGER.warning(ex.getMessage());
								} catch(Exception ex) {
									LOGGER.warning(ex.getMessage());
								}
							}
						});
					} else {
						requestDone();
					}
				}
				// The results view is pushed at once, before any server answers, and fills as
				// responses are appended.
				viewManager.pushView(target);
			}
			
		});
	}
	
	/**
	 * This page keeps no history of its own, so both checks report false and the moves do nothing;
	 * the list itself is the content and it has no action view.
	 */
	@Override
	public boolean canGoBack() {
		return false;
	}

	@Override
	public boolean goBack() { return false; }

	@Override
	public boolean canGoForward() {
		return false;
	}

	@Override
	public boolean goForward() { return false; }

	@Override
	public View getActionView() {
		return null;
	}

	@Override
	public View getContentView() {
		return this;
	}

	public int getIconResId() {
		return R.drawable.local_tile_selector;
	}

	@Override
	public SearchProvider getSearchProvider() {
		return searchProvider;
	}

	public String getTitle() {
		return getResources().getString(R.string.local_content);
	}

	public ViewManager getViewManager() {
		return viewManager;
	}
	
	/**
	 * Opens the tapped server at its root container "0"; the ContainerView calls loadMore with a
	 * start index to pull each page.
	 */
	protected void browseItem(View view, int position, long id) {
		final Device device = (Device) adapter.getItem(position); 
		final ContainerView target = new ContainerView(getContext(), device, "0");
		target.setMediaProvider(new MediaProvider() {
			
			// Used when the root browse reports no content and no items are known.
			void showNoMediaItemsDialog() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				AlertDialog dlg = builder.create();
				dlg.setTitle(R.string.media_items);
				dlg.setMessage(getContext().getString(R.string.no_media_items));
				dlg.show();
			}
			
			@Override
			public void loadMore(final ContainerView target, long startIndex) {
				Service service = device.findService(new UDAServiceType("ContentDirectory"));
				// Without a ContentDirectory that has actions, only a warning is logged and
				// nothing is fetched.
				if(service != null && service.hasActions()) {
					final ViewManager manager = getViewManager();
					if(manager == null) return;
					// Browse the next page of up to 50 children of the container
					DeviceManagerImpl.peekInstance().getUpnpService().getControlPoint().execute(new Browse(service, target.getContainerId(), BrowseFlag.DIRECT_CHILDREN, "*", startIndex, 50L) {
						@Override
					    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
							LOGGER.warning("Browse Failed: " + defaultMsg);
					        // On failure the pushed container view is popped again and a short
					        // error toast is shown, posted to the view's thread.
					        target.post(new Runnable() {
								@Override
								public void run() {
									LocalMediaView.this.viewManager.hideLoading();
									LocalMediaView.this.viewManager.popView();
									Toast.makeText(getContext(), R.string.error_browsing, Toast.LENGTH_SHORT).show();
								}
							});					    	
					    }
						@Override
						public void updateStatus(Browse.Status status) {
							// Only a result with no items known so far counts as an empty
							// container; NO_CONTENT after items have arrived pops nothing.
							if(status == Browse.Status.NO_CONTENT && target.getTotalItemCount() == 0) {
								final ViewManager viewManager = getViewManager();
								viewManager.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(viewManager != null) viewManager.popView();
										showNoMediaItemsDialog();
									}
								});
							}
						}
						@Override
						public void received(ActionInvocation invocation, final DIDLContent response) {
							// TotalMatches is the server's total child count, not just this page
							// of up to 50, and is stored before the view-manager check.
							target.setTotalItemCount(((UnsignedIntegerFourBytes) actionInvocation.getOutput("TotalMatches").getValue()).getValue());
							if(getViewManager() == null) return;
							manager.hideLoading();
							manager.getActivity().runOnUiThread(new Runnable() {
								public void run() {
									try {
										// Counts before appending go to refresh; with 3 containers
										// and 47 items held and a page adding 50 items, refresh(3,
										// 47) is called.
										long startCount = target.getContainer().getContainers().size();
										long startItems = target.getContainer().getItems().size();
										target.getContainer().getContainers().addAll(response.getContainers());
										target.getContainer().getItems().addAll(response.getItems());
										target.refresh(startCount, startItems);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							});
						}
						@Override
						public void run() {
							try {
								super.run();
							} catch(OutOfMemoryError ex) {
								LOGGER.warning(ex.getMessage());
							} catch(Exception ex) {
								LOGGER.warning(ex.getMessage());
							}
						}
					});
				} else {
					LOGGER.warning("Failed to browse as service is not fully initialized");
				} 
			}
			
		});
		viewManager.pushView(target);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The adapter and click listener are created on the first attach only, and later attaches
		// reuse the adapter that the device manager keeps filling.
		if(adapter == null) {
			adapter = new DeviceAdapter(getContext(), R.layout.item_view, "faw-server");
			setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					browseItem(view, position, id);
				}
			});
			// Registers the adapter under "MediaServer" so discovered servers land in this list.
			DeviceManagerImpl.peekInstance().setAdapterFor("MediaServer", adapter);
		}
		setAdapter(adapter);
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Detaching drops the adapter from the list and ignores any exception; the field keeps it,
		// so the next attach restores it.
		try { setAdapter(null); } catch(Exception ex) {}
	}
	
	@Override
	public void setViewManager(ViewManager viewManager) {
		// A null manager is ignored and the previous one is kept.
		if(viewManager != null) this.viewManager = viewManager;
	}
}
