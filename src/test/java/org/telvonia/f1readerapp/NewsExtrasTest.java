/*
 * Robolectric tests of features around the news list: comments in an article's second tab and the
 * links inside them, an article opened from a push message, the Wi-Fi only setting, first-run and
 * rating dialogs, the coach mark, leaving with two back presses, and ads. Helpers wait for a
 * loaded list, tap a row after the tap guard and return the intent that opens ArticleActivity,
 * find a shown AlertDialog by its title, and press a dialog button with the main looper idled
 * after it. Much of the state lives in the F1Reader application object reached through app(), so
 * tests set it up there (read counts, smart view, ads) and read it back after the screens have
 * acted.
 */
package org.telvonia.f1readerapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsExtrasTest extends AppTest {

	static F1Reader app() {
		return (F1Reader) RuntimeEnvironment.getApplication();
	}

	/**
	 * idleFor advances the main looper's clock by ms and runs tasks posted with delays up to that
	 * time.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static ListView loadedList(Activity activity) throws InterruptedException {
		ListView list = activity.findViewById(android.R.id.list);
		// More than three rows are required because the tests read and tap items up to index 3.
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3 && list.getChildCount() > 3);
		return list;
	}

	/** A tap on row i, which opens ArticleActivity for a result; returns the intent that opens it. */
	static Intent tap(NewsReaderActivity activity, ListView list, int i) throws InterruptedException {
		// Sleeping past the 500 ms guard lets back-to-back calls of tap each count as a separate
		// tap.
		Thread.sleep(510); // taps closer than 500 ms are ignored
		list.performItemClick(list.getChildAt(i), i, i);
		// getNextStartedActivity removes the intent from the queue, so a later tap's intent is not
		// mixed up with this one.
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), open.getComponent().getClassName());
		return open;
	}

	static CharSequence title(Dialog dialog) {
		TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
		// Dialogs without a title view give null instead of failing.
		return title == null ? null : title.getText();
	}

	static AlertDialog shown(String title) {
		// Only dialogs still showing are matched; String.valueOf turns a missing title into the
		// text "null" so the comparison needs no null check; the first match is returned, or null
		// when none.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && title.equals(String.valueOf(title(d))))
				return (AlertDialog) d;
		return null;
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs the dismissal and anything the button's handler posted before the caller
		// checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- Job 11: comments

	/** The comments tab of an article, shown. */
	static CommentsFragment comments(ArticleActivity article) {
		((ViewPager) article.findViewById(R.id.viewpager)).setCurrentItem(1);
		// Idling lets the pager create and attach the fragment for the selected page before the
		// fragment manager is searched.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : article.getSupportFragmentManager().getFragments())
			if (f instanceof CommentsFragment)
				return (CommentsFragment) f;
		// Null when no CommentsFragment is attached.
		return null;
	}

	@Test
	public void commentsTabAndCommentLink() throws Exception {
		NewsReaderActivity main = Robolectric.buildActivity(NewsReaderActivity.class).setup().get();
		ListView list = loadedList(main);
		// Item 3 is kept as the target of a comment link later on.
		F1ReaderListItem other = (F1ReaderListItem) list.getAdapter().getItem(3);
		Intent open = tap(main, list, 1);
		F1ReaderListItem item = open.getBundleExtra("bundle").getParcelable("item");
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, open).setup().get();

		// Comments load when their tab is first shown (loadComments is off by default).
		WebView web = comments(article).mWebView;
		// The base URL combines genUrl of the title with "-" and the id, the same shape the
		// comment links below use.
		assertEquals("http://www.racenews.example/news/" + app().genUrl(item.getTitle()) + "-" + item.getId(),
				shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<div id=\"disqus_thread\"></div>"));
		assertTrue(page.contains("var disqus_identifier = " + item.getId() + ";"));
		assertTrue(page.contains("dsq.src = 'http://' + disqus_shortname + '.disqus.com/embed.js'"));

		// A comment's link to another article fetches it and opens it with its comments.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"http://www.racenews.example/news/" + app().genUrl(other.getTitle()) + "-" + other.getId()));
		Wait.until(() -> shadowOf(article).peekNextStartedActivity() != null);
		Intent next = shadowOf(article).getNextStartedActivity();
		F1ReaderListItem opened = next.getBundleExtra("bundle").getParcelable("item");
		assertEquals(other.getTitle(), opened.getTitle());
		assertEquals(other.getId(), opened.getId());
		// The "load" extra marks an article opened from a comment link.
		assertTrue(next.getBooleanExtra("load", false));
	}

	@Test
	public void commentLinkRules() throws Exception {
		NewsReaderActivity main = Robolectric.buildActivity(NewsReaderActivity.class).setup().get();
		ListView list = loadedList(main);
		F1ReaderListItem other = (F1ReaderListItem) list.getAdapter().getItem(2);
		Intent open = tap(main, list, 0);
		F1ReaderListItem item = open.getBundleExtra("bundle").getParcelable("item");
		ActivityController<ArticleActivity> controller = Robolectric.buildActivity(ArticleActivity.class, open).setup();
		ArticleActivity article = controller.get();
		CommentsFragment comments = comments(article);
		WebView web = comments.mWebView;

		// A link to this article itself, or to an id the feed does not know, opens nothing.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.racenews.example/news/x-" + item.getId());
		// A link to the current article starts no lookup, so no task is left.
		assertNull(comments.currentTask);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.racenews.example/news/x-99999");
		// An unknown id does start a lookup, so the test waits for it to finish before checking
		// that nothing opened.
		Wait.until(() -> comments.state == CommentsFragment.State.DONE);
		assertNull(shadowOf(article).getNextStartedActivity());

		// Disqus wraps links in a redirect: the article id is taken from its url parameter.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://disq.us/url?url=http%3A%2F%2Fwww.racenews.example%2Fnews%2Fx-"
				+ other.getId() + "%3AAbC1xY&cuid=42");
		Wait.until(() -> shadowOf(article).peekNextStartedActivity() != null);
		assertEquals(other.getTitle(), ((F1ReaderListItem) shadowOf(article).getNextStartedActivity().getBundleExtra("bundle").getParcelable("item")).getTitle());

		// the article is left while a link is still looked up: the lookup ends with it
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.racenews.example/news/x-" + other.getId());
		// The progress dialog stays up while a lookup runs.
		assertTrue(comments.progressDialog.isShowing());
		// The activity is destroyed mid-lookup; after the background work settles the dialog must
		// be gone and no activity started.
		controller.pause().stop().destroy();
		CalendarTest.settle();
		assertFalse(comments.progressDialog.isShowing());
		assertNull(shadowOf(article).getNextStartedActivity());
	}

	// ---- Job 12: article from a push notification

	@Test
	public void articleFromPushNotification() throws Exception {
		ActivityController<NewsReaderActivity> controller = Robolectric.buildActivity(NewsReaderActivity.class).setup();
		NewsReaderActivity main = controller.get();
		loadedList(main);
		Bundle data = new Bundle();
		data.putString("action", "news");
		data.putString("id", "1003");
		data.putString("oTitle", "Nordic confirm Liam Carver for next season");
		data.putString("title", "Nordic confirm Liam Carver");
		data.putString("url", "http://newsapp.example/news/1003.html");
		data.putString("oDate", "1761667416");
		data.putString("oThumb", "http://newsapp.example/images/thumb/1003.png");
		// The service is created and handed a message built from the Bundle, as a push delivery
		// would, which posts a notification.
		Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(data));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The user taps the notification: its intent reaches the running activity.
		Intent tapped = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();

		// newIntent hands it to the running instance through onNewIntent instead of creating
		// another activity.
		controller.newIntent(tapped);
		Intent open = shadowOf(main).getNextStartedActivity();
		F1ReaderListItem item = open.getBundleExtra("bundle").getParcelable("item");
		assertEquals("Nordic confirm Liam Carver for next season", item.getTitle());
		assertEquals("http://newsapp.example/news/1003.html", item.getUrl());
		assertEquals(1003, item.getId());
		// The application records the pushed article's id as the selected one.
		assertEquals(1003, app().getSelectedId());
	}

	// ---- Job 13: Wi-Fi only

	@Test
	public void wifiOnlyConnection() throws Exception {
		// commit writes synchronously, so the activity reads the Wi-Fi setting when it is created.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("connectionPref", "Wi-Fi").commit();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The default network here is mobile.
		NewsReaderActivity main = Robolectric.buildActivity(NewsReaderActivity.class).setup().get();
		// IDLE shows that no load started on the mobile network.
		assertEquals(HeadlinesFragment.State.IDLE, main.mHeadlinesFragment.state);
		AlertDialog alert = shown("No Wifi Connection");
		assertNotNull(alert);
		assertEquals("Allow Mobile", alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		// The connection goes: a toast says so.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app().getString(R.string.lost_connection), ShadowToast.getTextOfLatestToast());

		// Wi-Fi comes: the headlines load and the alert goes.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		loadedList(main);
		assertFalse(alert.isShowing());
	}

	// ---- Job 14: first run, rating, what's new, coach mark, exit

	@Test
	public void firstRunDialogs() throws Exception {
		NewsReaderActivity main = Robolectric.buildActivity(NewsReaderActivity.class).setup().get();
		assertNotNull(shown("What's new"));
		AlertDialog notify = shown("Get notified!");
		// The positive button leads to a request for POST_NOTIFICATIONS.
		click(notify, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
		shadowOf((Application) app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// The grant is applied and the result delivered by hand, as the system would after the
		// user answers.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// Declining here and confirming with the negative button leaves notifications on but race
		// notifications off, as the asserts check.
		click(shown("Notifications are now enabled!"), DialogInterface.BUTTON_NEGATIVE);
		click(shown("Are you sure ?"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(app().allowsNotifications());
		assertFalse(app().getNotificationsRace());
		assertFalse(app().isFirstTimeNotification());

		// Neither comes again.
		ShadowDialog.reset();
		Robolectric.buildActivity(NewsReaderActivity.class).setup();
		assertNull(shown("What's new"));
		assertNull(shown("Get notified!"));
	}

	@Test
	public void ratePromptAfter40Articles() throws Exception {
		// 39 plus the two taps below gives 41, past the 40 needed for the prompt.
		app().addReadArticles(39);
		ActivityController<NewsReaderActivity> controller = Robolectric.buildActivity(NewsReaderActivity.class).setup();
		NewsReaderActivity main = controller.get();
		ListView list = loadedList(main);
		tap(main, list, 0);
		tap(main, list, 1);
		// Coming back to the activity after the articles is when the prompt is checked.
		controller.pause().stop().restart().resume();
		assertEquals(41, app().readArticles());
		AlertDialog rate = shown("Rate Freader1 app");
		click(rate, DialogInterface.BUTTON_NEUTRAL); // Remind me later
		// "Remind me later" leaves the count at 21 instead of clearing it, and the app stays
		// unrated.
		assertEquals(21, app().readArticles());
		assertFalse(app().isRated());
	}

	@Test
	public void coachMarkInOriginalView() throws Exception {
		// With smart view off an article opens in its original view, the case that shows the coach
		// mark.
		app().setSmartView(false);
		NewsReaderActivity main = Robolectric.buildActivity(NewsReaderActivity.class).setup().get();
		ListView list = loadedList(main);
		Robolectric.buildActivity(ArticleActivity.class, tap(main, list, 0)).setup();
		Dialog coach = ShadowDialog.getLatestDialog();
		View layout = coach.findViewById(R.id.coachLayout);
		assertTrue(coach.isShowing());
		// A tap on the overlay layout dismisses the coach mark.
		layout.performClick();
		assertFalse(coach.isShowing());

		// Only once.
		ShadowDialog.reset();
		Robolectric.buildActivity(ArticleActivity.class, tap(main, list, 1)).setup();
		// No dialog of the second article may contain the coach layout.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertNull(d.findViewById(R.id.coachLayout));
	}

	@Test
	public void exitOnSecondBack() throws Exception {
		NewsReaderActivity main = Robolectric.buildActivity(NewsReaderActivity.class).setup().get();
		// The first press only warns and keeps the activity open; the second one finishes it.
		main.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	// ---- Job 15: ads

	@Test
	public void bannerAndInterstitial() throws Exception {
		ActivityController<NewsReaderActivity> controller = Robolectric.buildActivity(NewsReaderActivity.class).setup();
		NewsReaderActivity main = controller.get();
		LinearLayout adLayout = main.findViewById(R.id.adLayout);
		AdView banner = (AdView) adLayout.getChildAt(0);
		// The banner starts INVISIBLE and becomes visible once 200 ms of looper time have passed.
		assertEquals(View.INVISIBLE, banner.getVisibility());
		idle(200);
		assertEquals(View.VISIBLE, banner.getVisibility());

		ListView list = loadedList(main);
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		// receiveResult returns to the list from the article, which is where articles are counted
		// toward the interstitial.
		shadowOf(main).receiveResult(tap(main, list, 0), Activity.RESULT_CANCELED, null);
		assertEquals(0, app().getInterstitialLastArticle()); // one article: no interstitial yet
		shadowOf(main).receiveResult(tap(main, list, 1), Activity.RESULT_CANCELED, null);
		// After the second article the interstitial is shown and the count it was shown at is
		// recorded as 2.
		assertEquals(2, app().getInterstitialLastArticle());
		// The music stream stays muted while the interstitial shows; idling runs its dismissal,
		// which unmutes it.
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC)); // shown, muted
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC)); // dismissed
	}

	@Test
	public void noAdsWhenOff() throws Exception {
		ActivityController<NewsReaderActivity> controller = Robolectric.buildActivity(NewsReaderActivity.class).setup();
		NewsReaderActivity main = controller.get();
		AdView banner = (AdView) ((LinearLayout) main.findViewById(R.id.adLayout)).getChildAt(0);
		idle(200);
		app().setShowAds(false); // what the purchase does
		// Idling lets the change to the ad setting reach the banner before its visibility is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, banner.getVisibility());

		ListView list = loadedList(main);
		shadowOf(main).receiveResult(tap(main, list, 0), Activity.RESULT_CANCELED, null);
		shadowOf(main).receiveResult(tap(main, list, 1), Activity.RESULT_CANCELED, null);
		// With ads off the value stays 0 after two articles, where it would otherwise be 2.
		assertEquals(0, app().getInterstitialLastArticle());
	}
}
