/*
 * Hosts a WebView page that watches what the page loads, finds playable video or audio URLs, and
 * hands them to the renderer controller to play or queue. Media is found in two ways: scripts
 * injected at page start, mid-load and page finish call back through the "playto" JavaScript
 * interface, and probeUrl sends every eligible GET the WebView makes as its own request to check
 * its content type. Both paths meet in play(), which resolves playlists, checks the content type,
 * and then either starts playback or shows the pulsing send/queue toolbar. Per-page state (ad
 * count, video flags, script flag, request headers, icon flag) is reset in onPageStarted and
 * filled as the page loads. JavaScript-interface and network callbacks run off the UI thread, so
 * UI changes are posted through the activity or messageHandler.
 */
package com.telleto.vivid.views;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telleto.AppLog;
import com.telleto.vivid.AdSupportedScreen;
import com.telleto.vivid.DirectStream;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.PlayToView;
import com.telleto.vivid.PlaylistReader;
import com.telleto.vivid.PlaylistReaderImpl;
import com.telleto.vivid.R;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.browse.MediaSite;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.browse.RecentContainer;
import com.telleto.vivid.devices.DeviceManagerImpl;

import org.jupnp.util.MimeType;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserView extends FrameLayout implements ViewPage
{
	/**
	 * Set to SEVERE in the constructor, so the info and fine lines in this class are normally
	 * dropped.
	 */
	private final static Logger logger = Logger.getLogger(BrowserView.class.getName());

	public final static int LOAD_URL = 101;
	/**
	 * Shared by every instance; each view writes to it only while attached, so the active view
	 * owns the address bar.
	 */
	private static SuggestionView addressView;
	private static Pattern pageResourcePattern = Pattern.compile("([^\\s]+(\\.(?i)(js|html|css|png|jpeg|ico|jpg|gif|svg|woff|bmp|ttf)[^\\w]*)[^\\s]*)");
	/**
	 * Loaded once from the app icon by the first view built and reused by all later views.
	 */
	private static Bitmap defaultPoster;
	private static long retryDelayMs = 5000l;
	/**
	 * Captured from the WebView's default settings in each constructor; setMediaSite uses it when
	 * a site names no agent.
	 */
	static String userAgent;
	private View actionView;
	VividApp app;
	MimeType mediaInfo;
	String baseUrl;
	String pageTitle;
	String thumbUrl;
	String currentUrl;
	MediaSite currentSite;
	boolean autoSend;
	/**
	 * True between onPageStarted and onPageFinished; a finish with no matching start resets the
	 * video flags.
	 */
	boolean pageLoading;
	/**
	 * Holds the last value from setNumVideos: -2 means reset, -1 means pending, 0 or more means
	 * videos found.
	 */
	int numVideos = 0;
	int numAds = 0;
	long lastTimestamp = 0l;
	/**
	 * Cleared at page start and set by insertScripts, so the mid-load injection in
	 * onProgressChanged happens at most once per page.
	 */
	boolean scriptsInserted = false;
	/**
	 * Starts true, so no favicon is applied until the first onPageStarted clears it.
	 */
	boolean iconSet = true;
	/**
	 * Built on the thread that creates the view, so posted runnables and messages run there and
	 * may touch the WebView. LOAD_URL carries the URL in obj; 102 and 103 carry thumbnail URLs in
	 * a Bundle.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case LOAD_URL:
				String url = (String) msg.obj;
				loadUrl(url);
				break;
			case 102:
				String imgUrl = msg.getData().getString("src");
				// A 102 message with no "src" falls through to the 103 case and uses its "url"
				// value instead.
				if (imgUrl != null)
				{
					setThumbUrl(imgUrl);
					break;
				}
				// no image source given: fall back to the url
			case 103:
				setThumbUrl(msg.getData().getString("url"));
				break;
			}
		}
	};
	private ViewManager viewManager;
	View toolbarView;
	private String sslHost;
	private boolean sslProceed;
	boolean attached;
	/**
	 * Set when the page first reaches the host matched in onPageFinished, or after a redirect; the
	 * check 500 ms after the next finish reloads once and clears it.
	 */
	boolean reloadPending = false;
	private WebViewEx webView;
	DeviceManagerImpl deviceManager;
	PlayToView player;
	TextView adsLabel;
	ImageButton streamButton;
	ImageButton sendButton;
	ImageButton queueButton;
	/**
	 * Cookie, User-Agent and Referer for the current page, rebuilt by updateRequestHeaders and
	 * cleared at each page start.
	 */
	Map<String, String> requestHeaders = new HashMap<String, String>();
	/**
	 * Set when the page reports -1 videos; while set, the thumbnail script is injected only on the
	 * async pass at page finish.
	 */
	boolean videosPending = false;
	boolean videosFound = false;
	OkHttpClient httpClient = new OkHttpClient();
	AdSupportedScreen controller;

	public BrowserView(Context context)
	{
		super(context);

		// The logger is shared by class name, so every view sets the same level.
		logger.setLevel(Level.SEVERE);
		if (defaultPoster == null)
		{
			defaultPoster = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.appicon)).getBitmap();
		}
		app = ((VividApp) context.getApplicationContext());
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.browser_view, this, false);
		addView(v);
		webView = (WebViewEx) v.findViewById(R.id.webView);
		// Exposes the @JavascriptInterface methods below to page scripts as window.playto; the
		// WebView calls them on a background thread.
		webView.addJavascriptInterface(this, "playto");


		actionView = inflater.inflate(R.layout.browser_action_view, this, false);
		toolbarView = inflater.inflate(R.layout.playto_toolbar_view, this, false);
		addView(toolbarView);

		deviceManager = DeviceManagerImpl.peekInstance();
		player = deviceManager.getRendererController();

		adsLabel = (TextView) findViewById(R.id.adsText);

		streamButton = (ImageButton) actionView.findViewById(R.id.stream);
		if (streamButton != null)
		{
			// Shown only when a renderer was chosen at the time the view was built; it is not
			// updated later.
			streamButton.setVisibility(player.getRenderer() != null ? View.VISIBLE : View.GONE);
			streamButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DirectStream streamer = getDirectStream();
					if (streamer == null)
						return;
					if (!streamer.isSuspended())
					{
						streamer.suspend();
						webView.requestLayout();
					}
					else
					{
						streamer.resume();
					}
				}
			});
		}
		sendButton = (ImageButton) findViewById(R.id.send);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing and then setting the URL makes the player see a change even if the
				// tagged URL equals the last one.
				player.setLastPlayedUrl(null);
				// The tag holds the URL that play() stored when it showed the toolbar.
				player.setLastPlayedUrl((String) sendButton.getTag());

				sendButton.clearAnimation();
				sendAndPlay();

				if (controller != null && controller.isAdReady())
					controller.showAd();

			}
		});

		queueButton = (ImageButton) findViewById(R.id.queue);
		queueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				player.setLastPlayedUrl((String) queueButton.getTag());
				addToQueue();
			}
		});

		toolbarView = findViewById(R.id.toolbar);
		// Stays hidden until play() finds media; insertScripts hides it again for each new
		// injection pass.
		toolbarView.setVisibility(INVISIBLE);

		String databasePath = app.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setAppCachePath(context.getCacheDir().getAbsolutePath());
		webSettings.setBuiltInZoomControls(true);
		// Cached content is used whenever present, even if stale, and the network only on a cache
		// miss.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath(databasePath);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath(context.getCacheDir().getAbsolutePath());
		webSettings.setGeolocationEnabled(false);
		webSettings.setEnableSmoothTransition(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setSaveFormData(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		if (Build.VERSION.SDK_INT >= 21)
		{
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT >= 16)
		{
			webSettings.setAllowUniversalAccessFromFileURLs(false);
			webSettings.setAllowFileAccessFromFileURLs(false);
		}
		CookieManager cm = CookieManager.getInstance();
		CookieManager.setAcceptFileSchemeCookies(true);
		if (Build.VERSION.SDK_INT >= 21)
		{
			cm.setAcceptThirdPartyCookies(webView, true);
		}
		cm.setAcceptCookie(true);
		cm.removeExpiredCookie();
		// Taken before any site-specific agent is set, so it is the WebView's default string.
		userAgent = webSettings.getUserAgentString();
		webView.setWebChromeClient(new WebChromeClient()
{

			public Bitmap getDefaultVideoPoster()
			{
				return defaultPoster;
			}

			public View getVideoLoadingProgressView()
			{
				return super.getVideoLoadingProgressView();
			}

			public void onCloseWindow(WebView window)
			{
				logger.info("onCloseWindow");
				// A window closed by script takes its view off the view manager's stack.
				getViewManager().popView();
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
				super.onConsoleMessage(consoleMessage);
				return true;
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
			{
				logger.info("onCreateWindow: " + isUserGesture);
				// Popups not started by a user gesture are refused.
				if (!isUserGesture)
					return false;
				BrowserView browserView = new BrowserView(getContext());
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				// The new view's WebView receives the window, and the view gets the manager but is
				// not pushed; shouldOverrideUrlLoading offers to push it through the popup
				// snackbar.
				transport.setWebView(browserView.getWebView());
				resultMsg.sendToTarget();
				browserView.setViewManager(getViewManager());

				return true;
			}

			public void onExceededDatabaseQuota(String url, String dbName, long currentQuota,
					long estimatedSize, long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater)
			{
				super.onExceededDatabaseQuota(url, dbName, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
				// Grants a flat 5 MB (5 × 1024 × 1024 = 5,242,880 bytes) whatever size is asked.
				quotaUpdater.updateQuota(5 * 1024 * 1024);

			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				logger.info("onJSAlert: " + message + " " + url);
				// A view with no parent is a popup window that was never shown, so its dialogs are
				// cancelled and not displayed.
				if (getParent() == null)
				{
					result.cancel();
					return true;
				}
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsBeforeUnload(WebView webView, String url, String message, JsResult jsResult)
			{
				// Confirms at once, so pages can never block leaving with a before-unload prompt.
				jsResult.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
			{
				logger.info("onJsConfirm: " + message + " " + url);
				if (getParent() == null)
				{
					result.cancel();
					return true;
				}
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
			{
				logger.info("onJsPrompt: " + message + " " + url);
				if (getParent() == null)
				{
					result.cancel();
					return true;
				}
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				super.onProgressChanged(view, newProgress);
				// Injects scripts once progress passes 50 so media can be found before load ends.
				// The call that injects skips the other branches, so a first jump straight to 100
				// only injects.
				if (newProgress > 50 && !scriptsInserted)
					insertScripts(false);
				else if (newProgress == 100)
				{
					// When ViewManagerImpl.isEnabled() is true the app name is used as the title
					// instead of the page title.
					String t = ViewManagerImpl.isEnabled() ? (String) getResources().getText(R.string.app_name) : view.getTitle();
					setTitle(t);
					onTitleChanged(t);

				}
				else
					onTitleChanged(getContext().getString(R.string.status_loading));
				if (viewManager != null && attached)
					viewManager.setProgress(newProgress);
			}

			@Override
			public void onReceivedIcon(final WebView view, final Bitmap icon)
			{
				super.onReceivedIcon(view, icon);

				updateSiteIcon(view.getUrl(), icon);
			}

			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				super.onReceivedTitle(view, title);
				setTitle(title);
				onTitleChanged(title);
				// The address bar is not overwritten while the user is typing in it.
				if (addressView != null && !addressView.hasFocus() && attached)
					addressView.setText(view.getUrl());
			}

			@Override
			public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed)
			{
				super.onReceivedTouchIconUrl(view, url, precomposed);
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback)
			{
				super.onShowCustomView(view, callback);
			}
		});
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				logger.info("onPageFinished:" + url);
				// A finish with no start (pageLoading already false) resets the video flags as a
				// new page would.
				if (!pageLoading)
					setNumVideos(-2);
				pageLoading = false;

				try
				{
					// A reload is scheduled only the first time the URL moves to a host containing
					// that string from another host; later pages on it do not set the flag.
					if (webView.getUrl() != null && webView.getUrl().contains("youtube.com") &&
							(currentUrl == null || !currentUrl.contains("youtube.com")))
						reloadPending = true;
					currentUrl = webView.getUrl();
					if (currentUrl != null && currentUrl.endsWith("/"))
						currentUrl = currentUrl.substring(0, currentUrl.length() - 1);
					// The async pass injects even if videos were already found, so the page's
					// final DOM is scanned again.
					insertScripts(true);

					messageHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (reloadPending)
							{
								logger.info("onPageFinished + currentUrl:" + currentUrl);

								// The site is resolved again from the trimmed URL before reload()
								// reapplies its user agent and loads it again.
								currentSite = app.resolveMediaSite(currentUrl);
								reloadPending = false;
								reload();
							}
						}
					}, 500);

					updateAdsLabel();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				logger.info("onPageStarted:" + url);
				// A load of about:blank in a shown view is treated as the page going back and pops
				// the view.
				if (viewManager != null && url.equals("about:blank") && getParent() != null)
				{
					logger.info("***** goBack was called****** url is " + url);
					viewManager.popView();
					super.onPageStarted(view, url, favicon);
					return;
				}
				try
				{
					Uri uri = Uri.parse(url);

					// A blocked host opened in a shown view pops it; an unparsable URL only logs
					// and loading goes on.
					if (app.getBlockedHosts().contains(uri.getHost()) && viewManager != null && getParent() != null)
					{
						viewManager.popView();
						return;
					}
				}
				catch (Exception e)
				{
					logger.severe(e.getMessage());
				}
				currentSite = app.resolveMediaSite(url);
				super.onPageStarted(view, url, favicon);

				updateSiteIcon(url, favicon);
				// Icon, ad count, video flags, script flag and headers are all per page, so they
				// are reset here before the early script injection.
				iconSet = false;
				numAds = 0;
				setNumVideos(-2);
				adsLabel.setVisibility(GONE);

				pageLoading = true;
				scriptsInserted = false;
				requestHeaders.clear();
				insertScripts(false);
				if (viewManager != null)
					viewManager.setProgress(1);
			}

			@Override
			public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError)
			{
				Uri uri = Uri.parse(webView.getUrl());
				String host = uri.getHost();

				// Only the last host is remembered: later errors for it repeat the stored choice
				// without asking. Until the dialog is answered, that choice is sslProceed's
				// earlier value, which starts as false.
				if (sslHost != null && sslHost.equals(host))
				{
					if (sslProceed)
					{
						sslErrorHandler.proceed();
					}
					else
					{
						sslErrorHandler.cancel();
					}
					return;
				}

				sslHost = host;
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
				dialogBuilder.setMessage(getContext().getString(R.string.notification_error_ssl_cert_invalid));
				dialogBuilder.setPositiveButton(R.string.c_continue, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						sslErrorHandler.proceed();
						dialogInterface.cancel();
						dialogInterface.dismiss();
						sslProceed = true;
					}
				});
				dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						sslErrorHandler.cancel();
						dialogInterface.cancel();
						dialogInterface.dismiss();
						sslProceed = false;
					}
				});
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
				// AlertDialog buttons exist only after show(), so the colours are set afterwards.
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.md_red_500));
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.md_green_500));
			}

			@Override
			@TargetApi(21)
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
			{
				// Only GET requests are counted, blocked or probed; other methods load untouched.
				if (!request.getMethod().equalsIgnoreCase("get"))
					return null;
				Uri uri = request.getUrl();
				String url = uri.toString();

				// Sites marked to keep ads skip blocking and counting; every request is still
				// probed.
				if (currentSite != null && currentSite.isKeepAds())
				{
					probeUrl(url, request.getRequestHeaders());
					return super.shouldInterceptRequest(view, request);
				}

				if (app.getBlockedHosts().contains(uri.getHost()))
				{
					++numAds;
					// A blocked host is always counted, but emptied only when the "adBlocking"
					// extra is true; the response then has no data stream.
					if ((boolean) app.getExtra("adBlocking"))
						return new WebResourceResponse("text/plain", "UTF-8", null);
				}
				else
					probeUrl(url, request.getRequestHeaders());

				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url)
			{
				// The default request overload calls this string overload, so on API 21 and up
				// this check keeps a request from being counted and probed twice.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
				{
					Uri uri = Uri.parse(url);
					String host = uri.getHost();
					if (app.getBlockedHosts().contains(host))
					{
						++numAds;
						if ((boolean) app.getExtra("adBlocking"))
							return new WebResourceResponse("text/plain", "UTF-8", null);
					}
					probeUrl(url, null);
				}

				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url)
			{
				try
				{
					// Lower-cased once here, so host and prefix checks below are case-insensitive.
					String link = url.toLowerCase();
					logger.info("shouldOverrideUrlLoading:" + link);

					if (link.equals("about:blank"))
					{
						return true;
					}

					if (currentSite != null && currentSite.isKeepAds())
					{
						return false;
					}

					Uri uri = Uri.parse(link);
					String host = uri.getHost();
					if (host == null)
						return false;
					if (app.getBlockedHosts().contains(host))
					{
						return true;
					}
					// Checks the parent domain only for three-label hosts: "ads.example.com" is
					// tested again as "example.com"; deeper hosts are not.
					String[] domain = host.split("\\.");
					if (domain.length == 3 && app.getBlockedHosts().contains(domain[1] + "." + domain[2]))
					{
						return true;
					}
					else if (link.startsWith("market://") || link.startsWith("itms-apps://") || link.contains("play.google.com/store/apps"))
					{

						// App-store links are never loaded here; only those containing this string
						// are handed to an external activity.
						if (link.contains("examplevendor"))
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(link));
							getContext().startActivity(intent);
						}
						return true;
					}
				}
				catch (Exception e)
				{
					logger.severe(e.getMessage());
				}

				// A popup view that was never pushed shows a snackbar offering to push it; the
				// load itself still goes ahead in the hidden view.
				if (viewManager != null && getParent() == null)
				{
					logger.info("Pushing BrowserView created as a window");
					viewManager.getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Snackbar.make(((MainActivity) viewManager.getActivity()).getSnackbarView(), R.string.popup_blocked, Snackbar.LENGTH_LONG)
									.setDuration(10000)
									.setAction(R.string.allow, new OnClickListener()
									{
										@Override
										public void onClick(View view)
										{
											viewManager.pushView(BrowserView.this);
										}
									})
									.show();
						}
					});
				}
				return false;
			}
		});

		controller = app.getCallback();
	}

	/**
	 * Applies a favicon to the address bar's search button once per page, only while attached and
	 * only when the icon's domain matches the page's current domain. Icons are scaled to 48×48
	 * unless already 48 wide. A null icon clears the button but leaves iconSet false, so a later
	 * icon can still be applied.
	 */
	private void updateSiteIcon(final String url, final Bitmap icon)
	{

		try
		{
			if (!iconSet && addressView != null && attached && MediaUtils.getDomain(url).equalsIgnoreCase(MediaUtils.getDomain(webView.getUrl())))
			{
				Bitmap bm = icon;
				if (bm != null && bm.getWidth() != 48)
					bm = MediaUtils.scaleBitmap(icon, 48, 48);

				addressView.getSearchButton().setImageBitmap(bm);

				if (bm != null)
					iconSet = true;
			}

		}
		catch (Exception e)
		{
			AppLog.logError("visits", e);
		}

	}

	public static void setAddressView(SuggestionView addressView)
	{
		BrowserView.addressView = addressView;
	}

	/**
	 * Follows playlist files until the URL is no longer one: .pls, or .m3u but not .m3u8. Passing
	 * audio = true reads the first URL as a playlist whatever its extension. For "a/list.pls" with
	 * which = 1 it returns entry 1; if the list has one entry or fewer it returns the playlist
	 * URL. Any read error returns the URL reached so far.
	 */
	String resolvePlaylist(String url, boolean audio, int which)
	{
		url = resolveUrl(url);
		try
		{
			while (audio || url.contains(".pls") || (url.contains(".m3u") && !url.contains(".m3u8")))
			{
				audio = false;
				PlaylistReader reader = new PlaylistReaderImpl();
				reader.load(url);
				List<String> urls = reader.getUrls();
				if (urls.size() <= which)
					return url;
				url = urls.get(which);
			}
		}
		catch (Exception e)
		{
			return url;
		}
		return url;
	}

	/**
	 * Headers are filled only when the site is unknown or asks for them; otherwise the map stays
	 * empty. Referer is the page URL itself.
	 */
	void updateRequestHeaders()
	{
		String url = webView.getUrl();
		if (url == null)
			return;

		requestHeaders.clear();

		// Cookies
		if (currentSite == null || currentSite.isUseHeaders())
		{
			String cookies = CookieManager.getInstance().getCookie(url);
			if (cookies != null)
				requestHeaders.put("Cookie", cookies);

			// User Agent
			requestHeaders.put("User-Agent", webView.getSettings().getUserAgentString());

			// Referrer
			requestHeaders.put("Referer", url);
		}
	}

	/**
	 * Does nothing here; onProgressChanged and onReceivedTitle call it with status or page titles.
	 */
	void onTitleChanged(String title)
	{
	}

	/**
	 * Playing now is always allowed. Queuing from a site that is not free needs
	 * deviceManager.isSearchReady(), else an upgrade message is shown. A thrown exception also
	 * ends in true.
	 */
	boolean checkPlaybackAllowed(boolean queuing)
	{
		if (!queuing)
			return true;

		try
		{
			if (!currentSite.isFree())
			{
				if (!deviceManager.isSearchReady())
				{

					MediaUtils.showUpgradeMessage(getContext());
					return false;
				}
			}
		}
		catch (Exception e)
		{
		}
		return true;
	}

	public void addToQueue()
	{
		if (!checkPlaybackAllowed(true))
			return;

		Toast.makeText(getContext(), "Added to Queue", Toast.LENGTH_SHORT).show();
		QueueContainer qc = QueueContainer.getInstance();
		// Uses the URL, type, title and thumbnail from the last play() call.
		qc.getOrAddItem(player.getLastPlayedUrl(), mediaInfo, pageTitle, thumbUrl);

		if (player.getCurrentContainer() != qc)
		{
			player.setCurrentContainer(qc);
			// Switching to the queue selects index size − 2; with three items that is index 1.
			player.selectItem(qc.getItems().size() - 2);
		}
	}

	String resolveUrl(String url)
	{
		try
		{
			url = url.trim();
			if (!url.startsWith("/") && url.contains(":"))
				return url;
			String base = baseUrl == null ? webView.getUrl() : baseUrl;
			if (base == null)
				return url;

			URI uri = URI.create(base);
			return uri.resolve(url).toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return url;
	}

	void updateAdsLabel()
	{
		if (numAds == 0 || viewManager == null)
			return;

		// Called from request-interception and JavaScript threads, so the label is changed on the
		// UI thread.
		viewManager.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (numAds > 0)
				{
					adsLabel.setVisibility(VISIBLE);
					adsLabel.setText(String.format("" + getContext().getText(R.string.num_ads), numAds));
				}
			}
		});
	}

	/**
	 * The sync pass (async false) is skipped once the page reported videos, so later progress
	 * events do not inject again. Every injected string must start with the "javascript:" prefix
	 * runJavascript strips. Headers are rebuilt at the end so play() and probes use the current
	 * cookies.
	 */
	void insertScripts(boolean async)
	{
		if (!async && videosFound)
			return;
		try
		{
			String url = currentUrl;
			logger.info("Inserting Scripts: " + numVideos);
			if (viewManager != null)
			{
				viewManager.getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						toolbarView.setVisibility(INVISIBLE);
					}
				});
			}
			if (autoSend)
				runJavascript("javascript:{window._playtoAutoPlay = true;}");

			if (currentSite != null)
			{
				String extractor = currentSite.getInsertScript();
				if (extractor != null)
				{
					runJavascript(extractor);
				}
			}

			if ((async || !videosPending) && app.getThumbScript() != null)
				runJavascript(app.getThumbScript());

			if (app.getVideoScript() != null)
				runJavascript(app.getVideoScript());

			if (app.getAudioScript() != null)
				runJavascript(app.getAudioScript());

			logger.info("inserted = true; from url: " + url);

			scriptsInserted = true;
			updateRequestHeaders();

		}
		catch (Exception e)
		{
			logger.severe("Inserting scripts failed: " + e.getMessage());
		}
	}


	void runJavascript(String js)
	{
		// evaluateJavascript takes bare code, so the 11-character "javascript:" prefix is cut off;
		// older versions load the whole string as a URL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			webView.evaluateJavascript(js.substring(11), null);
		else
			loadUrl(js);
	}

	@Override
	public boolean canGoBack()
	{
		return webView.canGoBack();
	}

	@Override
	public boolean canGoForward()
	{
		return webView.canGoForward();

	}

	public int getIconResId()
	{
		return -1;
	}

	void loadUrl(String url)
	{
		try
		{
			webView.loadUrl(url);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public View getActionView()
	{
		return actionView;
	}

	@Override
	public View getContentView()
	{
		return this;
	}

	DirectStream getDirectStream()
	{
		try
		{
			if (player == null)
				return null;
			return player.getDirectStream();
		}
		catch (Exception e)
		{
			AppLog.logError("Device", e);
		}
		return null;
	}

	@JavascriptInterface
	public String getFeature(String name)
	{
		// Lets page scripts read app extras; a missing extra comes back as an empty string, not
		// null.
		Object value = app.getExtra(name);
		return value != null ? value.toString() : "";
	}

	@Override
	public SearchProvider getSearchProvider()
	{
		return null;
	}

	public String getTitle()
	{
		// Falls back to the site title when the WebView has no title yet.
		return webView.getTitle() != null ? webView.getTitle() : currentSite.getTitle();
	}

	public ViewManager getViewManager()
	{
		return viewManager;
	}

	public WebView getWebView()
	{
		return webView;
	}

	@Override
	public boolean goBack()
	{
		try
		{
			// Stops the current load first so a half-loaded page does not keep running during
			// navigation.
			webView.stopLoading();
			if (webView.canGoBack())
			{
				// Clears the page's load and unload handlers so they do not run as it is left.
				runJavascript("javascript:{ try {window.onload = window.onunload = window.onpageshow = window.onpopstate = window.onbeforeunload = null;}catch(e){}}}");
				webView.goBack();
				return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	@Override
	public boolean goForward()
	{
		try
		{
			webView.stopLoading();
			if (webView.canGoForward())
			{
				webView.goForward();
				return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		this.requestLayout();
	}

	@JavascriptInterface
	public boolean play(String url)
	{
		return play(url, "video");
	}

	@JavascriptInterface
	public boolean play(String url, String mediaType)
	{
		// autoSend is passed on as the queuing flag and cleared after, so it applies to one call
		// only.
		boolean result = play(url, mediaType, this.autoSend);
		this.autoSend = false;
		return result;
	}

	@JavascriptInterface
	public boolean play(String url, String mediaType, boolean queuing)
	{
		return play(url, mediaType, queuing, false);
	}

	@JavascriptInterface
	public boolean play(String url, String mediaType, boolean queuing, boolean audioOnly)
	{
		return play(url, mediaType, queuing, audioOnly, requestHeaders);
	}

	/**
	 * Entry point for script and probe detections. An empty URL or a view with no manager is
	 * rejected. Playlists are resolved first, then the content type is checked with the page
	 * headers, and without them if that fails or looks like text. The same URL as the last played
	 * skips the check and keeps the earlier mediaInfo. Returns true once work is scheduled, not
	 * when playback starts.
	 */
	@JavascriptInterface
	public boolean play(final String url, final String mediaType, final boolean queuing, final boolean audioOnly, final Map<String, String> headers)
	{
		logger.info("Browserview::play" + mediaType + ": " + url);

		if (viewManager == null)
		{
			logger.info("viewManager is null");
			return false;
		}

		if (url == null || url.isEmpty())
		{
			logger.info("url is null");
			return false;
		}

		final String mediaUrl = resolvePlaylist(url, false, 0);

		// A page that has not started loading (a new window) has no site yet.
		if (currentSite == null)
			currentSite = app.resolveMediaSite(webView.getUrl());
		// Sites that do not use headers are checked with an empty header map.
		boolean inspectHeaders = currentSite.isUseHeaders();

		final boolean sameAsLast = mediaUrl.equals(player.getLastPlayedUrl());

		if (!sameAsLast)
		{
			MimeType info = MediaUtils.getContentType(mediaUrl, inspectHeaders ? headers : new HashMap<String, String>());
			// Try again with no headers, just to make sure
			if (info == null || info.getType().contains("text"))
			{
				info = MediaUtils.getContentType(mediaUrl, null);
				inspectHeaders = false;
			}

			// Text content types, such as an HTML error page, count as no media found.
			if (info == null || info.getType().contains("text"))
			{
				MediaUtils.showMessage(getContext(), getContext().getString(R.string.video_not_found),
						getContext().getString(R.string.video_not_found_message) + ": " + info);
				return false;
			}
			mediaInfo = info;
		}
		final boolean passHeaders = inspectHeaders;

		// Touches views and the player, so it runs on the UI thread; callers reach here from
		// JavaScript and network threads.
		viewManager.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Inline-play sites, audio-only hits, unattached views and repeated URLs only
					// show the pulsing toolbar and wait for the user; other hits start playback at
					// once.
					if (currentSite.isPlayInline() || audioOnly || !attached || sameAsLast)
					{
						sendButton.setTag(mediaUrl);
						queueButton.setTag(mediaUrl);

						toolbarView.setVisibility(VISIBLE);
						Animation a = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
						// fade_out repeated in reverse without end makes the send button pulse
						// every 1.5 s until its click clears it.
						a.setDuration(1500);
						a.setRepeatCount(Animation.INFINITE);
						a.setRepeatMode(Animation.REVERSE);
						sendButton.startAnimation(a);
						if (controller != null)
							controller.loadAd();
					}
					else
						player.playFromSite(currentSite, mediaUrl, baseUrl != null ? baseUrl : currentUrl, pageTitle, thumbUrl,
								mediaInfo, queuing, passHeaders ? headers : new HashMap<String, String>(), null);

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		return true;
	}

	@JavascriptInterface
	public boolean playAudio(String url)
	{
		return play(url, "audio", false, true);
	}

	@JavascriptInterface
	public boolean playAudioPlaylist(String url)
	{
		logger.info("playAudioPlaylist: " + url);
		// audio = true makes resolvePlaylist read this URL as a playlist even without a playlist
		// extension, then play resolves the chosen entry again.
		return playAudio(resolvePlaylist(url, true, 0));
	}

	@JavascriptInterface
	public boolean playVideoPlaylist(String url, int which)
	{
		logger.info("playVideoPlaylist: " + url);
		return play(resolvePlaylist(url, true, which));
	}

	/**
	 * Sends any eligible GET as a separate request through OkHttp to learn its content type, with
	 * the same headers when given. Skipped when deep inspect is off, for non-http URLs, anything
	 * containing ".ts", page resources, about:blank, and the last played URL. The callback runs on
	 * an OkHttp thread.
	 */
	public void probeUrl(final String url, final Map<String, String> headers)
	{
		if (!app.isDeepInspect())
			return;

		if (!url.startsWith("http") || url.contains(".ts") || pageResourcePattern.matcher(url).matches() || url.equals("about:blank"))
			return;

		if (player != null && url.equals(player.getLastPlayedUrl()))
			return;

		try
		{
			Request.Builder builder = new Request.Builder().url(url);


			if (headers != null)
			{
				for (Map.Entry<String, String> h : headers.entrySet())
				{
					builder.addHeader(h.getKey(), h.getValue());
				}
			}
			httpClient.newCall(builder.get().build()).enqueue(new Callback()
					{
						@Override
						public void onFailure(Call call, IOException e)
						{
							logger.warning("Failure: " + e.getMessage());
						}

						@Override
						public void onResponse(Call call, Response response)
						{
							logger.fine("Success: " + url);
							try
							{
								String mimeType = "text/plain";
								// The case-insensitive map makes "Content-Type" lookups work
								// whatever case the server used.
								Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
								for (int i = 0; i < response.headers().size(); ++i)
								{
									responseHeaders.put(response.headers().name(i), response.headers().value(i));
								}
								String contentType = responseHeaders.get("content-type");
								if (contentType == null)
									contentType = responseHeaders.get("Content-Type");
								if (contentType != null)
								{
									logger.fine(contentType);
									// Keeps only the part before the first ";": "video/mp4;
									// codecs=avc1" gives "video/mp4".
									String[] tokens = contentType.split(";");
									if (tokens.length > 0)
										mimeType = tokens[0].trim();
									logger.fine("mimeType: " + mimeType);
									// MP4 and HLS types go to play() as video and any audio type
									// as audio-only; other types are ignored.
									if (mimeType.startsWith("video/mp4") || mimeType.startsWith("application/x-mpegURL") || mimeType.startsWith("application/vnd.apple.mpegurl"))
									{

										play(url, "video", false, false, headers);
									}
									else if (mimeType.startsWith("audio"))
									{
										play(url, "audio", false, true, headers);
									}
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							finally
							{
								// Closes the response even when parsing fails, so the connection
								// is released.
								response.close();
							}
						}

					}
					);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void redirect(final String url)
	{
		// Called on a JavaScript thread, so the WebView is read and changed through
		// messageHandler.
		messageHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (url == null || url.length() <= 0)
						return;
					logger.info("Redirecting: " + url);

					String link = resolveUrl(url);
					// Redirecting to the page already shown does nothing.
					if (link.equals(webView.getUrl()))
						return;

					// The page being left becomes the referrer and the base for resolving relative
					// URLs.
					baseUrl = webView.getUrl();
					if (getViewManager() == null)
					{
						setMediaSite(app.resolveMediaSite(link), link);
						reloadPending = true;
					}
					else if (getViewManager().getCurrentView() == BrowserView.this)
					{
						BrowserView browserView = new BrowserView(getContext());
						browserView.baseUrl = webView.getUrl();
						browserView.pageTitle = webView.getTitle();
						browserView.setMediaSite(app.resolveMediaSite(link), link);
						getViewManager().pushView(browserView);
						// Set after setMediaSite has queued the delayed load, so the reload check
						// runs after that load finishes.
						browserView.reloadPending = true;
					}
				}
				catch (Exception e)
				{
					logger.severe("Could not redirect");
				}
			}
		});
	}

	public void reload()
	{
		logger.info("reload()");
		// Reapplies the site's user agent and loads the current URL again after the usual 200 ms
		// delay.
		setMediaSite(currentSite, webView.getUrl());
	}

	public void sendAndPlay()
	{
		if (!checkPlaybackAllowed(false))
			return;

		// Only an attached view sends to the player.
		if (!attached)
			return;
		if (deviceManager != null)
		{
			logger.info("Sending ");

			// Warns but still sends when the site needs HLS and the renderer lacks it.
			if (currentSite.isAirPlay() && !player.supportsHls())
				Toast.makeText(getContext(), R.string.message_needs_hls, Toast.LENGTH_LONG).show();

			try
			{
				RecentContainer recents = RecentContainer.getInstance();
				recents.getOrAddItem(player.getLastPlayedUrl(), mediaInfo, pageTitle, thumbUrl);
			}
			catch (Exception e)
			{
				AppLog.logError("ViewMedia", e);
			}
			String referrer = baseUrl != null ? baseUrl : currentUrl;
			Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			// A 200 ms vibration confirms the send.
			v.vibrate(200);
			player.playMediaWithOptions(getContext(), player.getLastPlayedUrl(), mediaInfo, 0, pageTitle, thumbUrl, referrer,
					app.isPremium() || currentSite.isForceProxy(), requestHeaders, 0, null);
		}
	}

	public void setAutoSend(boolean autoSend)
	{
		this.autoSend = autoSend;
	}

	@JavascriptInterface
	public void setMediaSite(MediaSite site)
	{
		setMediaSite(site, site.getPath());
	}

	@JavascriptInterface
	public void setMediaSite(MediaSite site, String url)
	{
		setMediaSite(site, url, true);
	}

	/**
	 * Chooses the user agent: the site's named agent via app.getUserAgent, else the default; a
	 * source tag replaces either. When redirect is true and url is not null, it updates the
	 * address bar, logs the host and queues a LOAD_URL message 200 ms later. A URL that
	 * java.net.URL cannot parse throws before the message is sent, so no load happens.
	 */
	public void setMediaSite(MediaSite site, String url, boolean redirect)
	{
		currentSite = site;
		try
		{
			String name = site.getUserAgent();
			if (name == null || name.length() == 0)
				name = BrowserView.userAgent;
			else
				name = app.getUserAgent(name);
			if (app.getSourceTag() != null)
				name = app.getSourceTag();

			webView.getSettings().setUserAgentString(name);
			if (redirect && url != null)
			{
				if (addressView != null)
					addressView.setText(url);
				AppLog.logEvent("visits", "site", new URL(url).getHost().toLowerCase());
				Message msg = messageHandler.obtainMessage(BrowserView.LOAD_URL);
				msg.obj = MediaUtils.normalizeUrl(url);
				messageHandler.sendMessageDelayed(msg, 200);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void setNumAds(int value)
	{
		// Adds value to the running count instead of replacing it.
		BrowserView.this.numAds += value;
		updateAdsLabel();
	}

	@JavascriptInterface
	public void setNumVideos(int value)
	{
		logger.info("numVideos: " + value);
		this.numVideos = value;

		// -2 clears both flags, -1 marks videos pending, and 0 or more marks them found; lower
		// values change only numVideos.
		if (value == -2)
		{
			videosFound = false;
			videosPending = false;
		}
		else if (value == -1)
		{
			videosPending = true;
		}
		else if (value > -1)
		{
			videosFound = true;
		}
	}

	@JavascriptInterface
	public void setThumbUrl(final String url)
	{
		try
		{
			// Null, unchanged and data: URLs are ignored; the comparison is against the stored,
			// already resolved URL.
			if (url == null || url.equals(thumbUrl) || url.startsWith("data"))
				return;

			// Resolving reads the WebView URL, so it is done on messageHandler's thread.
			messageHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					thumbUrl = resolveUrl(url);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void setTitle(String title)
	{
		// Empty titles are ignored, so the last real title is kept.
		if (title != null && title.length() > 0)
		{
			pageTitle = title;
		}
	}

	@Override
	public void setViewManager(ViewManager viewManager)
	{
		this.viewManager = viewManager;
		// Detaching stops loading, resumes a stream the stream button suspended, and removes the
		// label's click action.
		if (viewManager == null)
		{
			webView.stopLoading();

			DirectStream streamer = getDirectStream();
			if (streamer != null && streamer.isSuspended())
			{
				streamer.resume();
			}
			adsLabel.setOnClickListener(null);
		}
		else if (adsLabel != null && ((MainActivity) viewManager.getActivity()).isLite())
		{
			adsLabel.setOnClickListener(menuClickListener);
		}
		// Kept last so the attached flag matches the manager just set.
		attached = viewManager != null;
	}

	/**
	 * Casts the manager's activity to MainActivity, so it is set only when that activity is the
	 * lite variant.
	 */
	View.OnClickListener menuClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			((MainActivity) viewManager.getActivity()).openUpgradePage();
		}
	};
}
