/*
 * Shows the notification settings screen and lets the user send a test push notification to this
 * device. Clicking the test entry checks the notification permission and Google Play Services. It
 * then starts an AsyncTask that fetches an FCM token if none is cached, sends a test notification
 * with retries, and reports progress in the entry's summary. The click listener and the background
 * task share regid, tested, countclicks, context and mRegisterTask. onCreate wires the listeners,
 * onResume and onPause add and remove the preference-change listener, onPostCreate inserts the
 * toolbar, and onDestroy cancels any running task.
 */
package org.telvonia.f1readerapp;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

public class NotificationsSettings extends AppCompatPreferencesActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set to true when a Play Services error dialog is shown, and set back to false when that
	 * dialog is cancelled.
	 */
	boolean clickedGPSError = false;

    /**
     * Filled in onCreate from the application's Play Services setting.
     */
    boolean checkGPS = true;
    /**
     * Becomes true on the background thread after a test send succeeds; from then on, clicks on
     * the test entry only count and show toasts and do not send again.
     */
    boolean tested = false;

	/**
	 * Counts clicks on the test entry after a successful send; the first and the fifth click each
	 * show a toast.
	 */
	int countclicks = 0;

	/**
	 * Gates every Log call in this class.
	 */
	boolean dbg = false;
    final String TAG = "Franek";

    /**
     * Time in milliseconds when the "notifications blocked" toast was last shown, used so that
     * toast appears at most once every 4 seconds.
     */
    long toastTime = 0;

	/**
	 * Substitute you own sender ID here. This is the project number you got
	 * from the API Console, as described in "Getting Started."
	 */
	String SENDER_ID = "YOUR_SENDER_ID";
	public static final String PROPERTY_REG_ID = "registration_id";
    public static final String EXTRA_MESSAGE = "message";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Cached FCM token, loaded from the FCM preferences in onCreate and replaced by the background
	 * task; an empty string means no token is held.
	 */
	private String regid = "";
	private SharedPreferences prefs;
    /**
     * Set to this in registerInBackground so the background task can update the screen's
     * preferences through it.
     */
    private NotificationsSettings context;
	/**
	 * Test entry summary saved just before it is replaced by the sending message.
	 */
	private String backupSummary;
	
	/**
	 * Request code 112 is the POST_NOTIFICATIONS request made by the test entry; the result is not
	 * acted on here, and the next click checks the permission again with checkSelfPermission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 112:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
				}
				break;
		}
	}

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place before any views are
        // created.
        F1Reader.setTheme(this);
        super.onCreate(savedInstanceState);
        f1reader = (F1Reader) getApplication();
        if (f1reader.isFirstTimeNotification())
            f1reader.setFirstTimeNotification(false);

        checkGPS = f1reader.arePlayServicesEnabled();
        prefs = FcmUtilities.getGCMPreferences(this);
        // Empty when no token has been stored yet, which makes the background task fetch a new
        // one.
        regid = prefs.getString(PROPERTY_REG_ID, "");
        addPreferencesFromResource(R.xml.notifications_preferences);

        Preference soundCheckbox = findPreference("notifications_sound");
        soundCheckbox
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                  public boolean onPreferenceClick(Preference preference) {
                    Preference notificationTone = findPreference("notification_tone");
                        // The click listener runs after the checkbox has toggled, so isChecked is
                        // the new state and the tone entry is enabled only while sound is on.
                        notificationTone.setEnabled(((CheckBoxPreference) preference).isChecked());
                        return true;
                    }
                });

        Preference testNotification = findPreference("test_notification");
        testNotification
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        if (dbg) Log.d(TAG, "test_notification " + regid);

                        try {
                            // Above S_V2 means Android 13 (TIRAMISU) and newer, where posting
                            // notifications needs a runtime permission; the request is
                            // asynchronous, so the check below still sees the state from before
                            // the user answers.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                                ActivityCompat.requestPermissions(NotificationsSettings.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 112);
                            }
                        } catch (Exception e) {
                        }
                        boolean areNotificationsEnabled = NotificationManagerCompat.from(NotificationsSettings.this).areNotificationsEnabled();
                        // The click is refused when the runtime permission is missing on Android
                        // 13+ or when notifications are turned off for the app; returning false
                        // leaves the click unhandled.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(NotificationsSettings.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                                || !areNotificationsEnabled) {
                            // Example: clicks at 0 s and 3 s show one toast, and a click at 5 s
                            // shows another because more than 4000 ms have passed.
                            if (System.currentTimeMillis() - toastTime > 4000)	{
                                toastTime = System.currentTimeMillis();
                                Toast.makeText(NotificationsSettings.this, getString(R.string.notifications_blocked), Toast.LENGTH_LONG).show();
                            }
                            return false;
                        }
                        System.out.println(regid);
                        // Once a send has succeeded, the first later click shows the success
                        // toast, the fifth shows the reset hint, and every other click shows
                        // nothing.
                        if (tested) {
                            countclicks++;
                            if (countclicks == 1) Toast.makeText(NotificationsSettings.this, "Notification was send successfully!",
                                    Toast.LENGTH_LONG).show();
                            if (countclicks == 5) Toast.makeText(NotificationsSettings.this, "If notification did not arrive, try resetting your device",
                                    Toast.LENGTH_LONG).show();
                            return true; // skip doing too much stuff
                        }
                        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(NotificationsSettings.this);
                        // Without Play Services, notifications are switched off in the application
                        // before the error is shown.
                        if (status != ConnectionResult.SUCCESS) {
                            ((F1Reader) getApplication()).setNotifications(false);
                            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                                clickedGPSError = true;
                                // The dialog uses PLAY_SERVICES_RESOLUTION_REQUEST as its request
                                // code, and its cancel listener clears clickedGPSError again.
                                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status,
                                        NotificationsSettings.this,
                                        PLAY_SERVICES_RESOLUTION_REQUEST,
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                clickedGPSError = false;
                                            }
                                        });
                                if (errorDialog != null) {
                                    errorDialog.show();
                                    clickedGPSError = true;
                                } else {
                                    Toast.makeText(
                                            NotificationsSettings.this,
                                            "Something with GooglePlayServices went wrong, try again.",
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(NotificationsSettings.this,
                                        "This device is not supported.",
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Saved before the summary is overwritten with the sending message.
                            backupSummary = (String) findPreference("test_notification").getSummary();
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    findPreference("test_notification").setSummary("Sending notification...");
                                    registerInBackground();
                                }
                            };
                            // The Handler is created on the UI thread, so the posted runnable
                            // changes the summary and starts the task after this listener has
                            // returned.
                            Handler myHandler = new Handler();
                            myHandler.post(runnable);
                        }
                        return true;
                    }
                });
    }


    /**
     * Set in onCreate and read by the background task for the allow-notifications and race
     * settings.
     */
    F1Reader f1reader;

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // onPostCreate has already installed the toolbar by this point, so getSupportActionBar
        // returns it here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    protected void onPause() {
        // Unregistering in onPause matches the registration in onResume, so changes are only heard
        // while the screen is in front.
        super.onPause();
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /** Called whenever menu item is selected **/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (dbg) Log.d(TAG, "onSharedPreferenceChanged " + key);
        F1Reader f1reader = (F1Reader) getApplication();

        // Changing the race notification setting makes the application check Play Services again.
        if (key.equals("notificationsRace")) {
            if (dbg) Log.d(TAG, "notificationsRace changed");
            f1reader.setCheckPlayServices(true);
        }
    }

    /**
     * Registers the application with FCM asynchronously and sends a test
     * notification.
     * <p>
     * Stores the registration ID in the application's shared preferences.
     */
    private void registerInBackground() {
        if (dbg) Log.d(TAG, "registerInBackground " + (f1reader != null));
        // The version check can empty a cached token, which forces a new token fetch below.
        regid = getRegistrationId(NotificationsSettings.this);
        context = this;
        // Kept in mRegisterTask so onDestroy can cancel it; THREAD_POOL_EXECUTOR runs it without
        // queueing behind other AsyncTasks.
        mRegisterTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Unregistering happens only when the application disallows notifications while a
                // token is still held.
                final boolean unregister = f1reader != null && !f1reader.allowsNotifications()
                        && !regid.isEmpty();

                // A token is fetched only when registering and none is held.
                if (!unregister && regid.isEmpty()) {
                    // Retrieve a token using getToken method
                    if (dbg) Log.d(TAG, "registerInBackground try");
                    try {
                        // The token is awaited here, on this background thread, so regid is set
                        // before the test sends below.
                        String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
                        // If the await throws, regid stays empty and the countdown branch further
                        // down runs instead of the send loop.
                        regid = token;
                        if (dbg) Log.d(TAG, "registerInBackground RESULT: " + token);
                        System.out.println("registerInBackground RESULT: " + token);
                        // Once we get the registration ID, we store it locally for further checks
                        FcmUtilities.storeRegistrationId(context, token);
                    }
                    catch (Exception e){
                        if(dbg) Log.d(TAG, "registerInBackground error " + e.toString());
                    }
                }


                String msg = "Device registered, registration ID=" + regid;
                // Five attempts with a doubling delay: 2, 4, 8, 16 and 32 s, up to 62 s
                // if every send fails. Cancellation is checked before each sleep, and an interrupt
                // from cancel(true) ends the loop.
                if(!unregister && !regid.isEmpty()) {
                    // retry the test notification with growing delays
                    int delay = 2000;
                    int i = 1;
                    for (; i <= 5; i++) {
                        // Sends with the current race notification setting; on success the token
                        // is stored, the summary is updated on the UI thread, tested is set and
                        // the loop stops retrying.
                        if (FcmUtilities.sendTestNotification(regid,
                                f1reader.getNotificationsRace())) {
                            FcmUtilities.storeRegistrationId(context, regid);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    context.setNotificationSummary("Notification was send successfully!");
                                }
                            });
                            // Written here on the background thread and read by the click listener
                            // on the UI thread.
                            tested = true;
                            break;
                        }
                        try {
                            if (isCancelled())
                                break;

                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                // Clearing and storing an empty token means the next registration fetches a new
                // one.
                if (unregister) { // notifications disabled - drop the stored registration ID
                    regid = "";
                    FcmUtilities.storeRegistrationId(context, regid);
                    if (dbg) Log.d(TAG, "unregistred " + (f1reader != null));
                } else
                if (regid.isEmpty()) {
                    // try again only if no registration ID but error
                    int second = 5;
                    // The loop counts down from 5 to 0 over six passes, sleeping one second after
                    // each of the passes 5 to 1, so about five seconds in all. The test entry
                    // stays disabled during the countdown and is re-enabled with its default
                    // summary at 0.
                    for (int i = second; i >= 0; i--) {
                        // The runnable is posted to the UI thread and shows this iteration's
                        // second, not the static sec that a later iteration may have changed.
                        context.sec = i;
                        final int sec = i;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (sec > 0) {
                                    context.setNotificationSummary("Registering notification... Try again in " +
                                            sec + " seconds. Make sure internet is connected.");
                                } else {
                                    context.setNotificationSummary("Click here to see if and how notification will work.");
                                }
                            }
                        });
                        // context.sec was set to i just above, so this branch runs for every pass
                        // except the last.
                        if (context.sec > 0) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    context.findPreference("test_notification").setEnabled(false);
                                }
                            });
                            try {
                                if (isCancelled())
                                    break;

                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    context.findPreference("test_notification").setEnabled(true);
                                }
                            });
                        }
                    }
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , new Void[0]);
    }
    /**
     * Shared countdown value, written on each pass of the retry countdown in the background task.
     */
    private static int sec = 5;

    /**
     * Touches a preference, so it must run on the UI thread; calls from the background task are
     * wrapped in runOnUiThread.
     */
    public void setNotificationSummary(String summary) {
        findPreference("test_notification").setSummary(summary);
    }

    /**
     * The most recent registration task, cancelled in onDestroy.
     */
    AsyncTask<Void, Void, String> mRegisterTask;

    /**
     * Gets the current registration ID for application on GCM service, if there
     * is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        // Reads the in-memory regid loaded in onCreate instead of reading the preferences again.
        final String registrationId = regid;
        if (registrationId.isEmpty()) {
            if(dbg) Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = F1Reader.getVersion();
        // A missing stored version reads as Integer.MIN_VALUE, so it differs from any other
        // current version and gives an empty result.
        if (registeredVersion != currentVersion) {
            if(dbg) Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    @Override
	protected void onDestroy() {
        if (mRegisterTask != null) {
            // Passing true interrupts a task asleep in Thread.sleep; both loops stop on
            // InterruptedException or when isCancelled is true.
            mRegisterTask.cancel(true);
        }
		super.onDestroy();
	}



    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Walks three parents up from the list view to reach the LinearLayout that holds it; the
        // cast fails if the preference layout nests differently.
        LinearLayout root = (LinearLayout)findViewById(android.R.id.list).getParent().getParent().getParent();
        View bar = LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
        // Index 0 places the toolbar above the list.
        root.addView(bar, 0); // insert at top
        findViewById(android.R.id.list).setPadding(0,0,0,0);
        // Must run before any getSupportActionBar call; onPostCreate runs before onResume, which
        // also uses the action bar.
        setSupportActionBar((Toolbar) findViewById(R.id.f1ractionbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)  {
        // Returns the super implementation's view, or null when it has none.
        View handled = super.onCreateView(name, context, attrs);
        if (handled != null) return handled;
        return null;
    }
}
