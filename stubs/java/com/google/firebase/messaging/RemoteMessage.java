/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a push made from a Bundle of String
 * values; getData gives them all except "from", which getFrom gives.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle;
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : bundle.keySet()) {
			String value = bundle.getString(key);
			if (!key.equals("from") && value != null)
				data.put(key, value);
		}
		return data;
	}

	public String getFrom() {
		return bundle.getString("from");
	}
}
