/*
 * Exercises event reminders end to end under Robolectric: setting and removing them from the
 * calendar list, RemindersSettings, an alarm firing into SchedulingService, the
 * CalendarAlarmActivity dialog and re-arming after a reboot. setUp keeps the application and a
 * shadow of its AlarmManager, which every test uses to read or fire the scheduled reminder through
 * CalendarTest.reminderAt. Expected alarm times come from the race start constants minus the lead
 * time, in milliseconds. The helpers render the reminder label time, drive a long press with its
 * context menu, and search a view tree by type.
 */
package org.telvonia.f1readerapp;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest extends AppTest {

	/**
	 * Race start times in seconds since the epoch. A reminder is expected at (start - lead minutes
	 * * 60) * 1000 ms; with the default lead of 5 that is 300 s earlier, multiplied by 1000 to get
	 * ms.
	 */
	static final long QATAR_RACE = 1799596800L, BRAZIL_RACE = 1801414800L;
	F1Reader app;
	/**
	 * The shadow lets the tests inspect and fire scheduled alarms without real time passing.
	 */
	ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = (F1Reader) RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		F1Reader.calendarLastUpdate = System.currentTimeMillis(); // the bundled calendar, no update check
	}

	/** A long press on an event sets its reminder (icon, "Next reminder", alarm), again removes it; past events refuse. */
	@Test
	public void longPressSetsAndRemovesReminder() throws Exception {
		CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		ListView list = a.findViewById(R.id.calendarList);
		assertEquals("No reminders set", CalendarTest.text(a, R.id.nextReminder));

		// Row 34 is the Qatari GP race, which lies in the future, so a reminder can be set: the
		// row shows the alarm icon, the label names it, and the alarm is due 5 minutes before the
		// start.
		longPress(list, 34);
		assertEquals(View.VISIBLE, CalendarTest.row(list, 34).findViewById(R.id.alarmIcon).getVisibility());
		assertEquals("Next reminder: Qatari GP Race (" + at(QATAR_RACE - 5 * 60) + ")", CalendarTest.text(a, R.id.nextReminder));
		assertEquals((QATAR_RACE - 5 * 60) * 1000, CalendarTest.reminderAt(alarms));

		longPress(list, 34);
		assertEquals(View.GONE, CalendarTest.row(list, 34).findViewById(R.id.alarmIcon).getVisibility());
		assertEquals("No reminders set", CalendarTest.text(a, R.id.nextReminder));
		// reminderAt gives -1 when no reminder alarm is scheduled, which here matches the "No
		// reminders set" label.
		assertEquals(-1, CalendarTest.reminderAt(alarms));

		// Row 29 is a past event, so the long press only shows a toast and its session key stays
		// without an alarm.
		longPress(list, 29);
		assertEquals("Can't set reminder for past events !", ShadowToast.getTextOfLatestToast());
		assertFalse(app.isAlarmSet("984/1/2026"));
	}

	/** RemindersSettings from the calendar menu: reminders per session type, the lead time, disable all. */
	@Test
	public void remindersSettingsByTypeLeadTimeAndDisable() throws Exception {
		ActivityController<CalendarActivity> calendar = Robolectric.buildActivity(CalendarActivity.class).setup();
		shadowOf(calendar.get()).clickMenuItem(R.id.reminders);
		Intent intent = shadowOf(calendar.get()).getNextStartedActivity();
		assertEquals(RemindersSettings.class.getName(), intent.getComponent().getClassName());
		// The calendar is paused while the settings screen is on top and resumed only to read its
		// label, as the lifecycle would be on a device.
		calendar.pause();
		RemindersSettings settings = Robolectric.buildActivity(RemindersSettings.class, intent).setup().get();

		// Turning on race reminders sets the two race keys that still lie ahead; 985/2/2026 stays
		// unset, and the title counts 2.
		SettingsTest.click(settings, "reminders_race");
		assertEquals("Reminders (2 active)", settings.findPreference("reminders_alerts").getTitle().toString());
		assertTrue(app.isAlarmSet("985/1/2026") && app.isAlarmSet("986/1/2026") && !app.isAlarmSet("985/2/2026"));

		SettingsTest.click(settings, "reminderTime");
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// The lead-time dialog has no id for its picker, so find walks the dialog's view tree for
		// the first NumberPicker.
		NumberPicker minutes = find(picker.getWindow().getDecorView(), NumberPicker.class);
		assertEquals(5, minutes.getValue()); // the XML default
		minutes.setValue(15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued on the main looper by the button click, so the new lead time is
		// stored and the alarm rescheduled before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(15, app.getReminderTime());
		// A lead of 15 minutes moves the alarm to QATAR_RACE - 900 s, in ms.
		assertEquals((QATAR_RACE - 15 * 60) * 1000, CalendarTest.reminderAt(alarms));

		calendar.resume();
		assertEquals("Next reminder: Qatari GP Race (" + at(QATAR_RACE - 15 * 60) + ")", CalendarTest.text(calendar.get(), R.id.nextReminder));
		calendar.pause();

		// Disabling every reminder drops the count to 0 and cancels the alarm, which reminderAt
		// reports as -1.
		SettingsTest.click(settings, "disable_reminders");
		assertEquals("Reminders (0 active)", settings.findPreference("reminders_alerts").getTitle().toString());
		assertEquals(-1, CalendarTest.reminderAt(alarms));
		calendar.resume();
		assertEquals("No reminders set", CalendarTest.text(calendar.get(), R.id.nextReminder));
	}

	/** The reminder alarm fires: SchedulingService posts the reminder, and the next reminder is armed. */
	@Test
	public void alarmFiresNotifiesAndArmsNext() throws Exception {
		// Lights and vibration are on for news but off for reminders, so the check on the
		// reminder's defaults shows which keys it reads.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reminder_lights", false).putBoolean("reminder_vibrate", false)
			.putBoolean("notifications_lights", true).putBoolean("notifications_vibrate", true).commit();
		app.addAlarm("985/1/2026", true);
		app.addAlarm("986/1/2026", true);
		// Arms the alarm for the earliest set reminder, so the shadow has an alarm to fire next.
		app.setNextReminder(null);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		// Robolectric records the service start instead of running it, so the test builds
		// SchedulingService itself and calls onHandleIntent with the same intent.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(SchedulingService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(SchedulingService.class, service).create().get().onHandleIntent(service);
		// Other notifications may be posted too, so the loop keeps the one on the Reminder
		// channel.
		Notification reminder = null;
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if ("Reminder".equals(n.getChannelId()))
				reminder = n;
		assertNotNull(reminder);
		assertEquals("Qatari GP Reminder", reminder.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Race will start in 5 minutes !", reminder.extras.getString(Notification.EXTRA_TEXT));
		// Both bits must be clear, which is what happens when the reminder_ keys set to false are
		// used.
		assertEquals(0, reminder.defaults & (Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)); // the reminder's own settings
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), nm.getNotificationChannel("Reminder").getSound()); // Android 8+ plays the channel's

		// The fired reminder is removed and the Brazilian race becomes the next one, armed at
		// BRAZIL_RACE - 300 s in ms.
		assertFalse(app.isAlarmSet("985/1/2026"));
		assertEquals("986/1/2026", app.getNextAlarm());
		assertEquals((BRAZIL_RACE - 5 * 60) * 1000, CalendarTest.reminderAt(alarms));
	}

	/** The alarm dialog (below Android 10, through f1reader://alarm): tone, "Open app" opens the app, "Dismiss" closes. */
	@Test
	public void alarmDialogOpensAppOrDismisses() throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("f1reader://alarm")).putExtra("gp", "Qatari GP").putExtra("type", "Race").putExtra("nid", 7);
		assertEquals(CalendarAlarmActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reminder_sound", true).putString("reminder_tone", tone.toString()).commit();
		// ShadowMediaPlayer only plays data sources it has been told about; registering the tone
		// with a 3000 ms duration lets the chosen tone be prepared and played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		List<MediaPlayer> players = new ArrayList<>();
		// Records every MediaPlayer created, so the test can take the last one and check that it
		// plays and then stops.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		CalendarAlarmActivity a = Robolectric.buildActivity(CalendarAlarmActivity.class, intent).setup().get();
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Qatari GP Reminder", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		// The message is checked by its ending, text after a prefix closed by ']', because the
		// start of the message is not fixed here.
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith("]\nRace will start in 5 minutes !"));
		assertEquals("Race will start in 5 minutes !", shadowOf(nm).getNotification(7).extras.getString(Notification.EXTRA_TEXT));
		MediaPlayer player = players.get(players.size() - 1);
		assertTrue(player.isPlaying());
		// The positive button opens NewsReaderActivity, cancels notification 7 and stops the tone.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NewsReaderActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, shadowOf(nm).getNotification(7));
		assertFalse(player.isPlaying());

		// A second launch with the same intent tests the negative button, which finishes the
		// activity and also cancels notification 7.
		a = Robolectric.buildActivity(CalendarAlarmActivity.class, intent).setup().get();
		dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(null, shadowOf(nm).getNotification(7));

		// a picked tone that was removed since: the reminder shows without it
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("reminder_tone", "content://media/internal/audio/media/8").commit();
		// Media 8 has no media info registered, so its playback cannot be set up; the dialog and
		// the notification must still appear.
		Robolectric.buildActivity(CalendarAlarmActivity.class, intent).setup();
		dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Race will start in 5 minutes !", shadowOf(nm).getNotification(7).extras.getString(Notification.EXTRA_TEXT));
	}

	/** After a reboot (no alarms left) BOOT_COMPLETED reaches AlarmBootReceiver, which arms the next reminder again. */
	@Test
	public void bootRearmsReminder() throws Exception {
		// Cancelling every scheduled alarm stands for a reboot, which clears all alarms, while the
		// stored reminder remains.
		app.addAlarm("985/1/2026", true);
		app.setNextReminder(null);
		PackageManager pm = app.getPackageManager();
		// The receiver must be enabled, or the boot broadcast below would not reach it.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(app, AlarmBootReceiver.class)));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm s : alarms.getScheduledAlarms())
			am.cancel(s.operation);
		assertEquals(-1, CalendarTest.reminderAt(alarms));

		// Idling the main looper delivers the broadcast to AlarmBootReceiver, which must arm the
		// Qatari reminder again at the default 5-minute lead.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals((QATAR_RACE - 5 * 60) * 1000, CalendarTest.reminderAt(alarms));
	}

	// ---- helpers

	/** The time a reminder label shows, in the device's zone and language. */
	static String at(long seconds) {
		// Uses the default zone and locale, so the expected label follows the machine running the
		// test; seconds are turned into ms for Date.
		return new SimpleDateFormat("d MMM 'at' H:mm", Locale.getDefault()).format(new Date(seconds * 1000));
	}

	/** Long-presses a calendar row and picks the context menu's only item. */
	static void longPress(ListView list, int position) {
		// Selecting the row scrolls it into view, and the 100 ms idle lets layout run so that its
		// child view exists.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Children are numbered from the first visible row, so position 34 with row 30 first on
		// screen is child 4.
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
		// Picks item 0 of the context menu, the only one, and idles so its handling finishes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth first: the view itself if it matches, else the first match among its children in
	 * order, else null.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}
}
