/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (FCM can't be reached here): getToken
 * gives a real play-services-tasks Task, completed with a token made locally once per process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

	private static FirebaseMessaging instance;

	private final String token = "stub-fcm-" + UUID.randomUUID();

	private FirebaseMessaging() {
	}

	public static synchronized FirebaseMessaging getInstance() {
		if (instance == null)
			instance = new FirebaseMessaging();
		return instance;
	}

	public Task<String> getToken() {
		return Tasks.forResult(token);
	}
}
