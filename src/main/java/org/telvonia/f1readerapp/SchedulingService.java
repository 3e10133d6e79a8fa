package org.telvonia.f1readerapp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

public class SchedulingService extends IntentService {

	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	/**
	 * Notification id taken from the clock and cut to int; it is the foreground notification's id
	 * and goes to the alarm activity as the "nid" extra.
	 */
	private int nid = (int) System.currentTimeMillis();


	public SchedulingService() {
		super("SchedulingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		// An intent with no extras is ignored.
		if(bundle != null && !bundle.isEmpty()) {
			// Defaults used when an extra is absent.
			String gp = F1Reader.getBundleString(bundle, "gp", "Freader1 Grand Prix");
			String type = F1Reader.getBundleString(bundle, "type", "Session");

			Uri uri = new Uri.Builder().scheme("f1reader").authority("alarm").build();
			Intent alarmIntent = new Intent(Intent.ACTION_VIEW);
			alarmIntent.setData(uri);
			alarmIntent.putExtra("gp", gp);
			alarmIntent.putExtra("type", type);
			alarmIntent.putExtra("nid", nid);
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			String msg;
			int reminderTime = ((F1Reader) getApplication()).getReminderTime();

			// For a Race: 0 gives "Race starts now !", 1 gives "Race will start in 1 minute !",
			// and 5 gives "Race will start in 5 minutes !".
			if (reminderTime == 0) {
				msg = type + " starts now !";
			}
			else {
				msg = type + " will start in " + reminderTime + " minute" +
						((reminderTime == 1) ? " !" : "s !");
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// The sounding notification gets an id other than nid, so both notifications
					// can be shown together.
					sendAlarmNotification((int)System.currentTimeMillis()/2, gp, msg);
					Notification notification = sendNotification(gp, msg);
					startForeground(nid, notification);
					// stopForeground(false) leaves the foreground state but keeps the notification
					// on screen.
					stopForeground(false);
				}
				else {
					Notification notification = sendNotification(gp, msg);
					startForeground(nid, notification);
				}
			}

			// From Android 10, starting activities from the background is restricted, so there
			// only the notifications carry the reminder.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				startActivity(alarmIntent);
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				AlarmReceiver.completeWakefulIntent(intent);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Passes false so that ending the service does not remove the notification.
		stopForeground(false);
		super.onDestroy();
	}

	private Notification sendNotification(String title, String text) {
		final String BACKGROUND_CHANNEL_ID = getString(R.string.background_task_channel_id);
		String channelname = getString(R.string.background_task_channel);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel whose id already exists does not change that channel's sound or
			// importance, so these settings take hold only the first time.
			NotificationChannel channel = new NotificationChannel(BACKGROUND_CHANNEL_ID, channelname, NotificationManager.IMPORTANCE_HIGH);
			channel.enableLights(true);
			// The background channel is silent. The audible alert comes from the "Reminder"
			// channel in sendAlarmNotification.
			channel.setSound(null, null);
			channel.setLightColor(Color.RED);
			channel.enableVibration(true);
			mNotificationManager.createNotificationChannel(channel);
		}
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(this, NewsReaderActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.setAction(Intent.ACTION_VIEW);
		// Tapping opens NewsReaderActivity; CLEAR_TOP with SINGLE_TOP reuses an instance already
		// on the stack.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent cancelIntent = new Intent(this, CalendarAlarmActivity.class);
		cancelIntent.setAction("notification_cancelled");
		cancelIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT reuses the delete intent the reminder posted just before, so that one
		// stays valid.
		PendingIntent deleteIntent = PendingIntent.getActivity(this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The lights and vibrate preferences are ORed into the defaults, and both off gives 0;
		// from Android 8 the channel's settings apply instead.
		return new NotificationCompat.Builder(this, BACKGROUND_CHANNEL_ID).setDefaults(
				(prefs.getBoolean("reminder_lights", getResources().getBoolean(R.bool.defaultNotificationsLights)) ? Notification.DEFAULT_LIGHTS : 0) |
				(prefs.getBoolean("reminder_vibrate", getResources().getBoolean(R.bool.defaultNotificationsVibrate)) ? Notification.DEFAULT_VIBRATE : 0))
				.setContentTitle(title+" Reminder")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setAutoCancel(true).setSmallIcon(R.drawable.notificationicon).setContentText(text).setDeleteIntent(deleteIntent).setContentIntent(contentIntent).build();
	}

	private void sendAlarmNotification(int id, String title, String text) {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.deleteNotificationChannel("Reminders");
		Intent notificationIntent = new Intent(this, NewsReaderActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.setAction("reminder_notification_clicked");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent cancelIntent = new Intent(this, CalendarAlarmActivity.class);
		cancelIntent.setAction("notification_cancelled");
		cancelIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent deleteIntent = PendingIntent.getActivity(this, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// alarm sound first, falling back to ringtone, then notification sound
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		if (soundUri == null) {
			soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			if (soundUri == null) {
				soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The "Reminder" channel carries the alarm sound picked above, and because the channel
			// id stays the same, it is created with these settings only once.
			NotificationChannel channel = new NotificationChannel("Reminder", "Reminder", NotificationManager.IMPORTANCE_HIGH);
			// From Android 8 the channel's sound plays, not the builder's.
			channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.enableVibration(true);
			mNotificationManager.createNotificationChannel(channel);
		}

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this, "Reminder")
						.setDefaults((prefs.getBoolean("reminder_lights", getResources().getBoolean(R.bool.defaultNotificationsLights)) ? Notification.DEFAULT_LIGHTS : 0) |
								(prefs.getBoolean("reminder_vibrate", getResources().getBoolean(R.bool.defaultNotificationsVibrate)) ? Notification.DEFAULT_VIBRATE : 0))
						.setAutoCancel(true)
						.setSmallIcon(R.drawable.notificationicon)
						.setContentTitle(title + " Reminder")
						.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
						.setContentText(text);

		// Before Android 8 the builder's sound is the one that plays.
		mBuilder.setSound(soundUri);

		mBuilder.setDeleteIntent(deleteIntent).setContentIntent(contentIntent);

		// The caller picks the id, so each reminder with a new id is posted as a separate
		// notification.
		mNotificationManager.notify(id, mBuilder.build());
	}
}
