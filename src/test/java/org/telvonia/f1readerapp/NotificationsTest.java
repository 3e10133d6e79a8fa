/*
 * Exercises the notification settings screen and the handling of incoming FCM pushes under
 * Robolectric. openFromSettings reaches NotificationsSettings the way a user does, through
 * SettingsActivity, and hands back the live screen. push builds a news message whose default
 * fields can be overridden in pairs. deliver clears the NotificationManager, passes one message to
 * a fresh FcmService and returns whatever was posted. The tests share the F1Reader application and
 * its default SharedPreferences, so in whichPushesShow each setting changed stays in force for
 * every later delivery in that method.
 */
package org.telvonia.f1readerapp;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NotificationsSettings with its test push, and the pushes FcmService gets. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTest {

	/**
	 * Clicks the preference and then builds the activity from the intent the click recorded, so
	 * the screen opens with the same extras the settings screen would give it; the assertion fails
	 * fast if the click leads anywhere else.
	 */
	static NotificationsSettings openFromSettings() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingsTest.click(s, "notifications_preferences");
		Intent open = shadowOf(s).getNextStartedActivity();
		assertEquals(NotificationsSettings.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(NotificationsSettings.class, open).setup().get();
	}

	@Test
	public void soundToneAndTestNotification() throws Exception {
		F1Reader app = (F1Reader) RuntimeEnvironment.getApplication();
		NotificationsSettings n = openFromSettings();
		assertTrue(((Toolbar) n.findViewById(R.id.f1ractionbar)).isShown());

		// Reads the stored sound flag first, so both clicks below are checked relative to it
		// whatever the current default is; the tone preference is enabled only while sound is on,
		// and two clicks restore the start state.
		boolean sound = PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notifications_sound", true);
		SettingsTest.click(n, "notifications_sound");
		assertEquals(!sound, n.findPreference("notification_tone").isEnabled());
		SettingsTest.click(n, "notifications_sound");
		assertEquals(sound, n.findPreference("notification_tone").isEnabled());

		SettingsTest.click(n, "notification_tone");
		Intent picker = shadowOf(n).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		// Any content URI works here; the test only checks that the picked URI is stored as a
		// string under notification_tone.
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// Stands in for the system ringtone picker returning a choice, which the screen is
		// expected to handle in onActivityResult.
		shadowOf(n).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("notification_tone", ""));

		// blocked until the user allows notifications
		SettingsTest.click(n, "test_notification");
		assertEquals(n.getString(R.string.notifications_blocked), ShadowToast.getTextOfLatestToast());
		// Without permission no push token is stored, so the test push never gets as far as
		// registration.
		assertEquals("", FcmUtilities.getGCMPreferences(app).getString("registration_id", ""));

		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		SettingsTest.click(n, "test_notification");
		// The send runs off the main thread, so the test waits for the summary to change instead
		// of checking it at once.
		Wait.until(() -> "Notification was send successfully!".equals(n.findPreference("test_notification").getSummary()));
		assertTrue(n.findPreference("test_notification").isEnabled());
		// The token stored during the send is the key the stub server files pushes under, so
		// exactly one push with the test title is expected for it.
		String token = FcmUtilities.getGCMPreferences(app).getString("registration_id", "");
		List<Map<String, String>> pushes = StubServer.takePushes(token);
		assertEquals(1, pushes.size());
		assertEquals("Test notification", pushes.get(0).get("contentTitle"));
		// A second click only shows the success toast again; the stub server is expected to hold
		// no new push for the token.
		SettingsTest.click(n, "test_notification");
		assertEquals("Notification was send successfully!", ShadowToast.getTextOfLatestToast());
		assertTrue(StubServer.takePushes(token).isEmpty());
	}

	/**
	 * The default article URL that push() sends, and which the opened article must carry.
	 */
	static final String URL = "http://newsapp.example/news/1046.html";

	/** A news push as the app's backend sends it, for article 1046. */
	static RemoteMessage push(String... more) {
		// Each default field is written as a string, because the push carries every value as text,
		// including the id and the date.
		Bundle b = new Bundle();
		String thumb = "http://newsapp.example/images/thumb/1046.png";
		for (String[] kv : new String[][] {{"action", "news"}, {"id", "1046"}, {"url", URL}, {"contentTitle", "Breaking News"},
				{"title", "Liam Carver: 'We have to keep pushing'"}, {"oTitle", "Liam Carver: 'We have to keep pushing'"},
				{"oDate", "1797532984"}, {"oThumb", thumb}, {"thumb", thumb}})
			b.putString(kv[0], kv[1]);
		// Extra arguments are read as key, value pairs that run after the defaults and so replace
		// them; push("id", "1045") changes only the id. An odd count throws
		// ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < more.length; i += 2)
			b.putString(more[i], more[i + 1]);
		return new RemoteMessage(b);
	}

	static List<Notification> deliver(RemoteMessage m) {
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Without cancelAll, notifications left over from earlier deliveries in the same test
		// would be counted in the returned list.
		nm.cancelAll();
		// The service is created and called directly rather than through the messaging library, so
		// the message reaches onMessageReceived unchanged.
		Robolectric.buildService(FcmService.class).create().get().onMessageReceived(m);
		return shadowOf(nm).getAllNotifications();
	}

	/**
	 * Checks the posted notification's channel, texts and large icon, then that a second article
	 * posts beside it and that the first one's content intent still opens article 1046.
	 */
	@Test
	public void pushShowsNotificationThatOpensArticle() throws Exception {
		F1Reader app = (F1Reader) RuntimeEnvironment.getApplication();
		List<Notification> shown = deliver(push());
		assertEquals(1, shown.size());
		Notification note = shown.get(0);
		assertEquals("Breaking_News", note.getChannelId());
		assertEquals("Breaking News", note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Liam Carver: 'We have to keep pushing'", note.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(note.getLargeIcon());

		// A later push for another article shows beside it; the older one still opens its own.
		Thread.sleep(2); // the time-based notification ids differ
		// Called without deliver(), so the first notification is not cancelled and both must be
		// present.
		Robolectric.buildService(FcmService.class).create().get().onMessageReceived(push("id", "1045",
				"url", "http://newsapp.example/news/1045.html", "title", "Other", "oTitle", "Other"));
		assertEquals(2, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
		// The notification's content intent opens NewsReaderActivity, which then starts further
		// activities; the loop skips them until it finds ArticleActivity.
		NewsReaderActivity news = Robolectric.buildActivity(NewsReaderActivity.class,
				shadowOf(note.contentIntent).getSavedIntent()).setup().get();
		Intent open;
		do {
			open = shadowOf(news).getNextStartedActivity();
		} while (!ArticleActivity.class.getName().equals(open.getComponent().getClassName()));
		// The article arrives as a parcelable list item inside the "bundle" extra, and its URL and
		// id must belong to the first push, not the later one.
		F1ReaderListItem item = open.getBundleExtra("bundle").getParcelable("item");
		assertEquals(URL, item.getUrl());
		assertEquals(1046, item.getId());

		// A new token from FCM is expected to replace the stored registration_id, which may happen
		// off the main thread, hence the wait.
		Robolectric.buildService(FcmService.class).create().get().onNewToken("fresh-token");
		Wait.until(() -> "fresh-token".equals(FcmUtilities.getGCMPreferences(app).getString("registration_id", "")));
	}

	@Test
	public void whichPushesShow() {
		F1Reader app = (F1Reader) RuntimeEnvironment.getApplication();
		// A force field routes the push to the Urgent channel and a nid field to
		// Race_Notification.
		assertEquals("Urgent", deliver(push("force", "1")).get(0).getChannelId());
		assertEquals("Race_Notification", deliver(push("nid", "11")).get(0).getChannelId());
		// Neither a silent action nor an empty URL posts anything.
		assertTrue(deliver(push("action", "silent")).isEmpty());
		assertTrue(deliver(push("url", "")).isEmpty());
		// With race notifications off, a push whose action is race posts nothing.
		app.setNotificationsRace(false);
		assertTrue(deliver(push("action", "race")).isEmpty());
		// Once article 1046 is marked read its plain push is dropped, but force still posts it.
		app.addReadArticleIDs("1046");
		assertTrue(deliver(push()).isEmpty());
		assertEquals(1, deliver(push("force", "1")).size());
		// With notifications off altogether, even the unread article 1045 posts nothing; this runs
		// last because the setting stays off for the rest of the method.
		app.setNotifications(false);
		assertTrue(deliver(push("id", "1045")).isEmpty());
	}
}
