/*
 * Holds the app's configuration, media sites, categories, favourites, ad-block host list and
 * preference helpers, loaded once from an XML feed at feedUrl. runWhenReady queues callers and
 * starts one background task that opens the feed, creates the built-in categories and reads
 * top-level settings until the MediaSites tag. It then hands the same parser to loadMediaSites,
 * whose second task fills the site lists and categories and restores favourites. The first task
 * also sets ready, so queued callers run on the main thread, possibly before the sites finish;
 * isSitesLoaded reports when they have. Favourites persist in preferences as a comma list of site
 * names.
 */
package com.telleto.vivid;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.jupnp.support.model.container.Container;

import com.telleto.AppLog;
import com.telleto.vivid.browse.Category;
import com.telleto.vivid.browse.MediaSite;

import standin.ads.InterstitialAdService;

public class VividApp extends MultiDexApplication {

	/**
	 * Shared by the feed task and loadMediaSites. The first task leaves it positioned on the
	 * MediaSites tag and the second continues from there. The second sets it to null in every
	 * case, the first only on failure, so that a new load reopens the feed.
	 */
	XmlPullParser parser;
	String feedUrl;
	int latestVersion;
	String landingPageUrl, helpUrl, purchaseUrl, purchaseImageUrl, liteMessage, rokuChannelId, castChannelId;
	private String fireTvReceiverUrl;
	String[] rokuLocales;
	boolean interstitials, premium;
	String sourceTag;
	int playLimit, trialLimit, durationLimit, itemLimit, downloadLimit;
	String videoExpression, audioExpression, videoScript, audioScript, thumbScript;
	List<MediaSite> mediaSites = new ArrayList<MediaSite>();
	List<MediaSite> pendingSites = new ArrayList<MediaSite>();
	List<Category> categories = new ArrayList<Category>();
	HashMap<String, Category> categoriesById = new HashMap<String, Category>();
	/**
	 * Keyed by the domain that MediaUtils.getDomain takes from each site's path; getMediaSite and
	 * resolveMediaSite look sites up here.
	 */
	HashMap<String, MediaSite> mediaSitesByKey = new HashMap<String, MediaSite>();
	HashMap<String, String> userAgents = new HashMap<String, String>();
	HashMap<String, Object> extras = new HashMap<String, Object>();
	String[] proxyDevices = new String[0];
	/**
	 * Callers queued by runWhenReady while the feed loads; they are drained and cleared on the
	 * main thread once ready.
	 */
	List<Runnable> pendingTasks = new ArrayList<Runnable>();

	AdSupportedScreen callback = new InterstitialAdService();
	Category favoritesCategory, allCategory, newCategory, promoCategory;
	int interstitialFrequency;
	/**
	 * ready becomes true once the feed's settings are read, which can be before the sites finish;
	 * loading stops a second feed task from starting while one runs.
	 */
	boolean ready = false;
	boolean loading = false;
	boolean sitesLoaded = false;
	HashSet<String> blockedHosts;
	/**
	 * Non-null once both raw host files were read, which blocks repeat loads until resetHosts.
	 */
	String hosts = null;
	License license;
	private static final Logger LOG = Logger.getLogger(VividApp.class.getName());

	public int getDurationLimit() {
		return durationLimit;
	}

	public int getItemLimit() {
		return itemLimit;
	}

	public String getVideoScript() {
		return videoScript;
	}

	public String getThumbScript() {
		return thumbScript;
	}

	public String getAudioScript() {
		return audioScript;
	}

	public String[] getProxyDevices() {
		return proxyDevices;
	}

	public AdSupportedScreen getCallback() {
		return callback;
	}

	public VividApp() {
		// initialize blocked hosts
		blockedHosts = new HashSet<String>();
		// Default used unless the feed's InterstitialFrequency tag overrides it.
		interstitialFrequency = 5;
		hosts = null;
	}

	public SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	public boolean isDeepInspect() {
		return getPrefBoolean("deepInspect");
	}

	public void setDeepInspect(boolean deep) {
		savePrefBoolean("deepInspect", deep);
	}

	public Category addCategory(int titleResource, String id) {
		return createCategory(getString(titleResource), id);
	}

	/**
	 * Adds to both the ordered list and the id map; a repeated id replaces the map entry but
	 * leaves both objects in the list.
	 */
	public Category createCategory(String title, String id) {
		Category cat = new Category();
		cat.setTitle(title);
		cat.setId(id);
		categories.add(cat);
		categoriesById.put(id, cat);
		return cat;
	}

	/**
	 * A licence released by the device manager's stop is made again, unchecked, on the next call.
	 */
	public License getLicense() {
		if (license == null)
			license = new License(this);
		return license;
	}

	public void setCallback(AdSupportedScreen cont) {
		this.callback = cont;
	}

	public void setLicense(License license) {
		this.license = license;
	}

	/**
	 * Runs the task at once if the feed was already read; otherwise it queues the task and starts
	 * the background load, unless one is already running. If the feed URL is empty or the load
	 * fails, ready stays false and queued tasks wait for a later call to retry.
	 */
	public void runWhenReady(Runnable runnable) {
		// Sets the shared logger to SEVERE on every call, so info messages such as the one in
		// loadMediaSites are not logged.
		LOG.setLevel(Level.SEVERE);
		try {
			if (ready) {
				runnable.run();
				return;
			} else {
				pendingTasks.add(runnable);
				if (loading)
					return;
				loading = true;
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... voids) {
						try {
							if (parser == null) {
								if (feedUrl == null || feedUrl.length() == 0)
									return null;
								XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
								parser = factory.newPullParser();
								URL url = new URL(feedUrl);

								URLConnection con = url.openConnection();
								// The stream is unwrapped with GZIPInputStream only when the
								// response's content encoding mentions gzip.
								con.addRequestProperty("Accept-Encoding", "gzip");
								con.addRequestProperty("User-Agent", "gzip");
								con.setUseCaches(true);
								String contentEncoding = con.getContentEncoding();
								InputStream inputStream = con.getInputStream();
								if (contentEncoding != null && contentEncoding.contains("gzip"))
									inputStream = new GZIPInputStream(inputStream);
								parser.setInput(new BufferedInputStream(inputStream), null);
							}
							// favorites
							favoritesCategory = addCategory(R.string.cat_my, "my");
							favoritesCategory.setDescription(getString(R.string.fav_message));
							favoritesCategory.setLabel("faw-bookmark");
							// defaults
							String language = getResources().getConfiguration().locale.getLanguage();
							allCategory = addCategory(R.string.cat_all, "all");
							allCategory.setLabel("faw-th");
							newCategory = addCategory(R.string.cat_new, "new");
							newCategory.setLabel("faw-clock-o");
							promoCategory = (getLicense() == null || !getLicense().isPurchased()) ? addCategory(R.string.cat_promo, "promotional") : null;
							// Each START_TAG is matched by name against the settings below;
							// unmatched tags and other events just advance to the next event.
							int event = parser.getEventType();
							parsing:
							while (event != XmlPullParser.END_DOCUMENT) {
								String name = parser.getName();
								switch (event) {
									case XmlPullParser.START_TAG:
										if ("LatestVersion".equals(name)) {
											// Numeric tags go through Integer parsing, so
											// non-numeric text throws and fails the whole load
											// through the catch below.
											latestVersion = Integer.parseInt(parser.nextText());
										} else if ("LandingPageUrl".equals(name)) {
											landingPageUrl = parser.nextText();
										} else if ("PurchaseUrl".equals(name)) {
											purchaseUrl = parser.nextText();
										} else if ("PurchaseImageUrl".equals(name)) {
											purchaseImageUrl = parser.nextText();
										} else if ("HelpUrl".equals(name)) {
											helpUrl = parser.nextText();
										} else if ("FireTVReceiverUrl".equals(name)) {
											fireTvReceiverUrl = parser.nextText();
										} else if ("RokuChannelId".equals(name)) {
											rokuChannelId = parser.nextText();
										} else if ("RokuLocales".equals(name)) {
											rokuLocales = parser.nextText().split(",");
										} else if ("CastChannelId".equals(name)) {
											castChannelId = parser.nextText();
										} else if ("Interstitials".equals(name)) {
											interstitials = Boolean.valueOf(parser.nextText());
										} else if ("InterstitialFrequency".equals(name)) {
											interstitialFrequency = Integer.valueOf(parser.nextText());
										} else if ("LiteMessage".equals(name)) {
											liteMessage = parser.nextText();
										} else if ("PlayLimit".equals(name)) {
											playLimit = Integer.parseInt(parser.nextText());
										} else if ("TrialLimit".equals(name)) {
											trialLimit = Integer.parseInt(parser.nextText());
										} else if ("DurationLimit".equals(name)) {
											durationLimit = Integer.parseInt(parser.nextText());
										} else if ("ItemLimit".equals(name)) {
											itemLimit = Integer.parseInt(parser.nextText());
										} else if ("DownloadLimit".equals(name)) {
											downloadLimit = Integer.parseInt(parser.nextText());
										} else if ("VideoExpression".equals(name)) {
											videoExpression = parser.nextText().trim();
										} else if ("AudioExpression".equals(name)) {
											audioExpression = parser.nextText().trim();
										} else if ("VideoScript".equals(name)) {
											videoScript = parser.nextText().trim();
										} else if ("ThumbScript".equals(name)) {
											thumbScript = parser.nextText().trim();
										} else if ("AudioScript".equals(name)) {
											audioScript = parser.nextText().trim();
										} else if ("UserAgents".equals(name)) {
											// user agents
											while (true) {
												parser.nextTag();
												if (parser.getEventType() == XmlPullParser.END_TAG)
													break;
												if (event == XmlPullParser.START_TAG && parser.getName().equals("UA")) {
													userAgents.put(parser.getAttributeValue(null, "Name"), parser.nextText().trim());
												}
											}
										} else if ("ProxyDevices".equals(name)) {
											try {
												// The regex matches one literal backslash, so the
												// text a\b yields the entries a and b; any failure
												// keeps the previous array.
												proxyDevices = parser.nextText().trim().split("\\\\");
											} catch (Exception ignore) {
											}
										} else if ("FeaturedSites".equals(name)) {
											// ignored
										} else if ("MediaSite".equals(name)) {
											MediaSite site = MediaSite.fromParser(parser);
											// add to pending sites
											pendingSites.add(site);
										} else if ("Category".equals(name)) {
											// Feed categories are parsed with the device language
											// and appended after the built-in ones.
											Category cat = Category.parse(parser, language);
											categories.add(cat);
											categoriesById.put(cat.getId(), cat);
										} else if ("MediaSites".equals(name)) {
											// load sites asynchronously
											loadMediaSites();
											// Leaves the loop with the parser on the MediaSites
											// tag for loadMediaSites to continue from; ready is
											// still set just below, before the sites are read.
											break parsing;
										}
										break;
								}
								event = parser.next();
							}
							// Also reached when the document ends without a MediaSites tag; then
							// loadMediaSites never runs and sitesLoaded stays false.
							ready = true;
						} catch (Exception ex) {
							ex.printStackTrace();
							if (ex.getMessage() != null)
								LOG.severe(ex.getMessage());
							// A later load starts over: a fresh parser, and the categories added
							// again from the start.
							parser = null;
							categories.clear();
							categoriesById.clear();
						} finally {
							// Cleared even on failure, so the next runWhenReady call can start a
							// fresh load.
							loading = false;
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Runs on the main thread. Queued tasks run only after a successful load,
						// and a task that throws is printed without stopping the rest.
						if (ready) {
							for (Runnable r : pendingTasks) {
								try {
									r.run();
								} catch (Exception ignore) {
									ignore.printStackTrace();
								}
							}
							pendingTasks.clear();
						}
					}
				}.execute();
			}
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		// initialize hosts file
		if (getPrefBoolean("adBlocking"))
			loadHosts();
	}

	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	public boolean isSitesLoaded() {
		return sitesLoaded;
	}

	public MediaSite getMediaSite(String path) {
		return mediaSitesByKey.get(path);
	}

	public Category getCategory(String id) {
		return categoriesById.get(id);
	}

	public void setPremium(boolean premium) {
		this.premium = premium;
	}

	public boolean isPremium() {
		return premium;
	}

	public Category getFavoritesCategory() {
		return favoritesCategory;
	}

	/**
	 * Returns the configured site for the URL's domain, or else a new, unregistered site named
	 * after the domain with headers enabled. The result is null only if an exception occurs before
	 * that object exists.
	 */
	public MediaSite resolveMediaSite(String url) {
		MediaSite mediaSite = null;
		try {
			String dom = MediaUtils.getDomain(url);
			mediaSite = getMediaSite(dom);
			if (mediaSite == null) {
				try {
					mediaSite = new MediaSite();
					mediaSite.setName(dom);
					mediaSite.setUseHeaders(true);
				} catch (Exception ex) {
				}
			}
		} catch (Exception ignore) {
		}
		return mediaSite;
	}

	public String getUserAgent(String key) {
		return userAgents.get(key);
	}

	/**
	 * Must run after the feed task stopped on the MediaSites tag, since it reads from the shared
	 * parser's current position to the end of the document.
	 */
	void loadMediaSites() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {
				try {
					int event = parser.getEventType();
					StringBuilder whites = new StringBuilder();
					HashMap<String, MediaSite> mediaSitesByName = new HashMap<String, MediaSite>();
					while (event != XmlPullParser.END_DOCUMENT) {
						String name = parser.getName();
						switch (event) {
							case XmlPullParser.START_TAG:
								// Each site is registered in mediaSites and under its domain key,
								// but only visible sites join categories. A visible site goes to
								// all, to new if flagged new, and to promotional if free and that
								// category exists. It also joins each listed id, so "music,news"
								// adds it to both when they exist; unknown ids are skipped.
								if ("MediaSite".equals(name)) {
									MediaSite site = MediaSite.fromParser(parser);
									if (site != null) {
										mediaSites.add(site);
										mediaSitesByKey.put(MediaUtils.getDomain(site.getPath()), site);
										mediaSitesByName.put(site.getName(), site);
										if (site.isVisible()) {
											allCategory.addContainer(site);
											if (site.isNew())
												newCategory.addContainer(site);
											if (promoCategory != null && site.isFree())
												promoCategory.addContainer(site);
											String catIds = site.getCategories();
											if (catIds != null && !categories.isEmpty()) {
												for (String catId : catIds.split(",")) {
													Category cat = categoriesById.get(catId);
													if (cat != null)
														cat.addContainer(site);
												}
											}
										}
									}
								}
								break;
						}
						event = parser.next();
					}
					LOG.info(whites.toString());

					// Favourites are restored only after all sites are known, by matching stored
					// names against this run's sites; addFavorite and removeFavorite write the
					// same key. Empty entries, such as the one after a trailing comma, are
					// skipped.
					String favorites = getPref("Favorities");
					if (favorites != null) {
						for (String favorName : favorites.split(",")) {
							if (favorName.length() > 0) {
								Container selection = mediaSitesByName.get(favorName);
								if (selection != null)
									favoritesCategory.addContainer(selection);
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					if (ex.getMessage() != null)
						LOG.severe(ex.getMessage());
				} finally {
					// free the parser
					parser = null;
					// Set even if parsing failed, so isSitesLoaded only means that the attempt
					// ended.
					sitesLoaded = true;
				}
				return null;
			}
		}.execute();
	}

	private void readHostsFile(InputStream fileInputStream, StringBuilder appendTo) {
		// hosts file line: address followed by host name
		String hostPattern = "^\\s*?([^#]+?)\\s+([^#]+?)$";
		Pattern pattern = Pattern.compile(hostPattern);
		Matcher matcher;
		Scanner sc = new Scanner(fileInputStream);
		while (sc.hasNextLine()) {
			String line = sc.nextLine();
			matcher = pattern.matcher(line);
			while (matcher.find()) {
				if (matcher.groupCount() > 1) {
					String host = matcher.group(2);
					blockedHosts.add(host);
				}
			}
		}
	}

	/**
	 * Reads both raw host lists into blockedHosts in the background and then sets hosts as the
	 * done marker. An out-of-memory error leaves hosts null, so a later call tries again.
	 */
	public void loadHosts() {
		if (hosts != null)
			return;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				try {
					StringBuilder hostsBuilder = new StringBuilder();
					InputStream inputStream = getResources().openRawResource(R.raw.hosts);
					readHostsFile(inputStream, hostsBuilder);
					inputStream = getResources().openRawResource(R.raw.myhosts);
					readHostsFile(inputStream, hostsBuilder);
					hosts = hostsBuilder.toString();
				} catch (Exception ex) {
					ex.printStackTrace();
					if (ex.getMessage() != null)
						LOG.severe(ex.getMessage());
				} catch (OutOfMemoryError ome) {
					hosts = null;
				}
				return null;
			}
		}.execute();
	}

	public void setSourceTag(String sourceTag) {
		this.sourceTag = sourceTag;
	}

	public void savePrefInt(String id, int data) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt(id, data);
		// commit() writes synchronously, so the value is stored when these helpers return.
		editor.commit();
	}

	public void savePrefBoolean(String id, boolean data) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean(id, data);
		editor.commit();
	}

	public void savePrefString(String id, String data) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(id, data);
		editor.commit();
	}

	public String getPref(String id) {
		SharedPreferences prefs = getPrefs();
		// Returns null when the key is absent, while getPrefBoolean defaults to false.
		return prefs.getString(id, null);
	}

	public void removePref(String id) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.remove(id);
		editor.commit();
	}

	/**
	 * Lets loadHosts run again on its next call. The set is emptied in place, so references
	 * obtained from getBlockedHosts see it cleared.
	 */
	public void resetHosts() {
		hosts = null;
		blockedHosts.clear();
	}

	public HashSet<String> getBlockedHosts() {
		return blockedHosts;
	}

	public boolean getPrefBoolean(String id) {
		SharedPreferences prefs = getPrefs();
		return prefs.getBoolean(id, false);
	}

	public int getLatestVersion() {
		return latestVersion;
	}

	/**
	 * Matches by identity, so adding the same object twice is a no-op. The stored list is rebuilt
	 * from all current site names plus the new one, e.g. "a,b," plus c gives "a,b,c".
	 */
	public void addFavorite(Container cont) {
		try {
			StringBuilder favorName = new StringBuilder();
			Category favorites = getFavoritesCategory();
			List<Container> currentFavorities = favorites.getContainers();
			for (int i = 0; i < currentFavorities.size(); ++i) {
				Container selected = currentFavorities.get(i);
				if (selected == cont)
					return;
				favorName.append(((MediaSite) selected).getName()).append(",");
			}
			favorites.addContainer(cont);
			// Runs after the in-memory add, so if cont is not a MediaSite it stays in the category
			// for this session but the stored list is not rewritten.
			favorName.append(((MediaSite) cont).getName());
			savePrefString("Favorities", favorName.toString());
			AppLog.logEvent("visits", "favAdded", cont.getTitle());
		} catch (Exception ex) {
			AppLog.logException("application", ex);
		}
	}

	/**
	 * Finds cont by identity and rebuilds the names of the other favourites, each followed by a
	 * comma: removing b from a, b, c saves "a,c,". Nothing is saved if cont is not present.
	 */
	public void removeFavorite(Container cont) {
		try {
			int found;
			List<Container> favoriteSites;
			StringBuilder favorName = new StringBuilder();
			Category favorites = getFavoritesCategory();
			favoriteSites = favorites.getContainers();
			found = -1;
			for (int i = 0; i < favoriteSites.size(); ++i) {
				Container selected = favoriteSites.get(i);
				if (selected == cont)
					found = i;
				else
					favorName.append(((MediaSite) selected).getName()).append(",");
			}
			if (found > -1) {
				favorites.getContainers().remove(found);
				savePrefString("Favorities", favorName.toString());
				AppLog.logEvent("visits", "favRemoved", cont.getId());
			}
		} catch (Exception ex) {
			AppLog.logException("application", ex);
		}
	}

	/**
	 * Falls back to an empty set both when the key is absent and when reading throws.
	 */
	public Set<String> getPrefStringSet(String id) {
		HashSet<String> values = new HashSet<String>();
		try {
			SharedPreferences prefs = getPrefs();
			return prefs.getStringSet(id, values);
		} catch (Exception ex) {
			AppLog.logException("application", ex);
		}
		return values;
	}

	public void savePrefStringSet(String id, Set<String> data) {
		try {
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putStringSet(id, data);
			editor.commit();
		} catch (Exception ex) {
			AppLog.logException("application", ex);
		}
	}

	/**
	 * In-memory values shared across the app; they are not written to preferences.
	 */
	public Object getExtra(String name) {
		return extras.get(name);
	}

	public void putExtra(String name, Object value) {
		extras.put(name, value);
	}

	public List<MediaSite> getMediaSites() {
		return mediaSites;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public HashMap<String, String> getUserAgents() {
		return userAgents;
	}

	public String getSourceTag() {
		return sourceTag;
	}

	public String getLandingPageUrl() {
		return landingPageUrl;
	}

	public String getPurchaseUrl() {
		return purchaseUrl;
	}

	public String getPurchaseImageUrl() {
		return purchaseImageUrl;
	}

	public String getFireTvReceiverUrl() {
		return fireTvReceiverUrl;
	}

	public String getHelpUrl() {
		return helpUrl;
	}

	public String getRokuChannelId() {
		return rokuChannelId;
	}

	public String[] getRokuLocales() {
		return rokuLocales;
	}

	public String getCastChannelId() {
		return castChannelId;
	}

	public boolean hasInterstitials() {
		return interstitials;
	}

	public int getInterstitialFrequency() {
		return interstitialFrequency;
	}

	public String getLiteMessage() {
		return liteMessage;
	}

	public int getPlayLimit() {
		return playLimit;
	}

	public int getTrialLimit() {
		return trialLimit;
	}
}
