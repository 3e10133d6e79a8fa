package org.telvonia.f1readerapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot, so on BOOT_COMPLETED the next reminder is armed again.
 * AlarmReceiver enables this receiver while a reminder is armed and disables it when none is.
 */
public class AlarmBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			((F1Reader) context.getApplicationContext()).setNextReminder(null, true);
		}
	}
}
