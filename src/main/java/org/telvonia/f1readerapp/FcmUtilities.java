package org.telvonia.f1readerapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The push token kept on the device and the calls to the app's push backend.
 */
public class FcmUtilities {

	/**
	 * Push backend, both GET: {@code register?token=<token>&race=1|0} and
	 * {@code test?token=<token>&race=1|0}, the token URL-encoded.
	 */
	static final String BACKEND_URL = "http://newsapp.example/fcm/";

	/**
	 * The preferences holding "registration_id" (the token) and "appVersion" (the version code
	 * the token was stored with).
	 */
	public static SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(NewsReaderActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	public static void storeRegistrationId(Context context, String regId) {
		getGCMPreferences(context).edit()
				.putString(NotificationsSettings.PROPERTY_REG_ID, regId)
				.putInt("appVersion", F1Reader.getVersion())
				.commit();
	}

	/**
	 * Registers the token with the backend, with race telling whether race notifications are
	 * wanted. Blocks; true when the backend answered 200.
	 */
	public static boolean sendRegistrationIdToBackend(String regId, boolean race) {
		return callBackend("register", regId, race);
	}

	/**
	 * Asks the backend to push a test notification to the token. Blocks; true when the backend
	 * answered 200.
	 */
	public static boolean sendTestNotification(String regId, boolean race) {
		return callBackend("test", regId, race);
	}

	private static boolean callBackend(String path, String regId, boolean race) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(BACKEND_URL + path + "?token="
					+ URLEncoder.encode(regId, "UTF-8") + "&race=" + (race ? 1 : 0)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
