/*
 * Lists the online content categories held by VividApp and opens an OnlineSourcesView for the
 * tapped one through the ViewManager. The list is filled once the app reports that it is ready.
 */
package com.telleto.vivid.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telleto.vivid.R;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.adapters.IconItemAdapter;
import com.telleto.vivid.browse.Category;

import java.util.logging.Logger;

public class OnlineContentView extends ListView implements ViewPage {
	
	private final static Logger logger = Logger.getLogger(OnlineContentView.class.getName());
	
	private ViewManager viewManager;
	
	/**
	 * Keeps the browser from being pushed more than once per view instance.
	 */
	private boolean browserPushed;
	
	public OnlineContentView(final Context context) {
		super(context);
		
		setCacheColorHint(Color.TRANSPARENT);
		
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					
					// Positions map straight to the category list, since this list has no header.
					// This assumes the categories have not changed since the adapter was set.
					Category category = ((VividApp)getContext().getApplicationContext()).getCategories().get(position);
					OnlineSourcesView sourcesView = new OnlineSourcesView(getContext(), category);
					viewManager.setView(sourcesView);
					
				} catch(Exception e) {
					// On failure the stack trace is printed and no view is opened.
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public boolean goBack() {
		// The page keeps no history of its own, so every navigation query answers false.
		return false;
	}

	@Override
	public boolean canGoForward() {
		return false;
	}

	@Override
	public boolean canGoBack() {
		return false;
	}

	@Override
	public boolean goForward() {
		return false;
	}
	
	@Override
	public View getActionView() {
		return null;
	}
	
	public int getIconResId() {
		return R.drawable.online;
	}
	
	
	
	@Override
	public SearchProvider getSearchProvider() {
		return null;
	}
	
	@Override
	public View getContentView() {
		return this;
	}
	
	public String getTitle() {
		return getResources().getString(R.string.online_content);
	}
	
	
	
	public ViewManager getViewManager() {
		return viewManager;
	}
	
	
	@Override
	public void setViewManager(final ViewManager viewManager) {
		
		// The field is stored even when it is null, so getViewManager reports the detach.
		this.viewManager = viewManager;
		
		if(viewManager == null) {
			return;
		}
		
		final VividApp vividApp = (VividApp)getContext().getApplicationContext();
		
		// Content is chosen once the app is ready, and each non-null call schedules this again.
		// When ViewManagerImpl.isEnabled(), a browser for the first media site is pushed instead,
		// which needs at least one site; that happens once, and a return to this
		// page lists the categories.
		vividApp.runWhenReady(new Runnable() {
			@Override
			public void run() {
				
				if(ViewManagerImpl.isEnabled() && !browserPushed) {
					browserPushed = true;
					BrowserView view = new BrowserView(getContext());
					// The browser opens the first media site, taken from index 0.
					view.setMediaSite(vividApp.getMediaSites().get(0));
					viewManager.pushView(view);
				} else {
					// Each run builds a new adapter over the current categories.
					setAdapter(new IconItemAdapter(getContext(), R.layout.container_item_view, vividApp.getCategories()));
				}
				
			}
		});
	}
}
