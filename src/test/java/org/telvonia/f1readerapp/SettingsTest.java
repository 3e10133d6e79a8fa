/*
 * Drives SettingsActivity under Robolectric as a user would and checks the effect of each
 * preference, action and the "remove ads" purchase. Each test builds a fresh activity, and the
 * click and choose helpers find a preference row by its key, tap it and drain the main looper so
 * the resulting dialogs, toasts and started intents can be asserted. The same helpers are reused
 * by SourcesCategoriesTest. State set on the application or on static activity flags is read back
 * after each step, so the order of steps within a test matters.
 */
package org.telvonia.f1readerapp;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SettingsActivity: its preferences, its actions and the "remove ads" purchase. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

	/**
	 * The running application, whose getters report the settings the screen writes.
	 */
	F1Reader app;
	/**
	 * The default shared preferences, read to check the stored values of list preferences.
	 */
	SharedPreferences prefs;

	@Before
	public void setUp() {
		// Set before each test so that every test reads the application of its own Robolectric
		// environment.
		app = (F1Reader) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Runs every task queued on the main looper, so the work posted by a click has finished before
	 * anything is asserted.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row of the preference with this key, as the user does. */
	static void click(PreferenceActivity a, String key) {
		// The list shows the screen's root adapter, so an adapter index is also the list position
		// passed to performItemClick.
		ListView list = a.getListView();
		ListAdapter adapter = a.getPreferenceScreen().getRootAdapter();
		// Entries that are not preferences, or whose key differs, are skipped; the first match is
		// tapped, so with a duplicate key only the earlier row is used.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				// A fresh row view is built for the click because the row may be off screen and
				// have no child view in the list.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		// No row has the key, so the test fails here with the key named.
		throw new AssertionError("no preference " + key);
	}

	/** Taps a list preference and picks the entry at index in its dialog. */
	static void choose(PreferenceActivity a, String key, int index) {
		// The tap opens the list preference's dialog, which is the latest alert dialog when the
		// next line reads it; for example, index 4 of fontSize stores "5".
		click(a, key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	@Test
	public void preferencesChangeWhatTheySay() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Toolbar bar = s.findViewById(R.id.f1ractionbar);
		assertTrue(bar.isShown());
		assertTrue(s.getSupportActionBar().isShowing());

		// Both flags are cleared first, so the assertion below proves that the font size change
		// set them.
		NewsReaderActivity.refreshArticle = ArticleActivity.refreshArticle = false;
		choose(s, "fontSize", 4);
		assertEquals("5", prefs.getString("fontSize", ""));
		assertTrue(NewsReaderActivity.refreshArticle && ArticleActivity.refreshArticle);

		// The current values are saved, so each click is checked as a flip whatever the defaults
		// are.
		boolean margins = app.incMargins(), comments = app.loadComments(), confirm = app.confirmRemoveFav(),
				external = app.isForceExternalNormal();
		click(s, "incMargins");
		click(s, "loadComments");
		click(s, "confirmRemoveFav");
		click(s, "forceExternalNormal");
		assertEquals(!margins, app.incMargins());
		assertEquals(!comments, app.loadComments());
		assertEquals(!confirm, app.confirmRemoveFav());
		assertEquals(!external, app.isForceExternalNormal());

		// Set beforehand so the assertion shows that changing the connection preference clears it.
		NewsReaderActivity.saveState = true;
		choose(s, "connectionPref", 1);
		assertFalse(NewsReaderActivity.saveState);
		assertEquals(NewsReaderActivity.WIFI, prefs.getString("connectionPref", ""));

		NewsReaderActivity.refreshArticle = false;
		choose(s, "showImagesChoice", 2);
		assertFalse(app.showImages());
		assertTrue(NewsReaderActivity.refreshArticle);

		// notifications off, then on again: the sub-screen follows, and turning on asks for the permission
		if (!app.allowsNotifications())
			click(s, "notifications");
		// After the optional click above, notifications are on, so this tap turns them off and
		// disables the sub-screen.
		click(s, "notifications");
		assertFalse(app.allowsNotifications());
		assertFalse(s.findPreference("notifications_preferences").isEnabled());
		click(s, "notifications");
		assertTrue(app.allowsNotifications());
		assertTrue(s.findPreference("notifications_preferences").isEnabled());
		// Turning notifications back on requested POST_NOTIFICATIONS with request code 112.
		assertEquals(112, shadowOf(s).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
		// A denied answer to that request should produce the blocked-notifications toast.
		s.onRequestPermissionsResult(112, new String[] {Manifest.permission.POST_NOTIFICATIONS},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(s.getString(R.string.notifications_blocked), ShadowToast.getTextOfLatestToast());

		// the dark theme restarts the app in it
		choose(s, "theme", 1);
		// Entry 1 of the theme list sets the dark theme, which finishes this screen and starts the
		// news screen on a cleared task.
		assertEquals(1, F1Reader.theme);
		assertTrue(s.isFinishing());
		Intent restart = shadowOf(s).getNextStartedActivity();
		assertEquals(NewsReaderActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
		// Launching with the recorded intent shows that the restarted news screen uses the dark
		// style.
		NewsReaderActivity news = Robolectric.buildActivity(NewsReaderActivity.class, restart).setup().get();
		assertEquals(R.style.F1readerStyle_Dark, news.getThemeResId());
	}

	/** Installs an app on the device whose activity handles the filter. */
	static void install(String name, IntentFilter filter) {
		// The component is made up from the name, so two calls with the same name register one
		// activity.
		ComponentName c = new ComponentName("com.example." + name, "com.example." + name + ".Main");
		// The component is registered before its filter is added, so the filter has an activity to
		// attach to.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
	}

	static IntentFilter filter(String action, String scheme) {
		IntentFilter f = new IntentFilter(action);
		f.addDataScheme(scheme);
		return f;
	}

	static Intent chosen(SettingsActivity s) {
		// Takes the next started intent, which must be a chooser, and returns the intent it wraps.
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void actions() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("0.9.8.3", s.findPreference("version_app").getSummary());

		// With no market handler installed, the rating action can only show the toast.
		click(s, "Comment");
		assertEquals("No market app detected !", ShadowToast.getTextOfLatestToast());
		// After these installs, rating, mail and share intents each resolve to an activity.
		install("store", filter(Intent.ACTION_VIEW, "market"));
		install("mail", filter(Intent.ACTION_SENDTO, "mailto"));
		install("chat", IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
		click(s, "Comment");
		Intent rate = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse("market://details?id=org.telvonia.f1readerapp"), rate.getData());

		click(s, "contact_dev");
		Intent mail = chosen(s);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("contact@devsite.example", mail.getData().getSchemeSpecificPart());
		assertEquals("F1reader App feedback (197)", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		click(s, "share_app");
		Intent share = chosen(s);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://goo.gl/oMf3op"));

		click(s, "whatsnew_button");
		Dialog whatsNew = ShadowDialog.getLatestDialog();
		assertTrue(whatsNew.isShowing());
		assertTrue(((TextView) whatsNew.findViewById(android.R.id.message)).getText().toString().contains("What's new in 0.9.8.3"));

		click(s, "privacypolicy_button");
		Dialog privacy = ShadowDialog.getLatestDialog();
		assertTrue(privacy.isShowing());
		WebView page = findWebView(privacy.getWindow().getDecorView());
		assertEquals("http://www.devsite.example/apps/android/org.telvonia.f1readerapp/privacy_policy.php?theme=0",
				shadowOf(page).getLastLoadedUrl());

		F1ReaderListItem fav = new F1ReaderListItem();
		fav.setId(1042);
		fav.setTitle("A favourite");
		F1Reader.getFavDB(app).insertData(fav);
		assertEquals(1, F1Reader.getFavDB(app).getCount());
		click(s, "clear_favs");
		// The confirmation dialog alone deletes nothing; only its positive button clears the
		// favourites.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, F1Reader.getFavDB(app).getCount());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, F1Reader.getFavDB(app).getCount());
		assertEquals("Favorites cleared", ShadowToast.getTextOfLatestToast());
	}

	static WebView findWebView(android.view.View v) {
		// A depth-first search that returns the first WebView in the tree, or null when there is
		// none.
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}

	/** The listener the app gave its BillingClient, found among the client's fields. */
	static PurchasesUpdatedListener purchaseListener(Object o, int depth) throws IllegalAccessException {
		// Walks each class of the object up to Object, since a listener field may be declared in a
		// superclass.
		for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields()) {
				// Primitive and static fields cannot hold the listener of this instance.
				if (f.getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(f.getModifiers()))
					continue;
				f.setAccessible(true);
				Object v = f.get(o);
				if (v instanceof PurchasesUpdatedListener)
					return (PurchasesUpdatedListener) v;
				// Only objects from the billing library are searched further, and depth limits how
				// far; at depth 0 only the object's own fields are read.
				if (v != null && depth > 0 && v.getClass().getName().startsWith("com.android.billingclient")) {
					PurchasesUpdatedListener l = purchaseListener(v, depth - 1);
					if (l != null)
						return l;
				}
			}
		// Returns null when no field within the depth holds a listener.
		return null;
	}

	@Test
	public void removeAdsNeedsThePurchase() throws Exception {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		BillingClient billing = app.getBillingClient();
		// The client has not connected, so the purchase cannot start and the screen shows a toast
		// instead.
		assertFalse(billing.isReady());
		click(s, "remove_ads");
		assertEquals("This purchase is not available at this moment.", ShadowToast.getTextOfLatestToast());
		assertTrue(app.showAds());
		assertNotNull(s.findPreference("remove_ads"));

		// only this test pays: the app's purchase listener gets a bought "ads_free"
		Purchase bought = new Purchase("{\"orderId\":\"GPA.0000-test\",\"packageName\":\"org.telvonia.f1readerapp\","
				+ "\"productId\":\"ads_free\",\"purchaseState\":0,\"purchaseToken\":\"test-token\",\"acknowledged\":true}", "");
		// Delivers a purchase of "ads_free" with an OK result through the listener the app gave
		// its client, as the billing library would.
		purchaseListener(billing, 3).onPurchasesUpdated(
				BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
				Collections.singletonList(bought));
		// The app reacts on the main looper; afterwards ads are off, the preference is removed and
		// the version summary is marked ads-free.
		idle();
		assertFalse(app.showAds());
		assertNull(s.findPreference("remove_ads"));
		assertEquals("0.9.8.3 (Ads-Free)", s.findPreference("version_app").getSummary());
	}
}
