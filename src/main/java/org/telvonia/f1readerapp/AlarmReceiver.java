package org.telvonia.f1readerapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.ArrayList;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    /**
     * Each method that uses this field reassigns it from the system service, so it carries no
     * state between calls.
     */
    private AlarmManager alarmMgr;

    @Override
    public void onReceive(Context context, Intent intent) {
        F1Reader app = ((F1Reader) context.getApplicationContext());

        String url=intent.getData().getHost()+intent.getData().getPath();

        Intent serviceIntent = new Intent(context, SchedulingService.class);

        serviceIntent.setData(intent.getData());

        ArrayList<CalendarEvent> calendar = CalendarActivity.getCalendar(context);
        int numEvents = calendar.size();
        String gp="GP";
        String type="Session";
        int timestamp=0;
        // The scan does not stop at the first match, so the last calendar entry with this URL
        // supplies the values. With no match the defaults stay and timestamp remains 0.
        for (int i=0;i<numEvents;i++){
            if (url.equals(calendar.get(i).getUrl())) {
                gp = calendar.get(i).getEvent();
                type = calendar.get(i).getSession();
                timestamp = calendar.get(i).getTimestamp();
            }

        }
        serviceIntent.putExtra("gp", gp);
        serviceIntent.putExtra("type", type);

        long unixNow = System.currentTimeMillis() / 1000L;
        // The start time plus 60 gives a one-minute grace window. With no match, timestamp becomes
        // 60 seconds after the epoch, so the check below is false.
        timestamp+=60;

        // Still within 60s after the session's start time
        if (unixNow<timestamp){
            app.isAlarmSet(url);
        }

        // From Android O onward, background apps cannot start ordinary services, so the service
        // must be started in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            startWakefulService(context,serviceIntent);
        }

        // Runs after the service start, so the notification is issued before this alarm is cleared
        // and the next one is chosen from the same calendar list.
        app.removeAlarm(url,true);
        app.setNextReminder(calendar);
    }

    public void setAlarm(Context context, long timestamp, String url ) {
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);

        // All PendingIntents here use request code 0, so only this data URI tells one session's
        // alarm from another's.
        intent.setData(Uri.parse("custom://"+url));

        PendingIntent alarmIntent;
        // Android S and later require an explicit mutability flag. FLAG_UPDATE_CURRENT reuses an
        // existing PendingIntent for the same URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The idle-allowing variant lets the alarm fire during Doze on M and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    timestamp*1000L,
                    alarmIntent);
        else
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                        timestamp*1000L,
                        alarmIntent);

        ComponentName receiver = new ComponentName(context, AlarmBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void cancelAlarm(Context context, String url) {
        // If the alarm has been set, cancel it.
        if ( (alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE)) != null) {
            Intent intent = new Intent(context, AlarmReceiver.class);

            intent.setData(Uri.parse("custom://"+url));

            PendingIntent alarmIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            else
                alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmMgr.cancel(alarmIntent);
            alarmIntent.cancel();
        }
    }

    public void disableBoot(Context context) {
        ComponentName receiver = new ComponentName(context, AlarmBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public boolean isAlarmSet(Context context, String url) {
        // Returns whether the alarm has been set.
        if ( (alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE)) != null) {
            Intent intent = new Intent(context, AlarmReceiver.class);

            intent.setData(Uri.parse("custom://" +url));

            PendingIntent alarmIntent;
            // FLAG_NO_CREATE returns null instead of creating one, so a non-null result means an
            // alarm with this URL is still registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            else
                alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
            if (alarmIntent != null) {
                return true;
            }
        }
        return false;
    }
}
