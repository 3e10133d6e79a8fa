/*
 * Receives Firebase Cloud Messaging data pushes and turns each one into an article notification, a
 * calendar refresh, or nothing. onMessageReceived copies the payload into a Bundle. A push with a
 * url and an action other than "silent" may become a notification through sendNotification(String,
 * Bundle, int). A non-silent "updateCal" push either schedules an exact alarm through
 * setCalendarUpdate or downloads the calendar at once through updateCalendar, which writes
 * calendar.xml and schedules a randomized retry alarm when the fetch fails. onNewToken must set
 * the f1reader field before registerInBackground reads it on a pool thread.
 */
package org.telvonia.f1readerapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

public class FcmService extends FirebaseMessagingService {

    private static final String TAG = "FcmService";

    /**
     * Reassigned on every sendNotification(String, Bundle, int) call and used there to post the
     * notification.
     */
    private NotificationManager mNotificationManager;
    /**
     * Set only in onNewToken and read only by registerInBackground; onMessageReceived declares a
     * local of the same name instead of using this field.
     */
    private F1Reader f1reader;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The data map is copied into a Bundle so every lookup can go through
        // F1Reader.getBundleString with a per-key default.
        Bundle bundle = new Bundle();

        Iterator<Map.Entry<String, String>> it = message.getData().entrySet().iterator();
        Map.Entry<String, String> pair;
        while (it.hasNext()) {
            pair = it.next();
            bundle.putString(pair.getKey(), pair.getValue());
        }

        F1Reader f1reader = ((F1Reader) getApplication());

        if (f1reader.isDbg()) Log.d(TAG, "onMessageReceived from: "+message.getFrom());

        // A missing "action" defaults to "silent", so a push without one never notifies; an empty
        // "url" also sends it to the calendar branch below.
        if (!bundle.isEmpty() && !F1Reader.getBundleString(bundle, "url", "").isEmpty() && !F1Reader.getBundleString(bundle, "action", "silent").equals("silent")) {
            // The cast keeps only the low 32 bits of the clock, so the id may be negative, but two
            // pushes a millisecond apart still get different ids.
            int id = (int) System.currentTimeMillis();

            boolean isRace = F1Reader.getBundleString(bundle, "action", "silent").equals("race");
            boolean typeWanted = !isRace || f1reader.getNotificationsRace();
            boolean read = f1reader.haveReadArticleIDs(F1Reader.getBundleString(bundle, "id", "0"));
            // && binds tighter than ||, so force "1" shows the notification even when the push is
            // a race alert the user turned off, was already read, or notifications are disabled;
            // for example a race push with race alerts off and force "1" gives show = true.
            boolean show = typeWanted
                    && !read
                    && f1reader.allowsNotifications()
                    ||
                    F1Reader.getBundleString(bundle, "force", "0").equals("1");

            // A numeric "nid" replaces the time-based id, so a later push with the same nid
            // replaces the earlier notification; an unparsable nid is ignored and the time-based
            // id stays.
            if (!F1Reader.getBundleString(bundle, "nid", "0").equals("0")) {
                try {
                    id = Integer.parseInt(F1Reader.getBundleString(bundle, "nid", "0"));
                } catch (Exception e) {
                }
            }

            if (show) {
                sendNotification(F1Reader.getBundleString(bundle, "contentTitle", "Alert!"), bundle, id);
            }

        } else if (!bundle.isEmpty() && F1Reader.getBundleString(bundle, "type", "").equals("updateCal") && !F1Reader.getBundleString(bundle, "action", "silent").equals("silent")) {

            // These fields must be decimal integers; parseInt throws for anything else and the
            // exception leaves onMessageReceived.
            int span = Integer.parseInt(F1Reader.getBundleString(bundle, "updateSpan", "0"));
            int appVersion = Integer.parseInt(F1Reader.getBundleString(bundle, "appVersion", "0"));
            int retry = Integer.parseInt(F1Reader.getBundleString(bundle, "retry", "3"));

            // appVersion 0 is also what a push without the field yields, so such pushes are
            // accepted.
            if (appVersion >= 197 || appVersion == 0) {
                if (span > 0) {
                    // span is in seconds; the alarm fires at a uniformly random point in the next
                    // span seconds plus 5 s, for example span 600 gives a trigger between now+5 s
                    // and now+605 s.
                    long targetTime = (long) (System.currentTimeMillis() + span * 1000L * Math.random());
                    targetTime += 5 * 1000;
                    setCalendarUpdate(this, targetTime, retry);
                } else {
                    // With no span the download starts now, with one retry used up: the default
                    // retry "3" passes 2.
                    updateCalendar(retry - 1);
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // Must be assigned before registerInBackground, whose worker reads this field.
        f1reader = ((F1Reader) getApplicationContext());
        registerInBackground(token);
    }

    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        WorkManager.getInstance(this).beginWith(work).enqueue();
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendNotification(String messageBody) {

        Intent intent = new Intent(this, NewsReaderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int pendIntentFlags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, pendIntentFlags);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "f1readerapp_default_channel")
                .setContentTitle("ssss")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("f1readerapp_default_channel",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Builds the tap intent for NewsReaderActivity from the push fields, resolves a large icon,
     * picks a channel from force and id, then posts under id. A notification with the same id is
     * replaced.
     */
    private void sendNotification(String contentTitle, Bundle bundle, int id) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, NewsReaderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_VIEW);

        String contentText = F1Reader.getBundleString(bundle, "title", "Unknown");
        intent.putExtra("action", F1Reader.getBundleString(bundle, "action", "silent"));
        intent.putExtra("title", F1Reader.getBundleString(bundle, "oTitle", "Unknown"));
        intent.putExtra("url", F1Reader.getBundleString(bundle, "url", ""));
        // "id" must be numeric; this parse sits outside the try blocks below, so a bad value ends
        // the method before anything is shown.
        int idArticle = Integer.parseInt(F1Reader.getBundleString(bundle, "id", "0"));
        intent.putExtra("f1rurl", idArticle);
        intent.putExtra("date", F1Reader.getBundleString(bundle, "oDate", "0"));
        intent.putExtra("thumb", F1Reader.getBundleString(bundle, "oThumb", "http://newsapp.example/images/default/defaultapp.png"));
        intent.putExtra("fav", ((F1Reader) getApplication()).isFav(idArticle));

        PendingIntent contentIntent;
            // The notification id is the request code, so each notification keeps its own
            // PendingIntent; a push with the same "nid" replaces the earlier one's extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                contentIntent = PendingIntent.getActivity(this, id, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else contentIntent = PendingIntent.getActivity(this, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // Build a defaults bitmask from the user's lights and vibrate preferences; each falls back
        // to a boolean resource when unset.
        int defaults = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("notifications_lights", getResources().getBoolean(R.bool.defaultNotificationsLights)))
            defaults = defaults | Notification.DEFAULT_LIGHTS;
        if (prefs.getBoolean("notifications_vibrate", getResources().getBoolean(R.bool.defaultNotificationsVibrate)))
            defaults = defaults | Notification.DEFAULT_VIBRATE;

        Uri sound = null;

        Bitmap result=null;
        try {
            ImageLoader imgLoader = new ImageLoader(this);
            String imageURL = F1Reader.getBundleString(bundle, "thumb", "http://newsapp.example/images/default/defaultapp.png");

            // Fall back to the default image when the thumb is empty
            if(imageURL.isEmpty()) {
                imageURL = "http://newsapp.example/images/default/defaultapp.png";
            }

            // Resolution order is memory cache, then network, then the bundled defaultapp.png
            // asset; any exception also falls back to the asset, and result can still be null if
            // the asset cannot be opened.
            result = imgLoader.memoryCache.get(imageURL);
            if(result == null){
                result = imgLoader.getBitmap(imageURL);
            }
            if(result != null)
                imgLoader.memoryCache.put(imageURL, result);
            else {
                result = getBitmapFromAsset(this, "defaultapp.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = getBitmapFromAsset(this, "defaultapp.png");
        }
        try {
            String messageTitle = getString(R.string.breaking_news_channel), channelName = "Breaking_News";
            // Channel choice: force "1" with any id but 99 goes to Urgent, otherwise id 11 goes to
            // Race_Notification, and everything else to Breaking_News. For example nid 99 with
            // force "1" ends in Breaking_News because 99 is not 11.
            if (F1Reader.getBundleString(bundle, "force", "0").equals("1") && id!=99 ) {
                messageTitle = getString(R.string.urgent_channel);
                channelName = "Urgent";
            } else if (id == 11) {
                messageTitle = getString(R.string.race_notification_channel);
                channelName = "Race_Notification";
            }



            // From Android O the channel, not the builder, controls sound, lights and vibration;
            // creating a channel that already exists leaves the user's settings for it in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = new NotificationChannel(channelName, messageTitle, NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelName)
                    .setDefaults(defaults)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notificationicon)
                    .setLargeIcon(result)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText);


            // Only before O is sound set per notification: an empty tone preference uses the
            // default notification ringtone, and if that is null, the system default URI.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && prefs.getBoolean("notifications_sound", getResources().getBoolean(R.bool.defaultNotificationsSound))) {
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String strRingtonePreference = prefs.getString("notification_tone", "");
                if (strRingtonePreference.isEmpty()) {
                    sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if (sound == null) {
                        sound = Settings.System.DEFAULT_NOTIFICATION_URI;
                    }
                } else {
                    sound = Uri.parse(strRingtonePreference);
                }
                mBuilder.setSound(sound);
            }

            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(id, mBuilder.build());
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the asset cannot be opened; a stream that opens but does not decode also
     * yields null from BitmapFactory.
     */
    public static Bitmap getBitmapFromAsset(Context context, String strName) {
        AssetManager assetManager = context.getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            return null;
        }

        return bitmap;
    }

    /**
     * Downloads the calendar on the thread-pool executor; retry is how many further attempts may
     * be scheduled if this one fails.
     */
    public void updateCalendar(final int retry) {

        new AsyncTask<Void, Void, String>() {
            String content = "";
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    content = Utils.loadFromNetwork("http://newsapp.example/freerss/xml");
                    // Only a body that starts with <cal> and ends with </cal> is saved; anything
                    // else leaves result empty and triggers a retry.
                    if (content.startsWith("<cal>") && content.endsWith("</cal>")) {
                        // A failed write leaves result empty, so a retry is scheduled.
                        try (FileOutputStream fos = openFileOutput("calendar.xml", Context.MODE_PRIVATE)) {
                            fos.write(content.getBytes());
                            ((F1Reader) getApplication()).setNextReminder(null, true);
                            result = content;
                        }
                        catch (Exception e){}
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i(TAG, getString(R.string.connection_error));
                    // content is assigned only when the load returns, so after a network exception
                    // it is still "" and result stays empty, which schedules a retry.
                    result = content;
                }
                if (result.isEmpty() && retry>0) {
                    // Maximum delay grows with attempts used: retry 2 gives (1*1*5) hours times a
                    // random factor, up to 5 h, and retry 1 gives up to 20 h. The alarm carries
                    // the same retry value, and retry 0 schedules nothing.
                    long targetTime = (long) (System.currentTimeMillis() + (3-retry)*(3-retry)*5 * 3600 * 1000L * Math.random());
                    setCalendarUpdate(FcmService.this, targetTime, retry);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String res) {
                // called in the main thread
                super.onPostExecute(res);
                cancel(true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * triggerAtMillis is an absolute wall-clock time in milliseconds for RTC_WAKEUP.
     */
    public static void setCalendarUpdate(Context context, long triggerAtMillis, int retry) {
        // The alarm targets CalendarUpdateReceiver with the same "type" and "action" strings the
        // push path checks, and retry is stored as a string.
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(context, CalendarUpdateReceiver.class);
        alarmIntent.putExtra("retry", "" + retry);
        alarmIntent.putExtra("type", "updateCal");
        alarmIntent.putExtra("action", "calendar");

        int pendIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendIntentFlags = pendIntentFlags | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, so a
        // new setExact replaces any pending calendar alarm and its retry extra.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, pendIntentFlags);

        // Set the alarm to start.
        am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pIntent);

    }

    /**
     * Tries to send the token to the backend up to 5 times and stores it locally only after a
     * success. A null or empty token skips the loop.
     */
    private void registerInBackground(final String token) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    msg = "Device registered, registration ID=" + token;
                    if (token != null && !token.isEmpty()) {
                        // Waits between failed attempts double: 2, 4, 8, 16 and 32 s, so five
                        // failures take about 62 s before the task ends.
                        int backoff = 2000; // milliseconds
                        for (int i = 1; i <= 5; i++) {
                            boolean registered = FcmUtilities.sendRegistrationIdToBackend(token, f1reader.getNotificationsRace());
                            if (registered) {
                                FcmUtilities.storeRegistrationId(f1reader.getApplicationContext(), token);
                                break;
                            }
                            Thread.sleep(backoff);
                            backoff *= 2;
                        }
                    }
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored so the pool thread still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    private void sendRegistrationToServer(final String token) {
    }

}
