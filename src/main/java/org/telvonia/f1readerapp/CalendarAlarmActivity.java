/*
 * Shows a session reminder when launched with "gp" and "type" extras. It builds the message from
 * the app's reminder time, pops a themed dialog that wakes the screen and may play a tone, and
 * posts a matching notification under id nid. The tone lives in a static field and the running
 * instance in static ctx, so other code can stop the sound with disposeMediaPlayer or close the
 * screen with dispose. Swiping the notification away sends a "notification_cancelled" intent back
 * here, which stops the tone and finishes the activity.
 */
package org.telvonia.f1readerapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarAlarmActivity extends AppCompatActivity implements DialogInterface.OnCancelListener {

    /**
     * Static so the static disposeMediaPlayer can stop it without a reference to the activity;
     * each pushAlert replaces it.
     */
    private static Ringtone ringtone;
    private NotificationManager mNotificationManager;
    private AlertDialog dialog;
    private PowerManager.WakeLock wakeLock;
    /**
     * Id used both to post and later cancel the reminder notification; when the extra is absent it
     * is the low 32 bits of the current time.
     */
    private int nid;
    private boolean finish = false;
    /**
     * Points at the live instance for dispose(); set in onCreate and cleared in onDestroy.
     */
    private static Context ctx = null;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        ctx = this;
        if (finish) finish();
        F1Reader app = (F1Reader) getApplication();
        int theme = F1Reader.theme;
        String gp = null, type = null;
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null) {
            // The launch came from the notification's delete intent, which carries no extras, so
            // the alert block below is skipped as well.
            if (action.equals("notification_cancelled")) {
                finish = true;
                finish();
            }
        }
        Bundle bundle = intent.getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            gp = F1Reader.getBundleString(bundle, "gp", "Freader1 Grand Prix");
            type = F1Reader.getBundleString(bundle, "type", "Session");
            // sendNotification posts under this nid and both dialog buttons cancel by it, so all
            // three refer to one notification.
            this.nid = bundle.getInt("nid", (int) System.currentTimeMillis());
            int reminderTime = app.getReminderTime();
            // Example: type "Race" with reminderTime 0 gives "Race starts now !", 1 gives "Race
            // will start in 1 minute !", 15 gives "Race will start in 15 minutes !".
            String msg = (reminderTime == 0) ? (type + " starts now !") : (type + " will start in " + reminderTime + " minute" + ((reminderTime == 1) ? " !" : "s !"));
            // pushAlert runs first, but its button listeners use mNotificationManager, which
            // sendNotification assigns next; clicks arrive only after onCreate returns, so the
            // field is set by then.
            pushAlert(gp, msg);
            sendNotification(gp, msg);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The delete intent uses FLAG_ACTIVITY_SINGLE_TOP, so a swipe while this activity is on
        // top lands here instead of in a new instance; other actions are ignored.
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("notification_cancelled")) {
                disposeMediaPlayer();
                finish = true;
                finish();
                return;
            }
        }
    }

    private void pushAlert(String gp, String msg) {
        String title = gp + " Reminder";
        // Theme 0 picks the light style, any other value the dark one.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, (F1Reader.theme == 0) ? R.style.F1readerStyle : R.style.F1readerStyle_Dark);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
        alertDialogBuilder.setTitle(title);
        String df = "h:mm a";
        // Time stamp example: 14:05 shows as "[14:05]" on a 24-hour device and "[2:05 PM]"
        // otherwise.
        if (DateFormat.is24HourFormat(this)) df = "H:mm";
        SimpleDateFormat formatter = new SimpleDateFormat(df);
        alertDialogBuilder.setMessage("[" + formatter.format(Calendar.getInstance().getTime()) + "]\n" + msg);
        alertDialogBuilder.setIcon(R.drawable.ic_launcher_f1reader);
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String toneString = mSharedPref.getString("reminder_tone", "");
        Uri toneUri;
        // An empty or missing "reminder_tone" preference falls back to the system default
        // notification sound.
        if (toneString.isEmpty()) toneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        else toneUri = Uri.parse(toneString);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), toneUri);
        AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        // getRingtone can return null, hence the null checks before every use of the tone.
        if (ringtone != null) ringtone.setAudioAttributes(attrs);
        Intent openAppIntent = new Intent(this, NewsReaderActivity.class);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openAppIntent.setAction(Intent.ACTION_VIEW);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Turn the screen on for the reminder
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "f1reader:wl");
        // The timeout releases the lock after 10 seconds even if no button is pressed, which is
        // why the buttons check isHeld before releasing.
        wakeLock.acquire(10000);

        alertDialogBuilder.setPositiveButton("Open app", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Clear-top and single-top bring an existing NewsReaderActivity forward instead of
                // stacking a new one.
                startActivity(openAppIntent);
                // cancel() triggers onCancel below, which stops the tone and finishes this
                // activity.
                dialog.cancel();
                mNotificationManager.cancel(nid);
                disposeMediaPlayer();
                if (wakeLock.isHeld()) wakeLock.release();
            }
        });

        alertDialogBuilder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Same cleanup as "Open app", without starting the app.
                mNotificationManager.cancel(nid);
                disposeMediaPlayer();
                if (wakeLock.isHeld()) wakeLock.release();
            }
        });

        dialog = alertDialogBuilder.create();

        // The tone plays only when "reminder_sound" is on; its default comes from a boolean
        // resource.
        boolean playSound = mSharedPref.getBoolean("reminder_sound", getResources().getBoolean(R.bool.defaultNotificationsSound));
        if (playSound) {
            if (ringtone != null) ringtone.play();
        }
        dialog.show();
        // A cancel (back key or either button) finishes the activity; a plain dismiss, as in
        // onDestroy, only stops the tone.
        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                disposeMediaPlayer();
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        disposeMediaPlayer();
        finish();
    }


    private void sendNotification(String gp, String msg) {
        String mChannelId = "Reminders";
        String mChannelName = getString(R.string.reminders_channel);
        // Channels exist from Android 8 on; this one is silent so the notification adds no second
        // sound to the tone pushAlert plays, and on these versions its light and vibration
        // settings take the place of setDefaults below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(mChannelId, mChannelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setSound(null, null);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // Assigned again so devices below Android 8 also get a manager.
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, NewsReaderActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("reminder_notification_clicked");
        PendingIntent contentIntent = null;
        // Android 12 and later require a PendingIntent to state its mutability, hence
        // FLAG_IMMUTABLE there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Routes a swipe-away back to this activity with "notification_cancelled", handled in
        // onCreate or onNewIntent.
        Intent cancelIntent = new Intent(this, CalendarAlarmActivity.class);
        cancelIntent.setAction("notification_cancelled");
        cancelIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT makes the delete intent replace any earlier one.
        PendingIntent deleteIntent = PendingIntent.getActivity(this, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Each preference contributes its default flag or 0; e.g. lights on and vibrate off gives
        // setDefaults(DEFAULT_LIGHTS).
        int lights = (mSharedPref.getBoolean("reminder_lights", getResources().getBoolean(R.bool.defaultNotificationsLights))) ? NotificationCompat.DEFAULT_LIGHTS : 0;
        int vibrate = (mSharedPref.getBoolean("reminder_vibrate", getResources().getBoolean(R.bool.defaultNotificationsVibrate))) ? NotificationCompat.DEFAULT_VIBRATE : 0;
        Notification notification = new NotificationCompat.Builder(this, mChannelId)
                .setDefaults(lights | vibrate)
                .setSound(null)
                .setContentTitle(gp + " Reminder")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setAutoCancel(true)
                .setSmallIcon(R.drawable.notificationicon)
                .setContentText(msg)
                .setDeleteIntent(deleteIntent)
                .setContentIntent(contentIntent).build();
        // Posting under an nid already showing replaces that notification instead of adding a
        // second one.
        mNotificationManager.notify(nid, notification);
    }

    @Override
    protected void onDestroy() {
        ctx = null;
        super.onDestroy();
        // The dialog is dismissed so it does not outlive the activity's window; its dismiss
        // listener stops the tone as well.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        disposeMediaPlayer();
    }

    /**
     * Stops and drops the shared tone; a second call, or a call with no tone loaded, does nothing.
     */
    public static void disposeMediaPlayer() {
        if (ringtone != null) {
            if (ringtone.isPlaying()) ringtone.stop();
            ringtone = null;
        }
    }

    /**
     * Finishes the instance that last ran onCreate and is not yet destroyed; does nothing when
     * none is live.
     */
    public static void dispose() {
        if (ctx != null) ((AppCompatActivity) ctx).finish();
    }
}
