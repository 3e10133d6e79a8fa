package org.telvonia.f1readerapp;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Forwards every broadcast unchanged to the calendar job service.
 */
public class CalendarUpdateReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CalendarJobIntentService.enqueueWork(context, intent);
    }

}
