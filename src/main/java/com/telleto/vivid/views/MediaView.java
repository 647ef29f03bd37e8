/*
 * Shows the items of one media container as a grid or a list and lets the user open, play, select
 * and delete them. loadItems wraps each container Item in a MediaItem, marked playable by the
 * renderer controller, and appends it to mediaItems, the list the MediaAdapter displays.
 * rebuildView runs from onAttachedToWindow and on a type change; it inflates the grid or list,
 * refills mediaItems and creates the adapter, so selectAll and deleteSelected need it to have run
 * first. A MediaFolder listener, a BaseContainer runnable and a renderer-ready runnable each clear
 * and reload the list when their source signals a change. The grid or list choice is static and
 * shared by every instance.
 */
package com.telleto.vivid.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telleto.AppLog;
import com.telleto.vivid.MediaItem;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.PlayToView;
import com.telleto.vivid.R;
import com.telleto.vivid.ViewFactory;
import com.telleto.vivid.adapters.MediaAdapter;
import com.telleto.vivid.browse.BaseContainer;
import com.telleto.vivid.browse.ContainerListener;
import com.telleto.vivid.browse.MediaFolder;
import com.telleto.vivid.devices.DeviceManagerImpl;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.Photo;
import org.jupnp.support.model.item.VideoItem;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MediaView extends LinearLayout implements ViewPage {

    /**
     * Ordinals are the integers setViewType takes and the position selected in the action view's
     * type selector: GRID is 0, LIST is 1.
     */
    enum ViewType {
        GRID, LIST
    }

    private MediaActionView actionView;
    /**
     * True only for a MediaFolder container; it gates listener registration in setViewManager and
     * the beginLoad and finishLoad calls around deletion.
     */
    boolean observable;
    private ViewManager viewManager;
    private String title;
    /**
     * Read by rebuildView to show the select-all and delete buttons and to make rows checkable.
     */
    boolean selectionEnabled = false;
    /**
     * Handed to the adapter by reference, so it is cleared and refilled in place rather than
     * replaced; the adapter sees the new contents after notifyDataSetChanged.
     */
    private List<MediaItem> mediaItems = new ArrayList<MediaItem>();
    /**
     * Static, so a type picked in one page applies to each page built afterwards.
     */
    private static ViewType viewType = ViewType.GRID;
    MediaAdapter adapter;
    private static ViewFactory viewFactory;
    /**
     * Registered with the renderer controller on attach and removed on detach; unlike the other
     * two reload paths it checks adapter for null.
     */
    Runnable clearRunnable;
    EndlessScrollListener scrollListener;
    LinearLayout contentLayout;
    View heading;
    View status;
    PlayToView player;
    /**
     * Clearing before reload is needed because loadItems appends; without it every change would
     * duplicate the whole list.
     */
    ContainerListener changeListener = new ContainerListener() {

        @Override
        public void onContainerChanged(Container container) {
            mediaItems.clear();
            reload();
            adapter.notifyDataSetChanged();
        }

    };
    Container container;
    /**
     * Given to a BaseContainer on attach, after rebuildView has set adapter, and withdrawn on
     * detach.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            mediaItems.clear();
            reload();
            adapter.notifyDataSetChanged();
        }
    };

    public MediaView(Context context, Container container, String title) {
        super(context);
        this.title = title;
        this.container = container;
        this.observable = container instanceof MediaFolder;
        // Kept in a static field and fetched only while it is still null, so normally once for all
        // instances.
        if (viewFactory == null) {
            viewFactory = ViewManagerImpl.getViewFactory();
        }
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentLayout = (LinearLayout) inflater.inflate(R.layout.media_view, this, false);
        addView(contentLayout);
        status = contentLayout.findViewById(R.id.status);
        heading = contentLayout.findViewById(R.id.heading);
        ((TextView) heading).setText(title);
        this.actionView = new MediaActionView(context, this);
        clearRunnable = new Runnable() {
            public void run() {
                mediaItems.clear();
                reload();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
        // If the controller lookup throws, player stays null, which hides the slide show button
        // and skips the renderer-ready hook on attach.
        try {
            this.player = DeviceManagerImpl.peekInstance().getRendererController();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void reload() {
        loadItems(0);
    }

    /**
     * Appends a MediaItem for each container item from index to the end, without clearing first.
     * For a container of 5 items and an empty list, loadItems(0) adds 5 entries; a later
     * loadItems(3) would add items 3 and 4 again after them. Playability is set only when a
     * renderer controller exists; otherwise the MediaItem keeps its default.
     */
    public void loadItems(long index) {
        PlayToView rc = DeviceManagerImpl.peekInstance().getRendererController();
        List<Item> items = container.getItems();
        for (long i = index; i < items.size(); i++) {
            Item item = items.get((int) i);
            MediaItem mediaItem = new MediaItem(item);
            mediaItem.setChecked(mediaItem.isChecked());
            if (rc != null) {
                mediaItem.setPlayable(rc.canPlayItem(item));
            }
            mediaItems.add(mediaItem);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Visibility follows the container's full size, not the slice just loaded: the
        // empty-status view shows only for an empty container, and the heading only for a
        // non-empty one.
        status.setVisibility(items.size() == 0 ? VISIBLE : GONE);
        heading.setVisibility(items.size() != 0 ? VISIBLE : GONE);
    }

    /**
     * Adds a new list or grid to contentLayout in place of the one an earlier build added, which
     * is its last child. mediaItems is cleared before reload so the new adapter starts from the
     * container's current items.
     */
    public void rebuildView(final Context context) {
        AbsListView view = null;
        int layoutResourceId = -1;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (viewType) {
            case LIST: {
                view = (ListView) inflater.inflate(R.layout.list_view, this, false);
                layoutResourceId = R.layout.list_item_view;
                break;
            }
            case GRID: {
                view = (GridView) inflater.inflate(R.layout.grid_view, this, false);
                layoutResourceId = R.layout.grid_item_view;
                break;
            }
        }
        View previous = contentLayout.getChildAt(contentLayout.getChildCount() - 1);
        if (previous instanceof AbsListView) {
            contentLayout.removeView(previous);
        }
        contentLayout.addView(view);
        this.mediaItems.clear();
        // reload runs before the new adapter is created, so the adapter wraps an already filled
        // list; on the first build adapter is still null and loadItems skips its notify.
        reload();

        adapter = new MediaAdapter(context, layoutResourceId, mediaItems);
        view.setAdapter(adapter);
        // A flag set through setSelectionEnabled takes effect only here, on the next rebuild.
        this.actionView.getSelectAll().setVisibility(selectionEnabled ? VISIBLE : GONE);
        this.actionView.getDeleteSelected().setVisibility(selectionEnabled ? VISIBLE : GONE);
        adapter.setCheckable(selectionEnabled);

        // show the slide show button only when a renderer is selected
        ImageButton slideShow = (ImageButton) actionView.findViewById(R.id.slideShow);
        if (slideShow != null) {
            slideShow.setVisibility(player != null && player.getRenderer() != null ? VISIBLE : GONE);
        }

        // add the click listener
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    // Any click while Wi-Fi is down only shows a message naming the app and opens
                    // nothing.
                    boolean wifiConnected = MediaUtils.isWifiConnected(getContext());
                    if (!wifiConnected) {
                        PackageManager pm = getContext().getPackageManager();
                        ApplicationInfo ai = getContext().getApplicationInfo();
                        CharSequence applicationName = ai.loadLabel(pm);
                        MediaUtils.showMessage(getContext(), getContext().getString(R.string.message_wifi),
                                applicationName + getContext().getString(R.string.connect_to_wifi));
                        return;
                    }
                    // pos indexes mediaItems, whose order follows container.getItems after reload;
                    // index is then looked up in the container so the popup and the renderer get
                    // the container position.
                    MediaItem mediaItem = mediaItems.get(pos);
                    Item item = mediaItem.getContent();
                    // show larger image view if a picture
                    int index = container.getItems().indexOf(item);
                    // Items of class Photo open a full-screen popup that pages through all container
                    // items starting at index. Nothing is sent to the renderer.
                    if (Photo.class.isAssignableFrom(item.getClass())) { // Image?
                        FullScreenDialog dialog = new FullScreenDialog(getContext());
                        Window window = dialog.getWindow();
                        WindowManager.LayoutParams wlp = window.getAttributes();
                        wlp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                        wlp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                        window.setAttributes(wlp);
                        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(new ImagePopupView(MediaView.this.viewManager.getContext(),
                                container.getItems(), index));
                        dialog.closeOptionsMenu();
                        dialog.show();
                        return;
                    }
                    // Items of class VideoItem or AudioItem become the renderer's current selection before the
                    // play intent is built. Other item types do nothing on click.
                    if (VideoItem.class.isAssignableFrom(item.getClass()) || AudioItem.class.isAssignableFrom(item.getClass())) {

                        // The renderer is given the whole container and the item's index in it
                        // before the play intent for the single item is started; a null intent
                        // shows a playback error instead.
                        player.setCurrentContainer(container);
                        player.selectItem(index);
                        Intent intent = MediaUtils.createPlayIntent(viewManager.getActivity(), item);
                        if (intent != null) {
                            getContext().startActivity(intent);
                        } else {
                            MediaUtils.showMessage(getContext(), R.string.app_name, R.string.error_playing);
                        }
                    }

                } catch (Exception e) {
                }
            }
        });
        // Kept in a field so each rebuilt list gets the same listener.
        if (scrollListener != null) {
            view.setOnScrollListener(scrollListener);
        }
        // refresh the view type selection
        AdapterView typeView = actionView.getTypeView();
        if (typeView != null) {
            // Keeps the selector in step with the static type, using the ordinal as the position.
            typeView.setSelection(viewType.ordinal());
        }

    }

    /**
     * Only stores the flag; buttons and checkboxes change at the next rebuildView.
     */
    public void setSelectionEnabled(boolean status) {
        this.selectionEnabled = status;
    }

    /**
     * Checks every shown item; adapter must exist, which holds once rebuildView has run.
     */
    public void selectAll() {
        for (MediaItem item : mediaItems) {
            item.setChecked(true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes each checked item from both mediaItems and the container. The walk runs from the
     * last position down, so a removal never shifts an entry not yet visited: with three items
     * where 0 and 2 are checked, position 2 goes, 1 stays, then 0 goes. A BaseContainer removes
     * through removeItem, any other container through its item list. For a MediaFolder the removal
     * sits between beginLoad and finishLoad; an exception stops the walk and is logged, but the
     * adapter is still notified and finishLoad still runs.
     */
    public void deleteSelected() {
        if (observable) {
            ((MediaFolder) container).beginLoad();
        }
        try {
            int pos = mediaItems.size() - 1;
            while (pos >= 0) {
                if (mediaItems.get(pos).isChecked()) {
                    Item item = mediaItems.get(pos).getContent();
                    mediaItems.remove(pos);
                    if (container instanceof BaseContainer) {
                        ((BaseContainer) container).removeItem(item);
                    } else {
                        container.getItems().remove(item);
                    }
                }
                pos--;
            }
        } catch (Exception e) {
            AppLog.logError("ViewMedia", e);
        }
        adapter.notifyDataSetChanged();
        if (observable) {
            ((MediaFolder) container).finishLoad();

        }
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public boolean canGoForward() {
        return false;
    }

    /**
     * The first shown item decides the mode: class Photo starts a slide show over all container items,
     * anything else plays the container from position 0. Does nothing without a renderer
     * controller or with an empty container.
     */
    public void playAll() {
        try {
            PlayToView rc = DeviceManagerImpl.peekInstance().getRendererController();
            List<Item> items = container.getItems();
            if (rc != null && items.size() > 0) {
                if (Photo.class.isAssignableFrom(mediaItems.get(0).getContent().getClass())) {
                    rc.startSlideShow(items, 0);
                } else {
                    rc.setCurrentContainer(container);
                    rc.playAt(0, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getActionView() {
        return actionView;
    }

    @Override
    public View getContentView() {
        return this;
    }

    public int getIconResId() {
        return -1;
    }

    @Override
    public SearchProvider getSearchProvider() {
        return null;
    }

    public String getTitle() {
        return title;
    }

    public ViewManager getViewManager() {
        return this.viewManager;
    }

    public ViewType getViewType() {
        return viewType;
    }

    @Override
    public boolean goBack() {
        return false;
    }

    @Override
    public boolean goForward() {
        return false;
    }

    /**
     * Its onCreate widens the window to the full width; the click handler also sets both
     * dimensions before showing it.
     */
    class FullScreenDialog extends Dialog {

        public FullScreenDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            WindowManager.LayoutParams wlp = getWindow().getAttributes();
            wlp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(wlp);
        }

    }

    /**
     * Each attach rebuilds the list from the container's current items, then registers
     * clearRunnable with the renderer and refreshRunnable with a BaseContainer;
     * onDetachedFromWindow removes both, so a detached page receives neither.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        rebuildView(getContext());
        if (player != null && clearRunnable != null) {
            player.setOnRendererReady(clearRunnable);
        }
        if (container instanceof BaseContainer) {
            ((BaseContainer) container).setRunnable(refreshRunnable);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (player != null && clearRunnable != null) {
            player.removeOnRendererReady(clearRunnable);
        }
        if (container instanceof BaseContainer) {
            ((BaseContainer) container).clearRunnable(refreshRunnable);
        }

    }

    /**
     * Applied to the list built by the next rebuildView, not to the one shown now.
     */
    public void setScrollListener(EndlessScrollListener scrollListener) {
        this.scrollListener = scrollListener;

    }

    /**
     * ViewManagerImpl passes null when this page leaves the screen and itself when the page
     * returns. A MediaFolder listener is added on each return, which also shows the changes made
     * while the page was away, and removed when the page leaves.
     */
    @Override
    public void setViewManager(ViewManager viewManager) {
        this.viewManager = viewManager;
        if (observable) {
            if (viewManager != null) {
                ((MediaFolder) container).addListener(changeListener);
                if (adapter != null) {
                    changeListener.onContainerChanged(container);
                }
            } else {
                ((MediaFolder) container).removeListener(changeListener);
            }
        }
    }

    /**
     * Takes an ordinal: 0 selects GRID and 1 selects LIST. Passing the current ordinal returns at
     * once, and any other unmatched value keeps the type but still rebuilds. With GRID current,
     * setViewType(1) switches to LIST and rebuilds, while setViewType(0) does nothing.
     */
    public void setViewType(int viewType) {
        if (MediaView.viewType.ordinal() == viewType) {
            return;
        }
        switch (viewType) {
            case (0): {
                MediaView.viewType = ViewType.GRID;
                break;
            }
            case (1): {
                MediaView.viewType = ViewType.LIST;
                break;
            }
        }
        rebuildView(getContext());
    }
}
