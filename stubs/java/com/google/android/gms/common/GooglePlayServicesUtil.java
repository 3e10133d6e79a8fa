/*
 * Stand-in for play-services-base's GooglePlayServicesUtil (not on the class path): reports Play
 * services as available. ConnectionResult and GooglePlayServicesUtilLight are the real ones from
 * play-services-basement.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return GooglePlayServicesUtilLight.isUserRecoverableError(errorCode);
	}

	/** No error is ever reported, so there is no dialog to give. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
		return null;
	}
}
