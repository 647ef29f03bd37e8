/*
 * Acts as the root page of the app's view stack: it owns a home view and an online-content view
 * built up front, and switches the ViewManager it is given between media pages built from the
 * app's containers. setViewManager must run before the show and open methods, which call the
 * stored manager directly. reportAppInfo defers its work until the application is ready, then
 * points DeviceMedia at the purchase image URL and opens the landing feed through
 * OnlineSourcesView. The ViewPage callbacks describe a page with no back or forward history, no
 * action view and no search.
 */
package com.telleto.vivid.views;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.FrameLayout;

import com.telleto.AppLog;
import com.telleto.vivid.R;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.browse.BaseContainer;
import com.telleto.vivid.browse.Category;
import com.telleto.vivid.browse.DeviceMedia;
import com.telleto.vivid.browse.MediaSite;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.browse.RecentContainer;
import com.telleto.vivid.devices.DeviceManagerImpl;

import org.jupnp.support.model.container.Container;

public class MainView extends FrameLayout implements ViewPage
    {
    Activity activity;
    Context context;
    private ViewManager viewManager;

    /**
     * Created fresh on each reportAppInfo run; holds the feed path handed to
     * OnlineSourcesView.openSite.
     */
    MediaSite feedSource;

    private OnlineContentView appInfoView;
    LocalMediaView homeView;

    public MainView(final Activity activity, final Context context)
        {
        super(context);
        this.activity = activity;
        this.context = context;

        // Both child views are built once here and reused, so showHome and setViewManager hand
        // over these same instances.
        this.homeView = new LocalMediaView(context);
        this.appInfoView = new OnlineContentView(context);
        }

    @Override
    public void onAttachedToWindow()
        {
        super.onAttachedToWindow();
        }

    public void reportAppInfo()
        {
        final VividApp app = (VividApp)activity.getApplicationContext();
        // The body reads the purchase image URL, landing URL and categories from the app, so it
        // runs through runWhenReady rather than immediately.
        app.runWhenReady(new Runnable()
            {
            @Override
            public void run()
                {
                DeviceMedia.setSource(app.getPurchaseImageUrl());

                feedSource = new MediaSite();

                String landingUrl = app.getLandingPageUrl();

                String pkgName = activity.getPackageName();
                // Stays "0" when the package lookup throws NameNotFoundException, so the feed
                // request still carries a version parameter.
                String version = "0";
                try
                    {
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(pkgName, 0);
                    version = packageInfo.versionName;
                    }
                catch (PackageManager.NameNotFoundException nnfe)
                    {
                    }

                // load feed
                if (landingUrl != null && landingUrl.length() != 0
                    && activity.getIntent() != null)
                    {
                	// With landing path L, package p and version 2.1 the path becomes
                	// L?app=p&v=2.1; the feed is opened only when the URL is non-empty and the
                	// activity has an intent.
                	feedSource.setPath(landingUrl + "?app="+pkgName+"&v="+version);
                    OnlineSourcesView.openSite(viewManager, feedSource, getContext());
                    }

                if (app.getCategory("promote") != null)
                    {
                    }
                }
            });
        }

    public ViewManager getViewManager()
        {
        return viewManager;
        }

    @Override
    public void setViewManager(ViewManager viewManager)
        {
        // A null argument keeps the manager already stored, so a later call with null still pushes
        // the online-content view onto the earlier manager.
        if (viewManager != null)
            this.viewManager = viewManager;

        // The online-content view is pushed only when ViewManagerImpl reports itself enabled, and
        // each such call pushes it again.
        if (ViewManagerImpl.isEnabled())
            {
            if (this.viewManager != null)
                this.viewManager.pushView(this.appInfoView);
            }
        }

    public void showServers()
        {
        VividApp app = (VividApp)activity.getApplicationContext();
        // Uses the category at index 1 of the app's list, so the list needs at least two entries,
        // and the cast expects that entry to be a Category.
        OnlineSourcesView serversView = new OnlineSourcesView(context, (Category)app.getCategories().get(1));
        viewManager.setView(serversView);
        }

    public void showHome()
        {
        viewManager.setView(homeView);
        }

    public void openSource(final int index)
        {
        try
            {
            Container container = DeviceMedia.getInstance();

            // Index -1, or any index past the last child, leaves the root DeviceMedia container
            // selected; with three children, index 2 opens the third.
            if (index != -1 && index < container.getContainers().size())
                container = (Container)container.getContainers().get(index);

            DeviceManagerImpl.peekInstance().getLocalDevice();

            ViewPage view = new ContainerView(context, container);
            // Containers that have sub-containers get a ContainerView for further browsing; leaf
            // containers get a MediaView titled with the container's own title instead.
            if (container.getContainers().size() > 0)
                {
                viewManager.setView(view);
                }
            else
                {
                view = new MediaView(context, container, container.getTitle());
                ((MediaView)view).setSelectionEnabled(container instanceof BaseContainer ? ((BaseContainer)container).isLocked() : false);
                viewManager.setView(view);
                }
            }
        catch (Exception ex)
            {
            // Any failure while resolving or showing the container is logged under this tag
            // instead of reaching the caller.
            AppLog.logException("ViewSources", ex);
            }
        }

    public void showQueue()
        {
        // Queue and recent pages wrap the container returned by getInstance in a MediaView with
        // selection enabled, titled from a string resource.
        QueueContainer queue = QueueContainer.getInstance();

        MediaView queueView = new MediaView(context, queue, context.getString(R.string.queue));
        queueView.setSelectionEnabled(true);

        viewManager.setView(queueView);
        }

    public void showRecent()
        {
        RecentContainer recent = RecentContainer.getInstance();

        MediaView recentView = new MediaView(context, recent, context.getString(R.string.recent));
        recentView.setSelectionEnabled(true);

        viewManager.setView(recentView);
        }


    public String getTitle()
        {
        return getResources().getString(R.string.app_name);
        }

    public int getIconResId()
        {
        return -1;
        }

    @Override
    public View getContentView()
        {
        return this;
        }

    @Override
    public View getActionView()
        {
        return null;
        }

    @Override
    public SearchProvider getSearchProvider()
        {
        return null;
        }

    @Override
    public boolean canGoBack()
        {
        return false;
        }

    @Override
    public boolean canGoForward()
        {
        return false;
        }

    @Override
    public boolean goBack()
        {
        return false;
        }

    @Override
    public boolean goForward()
        {
        return false;
        }
    }
