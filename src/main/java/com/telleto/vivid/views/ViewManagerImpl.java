/*
 * Keeps the app's page history in a ViewFlipper and routes navigation, titles, progress, the
 * loading indicator, search and the action bar around the page shown. Each ViewPage is stored as a
 * tag on its content view, and getCurrentView reads that tag from the flipper's displayed child.
 * Every page change calls setViewManager(null) on the leaving page and setViewManager(this) on the
 * arriving one, and then refreshActionBar puts in the new page's action view and search provider.
 * appContext, settings and the view factory are static and shared by all instances; init or the
 * constructor must set appContext before getViewFactory first builds the factory.
 */
package com.telleto.vivid.views;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.telleto.AppLog;
import com.telleto.vivid.AppSettings;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.ViewFactory;
import com.telleto.vivid.ViewFactoryImpl;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.browse.MediaSite;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ViewManagerImpl implements ViewManager {

    private static final Logger logger = Logger.getLogger(ViewManagerImpl.class.getName());
    private static boolean enabled;
    private TextView titleView;
    private ViewGroup container;
    private ProgressBar progressBar;
    private ViewFlipper flipper = null;
    private Activity activity;
    private Context context;
    SearchController searchController;
    /**
     * Written by showLoading and hideLoading on the UI thread.
     */
    private boolean loading;
    private static AppSettings settings;
    static Context appContext;
    private AdEventListener viewChangeListener;
    private MenuItem searchMenuItem;
    private View loadingView;
    private SuggestionView suggestionView;
    private static ViewFactory viewFactory;

    /**
     * requestWindowFeature has to run before the activity sets its content, so this object must be
     * built before that; it also fills appContext and the view factory if they are still unset.
     */
    public ViewManagerImpl(Activity activity, Context context, boolean hasProgress) {
        logger.setLevel(Level.SEVERE);
        this.activity = activity;
        this.context = context;
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        activity.requestWindowFeature(Window.FEATURE_PROGRESS);
        getViewFactory();
        logger.info("ViewManager created");
    }

    /**
     * Called by the activity before the first ViewManagerImpl, so that getViewFactory has the
     * application context.
     */
    public static void init(Activity activity) {
        appContext = activity.getApplicationContext();
    }

    public static void setSettings(AppSettings settings) {
        ViewManagerImpl.settings = settings;
    }

    /**
     * setTitle is not used, so setView and pushView both end in the same addContent.
     */
    private void showView(ViewPage view, boolean setTitle) {
        addContent(view);
    }

    /**
     * Steps back only when there are at least two pages and one before the shown one; the leaving
     * page is detached and the previous page attached before layout is requested. Otherwise it
     * returns false and changes nothing.
     */
    private boolean goPrevious(ViewFlipper flipper) {

        if (flipper.getChildCount() >= 2 && flipper.getDisplayedChild() != 0) {
            ViewPage currentView = (ViewPage) flipper.getCurrentView().getTag(R.id.viewTag);
            currentView.setViewManager(null);
            flipper.showPrevious();
            currentView = (ViewPage) flipper.getCurrentView().getTag(R.id.viewTag);
            currentView.setViewManager(this);
            flipper.requestLayout();
            return true;
        }
        return false;
    }

    /**
     * Returns false when the last page is shown; otherwise it detaches the current page, shows the
     * next one and attaches it.
     */
    private boolean goNext(ViewFlipper flipper) {
        int i = flipper.getDisplayedChild();
        if (i >= flipper.getChildCount() - 1) {
            return false;
        }
        ViewPage currentView = (ViewPage) flipper.getCurrentView().getTag(R.id.viewTag);
        currentView.setViewManager(null);
        flipper.showNext();
        currentView = (ViewPage) flipper.getCurrentView().getTag(R.id.viewTag);
        currentView.setViewManager(this);
        flipper.requestLayout();

        return true;
    }

    public static AppSettings getSettings() {
        return settings;
    }

    public static final boolean isEnabled() {
        return enabled;
    }

    /**
     * Built lazily from appContext on the first call from any instance or from MediaView, then
     * reused.
     */
    public static ViewFactory getViewFactory() {
        if (viewFactory == null) {
            viewFactory = new ViewFactoryImpl(appContext);
        }
        return viewFactory;
    }

    /**
     * @see ViewManager#getCurrentView()
     */
    @Override
    public ViewPage getCurrentView() {
        if (flipper != null && flipper.getChildCount() > 0) {
            // The tag set in addContent maps the displayed child back to its page.
            return (ViewPage) flipper.getCurrentView().getTag(R.id.viewTag);
        }
        return null;
    }

    @Override
    public void showToastResource(int strId) {
        showToast(context.getString(strId));
    }

    /**
     * Creates the search controller once and connects it to the suggestion view. On a search, text
     * that MediaUtils accepts as a URL is normalized, and anything else becomes the controller's
     * search URL. A site the controller reports as selected wins over that URL; otherwise a site
     * is built from the URL's domain and path, and its path is opened.
     */
    public void setupSearch(final MenuItem searchItem, final SuggestionView suggestion) {
        this.suggestionView = suggestion;
        this.searchMenuItem = searchItem;
        if (this.searchController == null) {
            searchController = new GoogleSearchProvider(activity);
            searchController.setSearchCallback(new SearchCallback() {
                @Override
                public void onSearch(String searchText) {
                    String url;
                    if (MediaUtils.isUrl(searchText)) {
                        url = MediaUtils.normalizeUrl(searchText);
                    } else {
                        url = searchController.getSearchUrl(searchText);
                    }
                    MenuItemCompat.collapseActionView(searchItem);

                    AppLog.logEvent("searches", searchText, url);
                    MediaSite site = searchController.getSelectedSite();
                    if (site == null) {
                        String domain = MediaUtils.getDomain(url);
                        site = new MediaSite();
                        site.setName(domain);
                        site.setPath(url);
                    }
                    ViewManagerImpl.this.openUrl(site.getPath());
                }
            });
        }
        // Focus on the suggestion view forces the soft keyboard open, and losing focus hides it.
        suggestion.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean gotFocus) {
                if (v != suggestion) {
                    return;
                }
                if (gotFocus) {
                    InputMethodManager inputMgr = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.showSoftInput(suggestion, InputMethodManager.SHOW_FORCED);

                } else {
                    InputMethodManager inputMgr = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(suggestion.getWindowToken(), 0);
                }
            }
        });
        // suggestionView is assigned above, which setSearchProvider needs.
        this.setSearchProvider(searchController);
    }

    public void setLoadingView(View view) {
        this.loadingView = view;
    }

    public void setActionBar(ViewGroup container, MenuItem action) {
        this.container = container;
        if (action != null) {
            action.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return goForward();
                }
            });
        }
        refreshActionBar();
    }

    public void setProgressBar(ProgressBar view) {
        this.progressBar = view;
    }

    public void setTitleView(TextView view) {
        titleView = view;
    }

    @Override
    public void setView(ViewPage view) {
        showView(view, false);
    }

    /**
     * suggestionView must be set by setupSearch before this is called.
     */
    public void setSearchProvider(SearchProvider provider) {
        suggestionView.setProvider(provider);
    }

    public void setViewChangeListener(AdEventListener listener) {
        this.viewChangeListener = listener;
    }

    @Override
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Opens the url in a browser view once the app is ready.
     */
    public void loadUrl(final String url, final boolean autoSend) {
        if (url == null) {
            return;
        }
        final VividApp app = (VividApp) activity.getApplicationContext();
        // Deferred until the app reports ready. The same-URL check ignores case, so a URL that
        // differs from the shown one only in letter case is not reopened.
        app.runWhenReady(new Runnable() {
            @Override
            public void run() {

                // check if we're already viewing this url
                if (getCurrentView() instanceof BrowserView) {
                    BrowserView browser = (BrowserView) getCurrentView();
                    if (browser.getWebView() != null && browser.getWebView().getUrl() != null) {
                        if (browser.getWebView().getUrl().equalsIgnoreCase(url)) {
                            return;
                        }
                    }
                }
                // show the browser view for showing the page in
                BrowserView view = new BrowserView(activity);
                // check if we know about this url
                MediaSite site = app.resolveMediaSite(url);
                view.setMediaSite(site, url);
                view.setAutoSend(autoSend);
                addContent(view);
            }
        });
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public void setProgress(int value) {
        // 100 hides the bar and any other value shows it; refreshActionBar passes 100 after each
        // page change.
        if (this.progressBar != null) {
            progressBar.setProgress(value);
            progressBar.setVisibility(value == 100 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void pushView(ViewPage view) {
        showView(view, true);
    }

    public void showToast(String message) {
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    /**
     * Makes view the newest page: the current page is detached, pages after the shown one are
     * dropped, view is appended and shown, and the history is cut to ten by dropping the oldest. A
     * null view is ignored, and any exception is logged instead of thrown. The first page added
     * also clears the splash screen, which requires the activity to be a MainActivity.
     */
    public void addContent(ViewPage view) {
        if (view == null) {
            return;
        }
        try {
            ViewPage current = getCurrentView();
            boolean firstPage = false;
            if (current != null) {
                current.setViewManager(null);
            } else {
                firstPage = true;
            }
            View vw = view.getContentView();
            vw.setTag(R.id.viewTag, view);

            // A container with no parent is not visible yet: the page waits in it until it is placed.
            getViewContainer();
            // set the title to null
            setTitle(null);
            // A page already in the flipper is taken out first, because adding a view that still
            // has a parent throws; re-adding an old page moves it to the end.
            if (vw.getParent() == flipper) {
                flipper.removeView(vw);
            }
            // now lets add the item
            view.setViewManager(this);
            // Remove every page from ViewFlipper for current position +1.
            int i = flipper.getDisplayedChild();
            // With five pages and the third shown (index 2), indexes 4 and 3 are removed, view is
            // added as index 3, and showNext displays it.
            if (i < flipper.getChildCount() - 1) {
                for (int v = flipper.getChildCount() - 1; v > i; v--) {
                    flipper.removeViewAt(v);
                }
            }
            flipper.addView(vw);
            flipper.showNext();
            // keep a 10 view max
            if (flipper.getChildCount() > 10) {
                flipper.removeViewAt(0);
            }
            if (viewChangeListener != null) {
                viewChangeListener.onViewChanged(view, null);
            }
            refreshActionBar();
            if (firstPage) {
                // hide the splash screen
                MainActivity main = (MainActivity) activity;
                main.clearSplash();
            }

        } catch (Exception e) {
            AppLog.logError(this, e);
        }
    }

    public void openUrl(String url) {
        loadUrl(url, false);
    }

    /**
     * The page gets the first chance while shown, then again if it reports canGoBack; only then
     * does the flipper step back. Ends in popView, which always returns true.
     */
    @Override
    public boolean goBack() {
        ViewPage currentView = getCurrentView();
        // isShown requires the page and all its ancestors to be visible, so a hidden page does not
        // get the first chance.
        if (currentView != null && currentView.getContentView().isShown()) {
            if (currentView.goBack()) {
                return true;
            }
        }
        currentView = getCurrentView();
        if (currentView != null && currentView.canGoBack()) {
            return currentView.goBack();
        }
        return popView();
    }

    @Override
    public void showLoading() {
        // Posted to the UI thread, so it can be called from any thread; nothing happens until a
        // loading view is set.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                    loading = true;
                }
            }
        });
    }

    @Override
    public void hideLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                    loading = false;
                }
            }
        });
    }

    /**
     * Creates the flipper on first use with a slide-in animation; goForward and popView use the
     * field directly, so a page must be added before they are called.
     */
    public ViewGroup getViewContainer() {
        if (flipper == null) {
            flipper = new ViewFlipper(context);
            flipper.setInAnimation(context, android.R.anim.slide_in_left);
        }
        return flipper;
    }

    /**
     * The page handles the step when it reports canGoForward; otherwise the flipper moves to the
     * next page in the history, if there is one.
     */
    public boolean goForward() {
        ViewPage currentView = getCurrentView();
        // allow the current page to handle it
        if (currentView != null && currentView.canGoForward()) {
            return currentView.goForward();
        }
        if (goNext(flipper)) {
            refreshActionBar();
            return true;
        }
        return false;
    }

    /**
     * When the flipper is on screen with at least two pages, its parent is made visible before
     * stepping back, the title is cleared and the listener is told of the new page. Otherwise a
     * step back is still tried, and goPrevious refuses it below two pages.
     */
    public boolean popView() {
        if (flipper.isShown() && flipper.getChildCount() >= 2) {
            try {
                // get the parent for this and make sure it's visible
                View parent = (View) flipper.getParent();
                if (parent != null) {
                    parent.setVisibility(View.VISIBLE);
                }
                goPrevious(flipper);
                setTitle(null);
                if (viewChangeListener != null) {
                    viewChangeListener.onViewChanged(getCurrentView(), null);
                }
            } catch (Exception e) {
                AppLog.logError(this, e);
            }

            refreshActionBar();
            return true;
        }
        if (goPrevious(flipper)) {
            refreshActionBar();
        }
        return true;
    }

    /**
     * Does nothing until setupSearch has set the menu item.
     */
    public void hideKeyboard() {
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(suggestionView.getWindowToken(), 0);
        }
    }

    /**
     * Needs the container from setActionBar. Replaces the bar's content with the current page's
     * action view, closes search, and installs the page's search provider, or the default one when
     * the page has none.
     */
    public void refreshActionBar() {
        if (container == null) {
            return;
        }
        View view = getCurrentActionView();
        container.removeAllViews();
        if (view != null) {
            container.addView(view);
        }
        hideKeyboard();
        if (getCurrentView() != null) {
            SearchProvider provider = getCurrentView().getSearchProvider();
            if (provider == null) {
                provider = getDefaultSearchProvider();
            }
            setSearchProvider(provider);
        }
        this.setProgress(100);
    }

    public View getCurrentActionView() {
        if (getCurrentView() != null) {
            return getCurrentView().getActionView();
        }
        return null;
    }

    public SearchProvider getDefaultSearchProvider() {
        return searchController;
    }

}
