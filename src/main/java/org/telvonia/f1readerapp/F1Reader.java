package org.telvonia.f1readerapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.telvonia.f1readerapp.db.FavDatabase;
import org.telvonia.f1readerapp.db.VarDatabase;

/**
 * The application: the app's state, kept across runs in the default SharedPreferences (the same
 * keys the settings screens write, so a changed preference is what the getters return), plus the
 * state that only lives while the process runs.
 */
public class F1Reader extends Application {

	/**
	 * 0 light (F1readerStyle), 1 dark (F1readerStyle.Dark); the preference "theme" holds it as a
	 * String.
	 */
	public static int theme = 0;
	/**
	 * When CalendarActivity last asked the server for a newer calendar, in milliseconds.
	 */
	public static long calendarLastUpdate = 0;

	/**
	 * At most this many favourites can be stored.
	 */
	static final int MAX_FAVS = 100;
	/**
	 * The read-article list keeps the newest this many IDs.
	 */
	static final int MAX_READ_IDS = 200;
	static final String ADS_FREE_SKU = "ads_free";

	private static F1Reader instance;

	private SharedPreferences prefs;
	private final F1ReaderViewModel viewModel = new F1ReaderViewModel();
	private BillingClient billingClient;
	private FavDatabase favDB;
	private final AlarmReceiver alarm = new AlarmReceiver();
	/**
	 * URLs of the calendar events with a reminder; persisted by saveAlarms.
	 */
	private final Set<String> alarms = new HashSet<String>();
	private InterstitialAd interstitialAd;
	private boolean firstTimeVersion;

	// State of the running app only
	private ArticleFragment articleFragment;
	private Bundle lastArticleArgs;
	private String searchTag = "";
	private int selectedId = 0;
	private boolean dualPane = false;
	private boolean onePaneAd = false;
	private boolean categoriesChanged = false;

	/**
	 * ACRA reports a crash and then hands it on to the platform's crash handler. Where there is
	 * none (a plain JVM) ACRA would end the process itself, so it is not started there.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		if (Thread.getDefaultUncaughtExceptionHandler() != null)
			ACRA.init(this, new CoreConfigurationBuilder().withAlsoReportToAndroidFramework(true));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		theme = Integer.parseInt(prefs.getString("theme", "0"));
		alarms.addAll(prefs.getStringSet("alarms", new HashSet<String>()));
		viewModel.setShowAdsLive(showAds());

		// The first run of each version shows what's new once.
		firstTimeVersion = prefs.getInt("lastVersion", 0) != getVersion();
		if (firstTimeVersion)
			prefs.edit().putInt("lastVersion", getVersion()).putBoolean("showWhatsNew", true).apply();

		billingClient = BillingClient.newBuilder(this)
				.setListener(new PurchasesUpdatedListener() {
					@Override
					public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
							handlePurchases(purchases);
					}
				})
				.enablePendingPurchases()
				.build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Ready: the settings screen can offer the purchase (BillingClient.isReady()).
			}

			@Override
			public void onBillingServiceDisconnected() {
				// isReady() is false until the next start of the app connects again.
			}
		});

		// On first run the database loads the bundled calendar and seeds the next reminder.
		new VarDatabase(this, 0).init();
	}

	/**
	 * A bought "ads_free" turns the ads off for good; the purchase is acknowledged so that it is
	 * kept.
	 */
	private void handlePurchases(List<Purchase> purchases) {
		if (purchases == null)
			return;
		for (Purchase purchase : purchases) {
			if (purchase.getProducts().contains(ADS_FREE_SKU)
					&& purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				setShowAds(false);
				if (!purchase.isAcknowledged())
					billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
									.setPurchaseToken(purchase.getPurchaseToken()).build(),
							new AcknowledgePurchaseResponseListener() {
								@Override
								public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
									// An unacknowledged purchase is offered again by the next query.
								}
							});
			}
		}
	}

	// ---- Static helpers

	public static Context getContext() {
		return instance;
	}

	/**
	 * Applies the light or dark theme to an activity, before its views are created.
	 */
	public static void setTheme(Activity activity) {
		activity.setTheme(theme == 0 ? R.style.F1readerStyle : R.style.F1readerStyle_Dark);
	}

	/**
	 * Switches the app theme: 0 light, 1 dark, as the settings screen passes it. Any other value
	 * is a theme resource for the application context itself.
	 */
	@Override
	public void setTheme(int resid) {
		if (resid == 0 || resid == 1) {
			theme = resid;
			prefs.edit().putString("theme", String.valueOf(resid)).apply();
		} else {
			super.setTheme(resid);
		}
	}

	public static AdRequest buildAdRequest() {
		return new AdRequest.Builder().build();
	}

	/**
	 * True where the layouts show the list and the article side by side (R.bool.has_two_panes).
	 */
	public static boolean isTablet() {
		return instance.getResources().getBoolean(R.bool.has_two_panes);
	}

	/**
	 * The value of key as a String; def when the bundle is null or has no such key.
	 */
	public static String getBundleString(Bundle bundle, String key, String def) {
		if (bundle == null)
			return def;
		Object value = bundle.get(key);
		return value == null ? def : value.toString();
	}

	public static int getVersion() {
		return BuildConfig.VERSION_CODE;
	}

	public static synchronized FavDatabase getFavDB(Application app) {
		F1Reader f1reader = (F1Reader) app;
		if (f1reader.favDB == null)
			f1reader.favDB = new FavDatabase(app);
		return f1reader.favDB;
	}

	/**
	 * The label of a news site, by the id NewsArticle.getSiteID gives its URL: ids 1 to 26 name the
	 * sites of R.array.site_entries, in that order.
	 */
	public static String getSiteName(int siteId) {
		String[] sites = instance.getResources().getStringArray(R.array.site_entries);
		if (siteId >= 1 && siteId <= sites.length)
			return sites[siteId - 1];
		switch (siteId) {
			case 0: return "Google Play";
			case 99: return "Freader1";
			default: return "Web";
		}
	}

	// ---- Article display

	public boolean isDbg() {
		return BuildConfig.DEBUG;
	}

	public boolean isSmartView() {
		return prefs.getBoolean("smartView", true);
	}

	public void setSmartView(boolean smartView) {
		prefs.edit().putBoolean("smartView", smartView).apply();
	}

	/**
	 * Preference "showImagesChoice": "Any" (default) loads images, "Wi-Fi" only when not on a
	 * mobile connection, "Never" not at all.
	 */
	public boolean showImages() {
		String choice = prefs.getString("showImagesChoice", NewsReaderActivity.ANY);
		if (NewsReaderActivity.WIFI.equals(choice))
			return !NewsReaderActivity.mobileConnected;
		return !"Never".equals(choice);
	}

	public boolean incMargins() {
		return prefs.getBoolean("incMargins", getResources().getBoolean(R.bool.defaultIncMargins));
	}

	public void setIncMargins(boolean incMargins) {
		prefs.edit().putBoolean("incMargins", incMargins).apply();
	}

	public boolean isForceExternalNormal() {
		return prefs.getBoolean("forceExternalNormal",
				getResources().getBoolean(R.bool.defaultForceExternalNormal));
	}

	public void setForceExternalNormal(boolean forceExternalNormal) {
		prefs.edit().putBoolean("forceExternalNormal", forceExternalNormal).apply();
	}

	public boolean loadComments() {
		return prefs.getBoolean("loadComments", getResources().getBoolean(R.bool.defaultLoadComments));
	}

	public void setLoadComments(boolean loadComments) {
		prefs.edit().putBoolean("loadComments", loadComments).apply();
	}

	public boolean confirmRemoveFav() {
		return prefs.getBoolean("confirmRemoveFav",
				getResources().getBoolean(R.bool.defaultConfirmRemoveFav));
	}

	public void setConfirmRemoveFav(boolean confirmRemoveFav) {
		prefs.edit().putBoolean("confirmRemoveFav", confirmRemoveFav).apply();
	}

	/**
	 * Font size step 1 to 5, kept as the String preference "fontSize" that ArticleFragment reads.
	 */
	public void setFontSize(int fontSize) {
		prefs.edit().putString("fontSize", String.valueOf(fontSize)).apply();
	}

	public boolean showCoachMark() {
		return prefs.getBoolean("showCoachMark", true);
	}

	public void setShowCoachMark(boolean showCoachMark) {
		prefs.edit().putBoolean("showCoachMark", showCoachMark).apply();
	}

	/**
	 * True when the device has no menu key, so the menu sits in the action bar.
	 */
	public boolean hasMenuInActionBar() {
		return !ViewConfiguration.get(this).hasPermanentMenuKey();
	}

	/**
	 * The title as a URL slug, e.g. "Hamilton wins in Monaco!" gives "hamilton-wins-in-monaco".
	 */
	public String genUrl(String title) {
		if (title == null)
			return "";
		return title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
	}

	public ArticleFragment getArticleFragment() {
		return articleFragment;
	}

	public void setArticleFragment(ArticleFragment articleFragment) {
		this.articleFragment = articleFragment;
	}

	public Bundle getLastArticleArgs() {
		return lastArticleArgs;
	}

	public void setLastArticleArgs(Bundle lastArticleArgs) {
		this.lastArticleArgs = lastArticleArgs;
	}

	public String getSearchTag() {
		return searchTag;
	}

	public void setSearchTag(String searchTag) {
		this.searchTag = searchTag;
	}

	public int getSelectedId() {
		return selectedId;
	}

	public void setSelectedId(int selectedId) {
		this.selectedId = selectedId;
	}

	public boolean wasDualPane() {
		return dualPane;
	}

	public void setDualPane(boolean dualPane) {
		this.dualPane = dualPane;
	}

	// ---- Categories and sources

	/**
	 * The chosen categories in menu order; until the user saves a choice, the first maxCategories
	 * of R.array.category_items.
	 */
	public ArrayList<String> getCategories() {
		String saved = prefs.getString("categories", null);
		if (saved != null)
			return new ArrayList<String>(Arrays.asList(TextUtils.split(saved, ",")));
		List<String> all = Arrays.asList(getResources().getStringArray(R.array.category_items));
		return new ArrayList<String>(all.subList(0,
				Math.min(all.size(), getResources().getInteger(R.integer.maxCategories))));
	}

	public void setCategories(ArrayList<String> categories) {
		prefs.edit().putString("categories", TextUtils.join(",", categories)).apply();
	}

	/**
	 * The categories of the menus: the chosen ones, then the favourites while there are any.
	 */
	public ArrayList<String> getDisplayCategories() {
		ArrayList<String> categories = getCategories();
		if (getFavSize() > 0)
			categories.add(getString(R.string.cat_favorites));
		return categories;
	}

	public boolean isCategoriesChanged() {
		return categoriesChanged;
	}

	public void setCategoriesChanged(boolean categoriesChanged) {
		this.categoriesChanged = categoriesChanged;
	}

	/**
	 * The excluded sources, a comma list of R.array.site_values; "" excludes none.
	 */
	public String getExcluded() {
		return prefs.getString("excluded", "");
	}

	public void setExcluded(String excluded) {
		prefs.edit().putString("excluded", excluded).apply();
	}

	// ---- Favourites

	/**
	 * The favourite IDs as ",4,9,12," (the form of FavDatabase.idsToString); "," when none.
	 */
	public String getFavList() {
		return prefs.getString("favList", ",");
	}

	public void setFavList(String favList) {
		prefs.edit().putString("favList", favList).apply();
	}

	/**
	 * Adds id to the favourite list; false when it was there already.
	 */
	public synchronized boolean addToFavList(int id) {
		String favList = getFavList();
		if (favList.contains("," + id + ","))
			return false;
		setFavList(favList + id + ",");
		return true;
	}

	/**
	 * Removes id from the favourite list; false when it was not there.
	 */
	public synchronized boolean removeFromFavList(int id) {
		String favList = getFavList();
		if (!favList.contains("," + id + ","))
			return false;
		setFavList(favList.replace("," + id + ",", ","));
		return true;
	}

	/**
	 * The list string can mark favourites while it holds as many IDs as there are favourites;
	 * otherwise the database is asked.
	 */
	public boolean useFavStringMethod() {
		return countIds(getFavList()) == getFavSize();
	}

	public int getFavSize() {
		return prefs.getInt("favSize", 0);
	}

	public void setFavSize(int favSize) {
		prefs.edit().putInt("favSize", favSize).apply();
	}

	public boolean canAddMoreFavs() {
		return getFavSize() < MAX_FAVS;
	}

	/**
	 * The highest favourite ID; 0 when there are no favourites.
	 */
	public int getMaxIDFav() {
		return prefs.getInt("maxIDFav", 0);
	}

	public void setMaxIDFav(int maxIDFav) {
		prefs.edit().putInt("maxIDFav", maxIDFav).apply();
	}

	public boolean isFav(int id) {
		return getFavDB(this).isFav(id);
	}

	/**
	 * Number of IDs in a list of the form ",1,2,".
	 */
	private static int countIds(String list) {
		return list.length() - list.replace(",", "").length() - 1;
	}

	// ---- Reading

	public int readArticles() {
		return prefs.getInt("readArticles", 0);
	}

	public void addReadArticles(int n) {
		prefs.edit().putInt("readArticles", readArticles() + n).apply();
	}

	/**
	 * Remembers an opened article, so a push for it is not shown; the newest MAX_READ_IDS are
	 * kept.
	 */
	public synchronized void addReadArticleIDs(String id) {
		String ids = prefs.getString("readArticleIDs", ",");
		if (ids.contains("," + id + ","))
			return;
		ids += id + ",";
		if (countIds(ids) > MAX_READ_IDS)
			ids = ids.substring(ids.indexOf(',', 1));
		prefs.edit().putString("readArticleIDs", ids).apply();
	}

	public boolean haveReadArticleIDs(String id) {
		return prefs.getString("readArticleIDs", ",").contains("," + id + ",");
	}

	public boolean isRated() {
		return prefs.getBoolean("rated", false);
	}

	public void setRated(boolean rated) {
		prefs.edit().putBoolean("rated", rated).apply();
	}

	public boolean isFirstTimeVersion() {
		return firstTimeVersion;
	}

	public boolean showWhatsNew() {
		return prefs.getBoolean("showWhatsNew", true);
	}

	public void setShowWhatsNew(boolean showWhatsNew) {
		prefs.edit().putBoolean("showWhatsNew", showWhatsNew).apply();
	}

	// ---- Notifications

	/**
	 * The preference "notifications" of the settings screen.
	 */
	public boolean allowsNotifications() {
		return prefs.getBoolean("notifications", getResources().getBoolean(R.bool.defaultNotifications));
	}

	public void setNotifications(boolean notifications) {
		prefs.edit().putBoolean("notifications", notifications).apply();
	}

	/**
	 * The preference "notificationsRace" of the notification settings: a push after each race.
	 */
	public boolean getNotificationsRace() {
		return prefs.getBoolean("notificationsRace", true);
	}

	public void setNotificationsRace(boolean notificationsRace) {
		prefs.edit().putBoolean("notificationsRace", notificationsRace).apply();
	}

	public boolean isFirstTimeNotification() {
		return prefs.getBoolean("firstTimeNotification", true);
	}

	public void setFirstTimeNotification(boolean firstTimeNotification) {
		prefs.edit().putBoolean("firstTimeNotification", firstTimeNotification).apply();
	}

	public boolean checkPlayServices() {
		return prefs.getBoolean("checkPlayServices", false);
	}

	public void setCheckPlayServices(boolean checkPlayServices) {
		prefs.edit().putBoolean("checkPlayServices", checkPlayServices).apply();
	}

	public void setCheckNotificationPermissons(boolean check) {
		prefs.edit().putBoolean("checkNotificationPermissions", check).apply();
	}

	public boolean arePlayServicesEnabled() {
		return prefs.getBoolean("playServicesEnabled", true);
	}

	public void setPlayServicesEnabled(boolean playServicesEnabled) {
		prefs.edit().putBoolean("playServicesEnabled", playServicesEnabled).apply();
	}

	// ---- Calendar and reminders

	public int getCalendarVersion() {
		return prefs.getInt("calendarVersion", 0);
	}

	public void setCalendarVersion(int calendarVersion) {
		prefs.edit().putInt("calendarVersion", calendarVersion).apply();
	}

	/**
	 * Minutes between a reminder and the start of its session: the preference "reminderTime".
	 */
	public int getReminderTime() {
		return prefs.getInt("reminderTime", 5);
	}

	public void setReminderTime(int minutes) {
		prefs.edit().putInt("reminderTime", minutes).apply();
	}

	/**
	 * The URL of the event whose reminder is armed; "" when none is.
	 */
	public String getNextAlarm() {
		return prefs.getString("nextAlarm", "");
	}

	public void setNextAlarm(String url) {
		prefs.edit().putString("nextAlarm", url).apply();
	}

	public synchronized boolean isAlarmSet(String url) {
		return alarms.contains(url);
	}

	public synchronized int getNumberOfAlarms() {
		return alarms.size();
	}

	/**
	 * Sets a reminder for the event with this URL; persistNow false leaves saving to saveAlarms.
	 */
	public synchronized void addAlarm(String url, boolean persistNow) {
		alarms.add(url);
		if (persistNow)
			saveAlarms();
	}

	/**
	 * Drops the reminder of the event with this URL, and cancels its alarm if it is the armed one.
	 */
	public synchronized void removeAlarm(String url, boolean persistNow) {
		alarms.remove(url);
		if (url.equals(getNextAlarm()))
			alarm.cancelAlarm(this, url);
		if (persistNow)
			saveAlarms();
	}

	public synchronized void removeAllAlarms() {
		if (!getNextAlarm().isEmpty())
			alarm.cancelAlarm(this, getNextAlarm());
		alarms.clear();
		saveAlarms();
	}

	public synchronized void saveAlarms() {
		prefs.edit().putStringSet("alarms", new HashSet<String>(alarms)).apply();
	}

	public void setNextReminder(ArrayList<CalendarEvent> events) {
		setNextReminder(events, false);
	}

	/**
	 * Arms the reminder of the earliest event that has one and is still ahead by more than the
	 * reminder time, at its start less that time, and cancels the one armed before if it differs.
	 * Unless force is set, an event already armed is left alone. With no such event nothing is
	 * armed and the boot receiver is disabled. events null loads the stored calendar.
	 */
	public synchronized void setNextReminder(ArrayList<CalendarEvent> events, boolean force) {
		if (events == null)
			events = CalendarActivity.getCalendar(this);
		long now = System.currentTimeMillis() / 1000;
		long lead = getReminderTime() * 60L;
		CalendarEvent next = null;
		for (CalendarEvent event : events) {
			if (alarms.contains(event.getUrl()) && event.getTimestamp() - lead > now
					&& (next == null || event.getTimestamp() < next.getTimestamp()))
				next = event;
		}

		String previous = getNextAlarm();
		if (!previous.isEmpty() && (next == null || !previous.equals(next.getUrl())))
			alarm.cancelAlarm(this, previous);
		if (next == null) {
			setNextAlarm("");
			alarm.disableBoot(this);
			return;
		}
		if (force || !next.getUrl().equals(previous) || !alarm.isAlarmSet(this, next.getUrl()))
			alarm.setAlarm(this, next.getTimestamp() - lead, next.getUrl());
		setNextAlarm(next.getUrl());
	}

	// ---- Ads and purchase

	/**
	 * False once "ads_free" has been bought.
	 */
	public boolean showAds() {
		return prefs.getBoolean("showAds", true);
	}

	/**
	 * Stores the flag and passes it to the observers of getShowAdsLive, from any thread.
	 */
	public void setShowAds(boolean showAds) {
		prefs.edit().putBoolean("showAds", showAds).apply();
		if (Looper.myLooper() == Looper.getMainLooper())
			viewModel.setShowAdsLive(showAds);
		else
			viewModel.postShowAdsLive(showAds);
	}

	public MutableLiveData<Boolean> getShowAdsLive() {
		return viewModel.getShowAdsLive();
	}

	public boolean showOnePaneAd() {
		return onePaneAd;
	}

	public void setOnePaneAd(boolean onePaneAd) {
		this.onePaneAd = onePaneAd;
	}

	public int getInterstitialLastArticle() {
		return prefs.getInt("interstitialLastArticle", 0);
	}

	public void setInterstitialLastArticle(int n) {
		prefs.edit().putInt("interstitialLastArticle", n).apply();
	}

	/**
	 * While ads are on, shows the interstitial loaded by the call before, if any, and loads the
	 * next one.
	 */
	public void showInterstitialAd(Activity activity) {
		if (!showAds())
			return;
		if (interstitialAd != null) {
			interstitialAd.show(activity);
			interstitialAd = null;
		}
		InterstitialAd.load(this, getString(R.string.admobInterstitial_id), buildAdRequest(),
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd ad) {
						interstitialAd = ad;
					}

					@Override
					public void onAdFailedToLoad(LoadAdError error) {
						interstitialAd = null;
					}
				});
	}

	/**
	 * A developer device is one running a debuggable build.
	 */
	public boolean isDevDevice() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public boolean adsFreeDev() {
		return prefs.getBoolean("adsFreeDev", false);
	}

	public void toogleDevAds() {
		prefs.edit().putBoolean("adsFreeDev", !adsFreeDev()).apply();
	}

	public BillingClient getBillingClient() {
		return billingClient;
	}
}
