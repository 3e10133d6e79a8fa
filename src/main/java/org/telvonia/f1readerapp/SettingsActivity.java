/*
 * Builds the app's settings screen from a preference XML and wires click handlers for rating,
 * contact email, sharing, what's new, the privacy page, a developer ads toggle, the remove-ads
 * purchase, clearing favorites and the notifications checkbox. Preference changes are pushed into
 * the F1Reader application object by onSharedPreferenceChanged, which is registered only between
 * onResume and onPause, and which also raises static refresh flags on NewsReaderActivity and
 * ArticleActivity. Google Play Services availability gates notifications at creation, on click and
 * again on resume after an error dialog. Billing looks up the ads_free product asynchronously, and
 * a LiveData observer hides the remove-ads entry and refreshes the version summary once ads are
 * off.
 */
package org.telvonia.f1readerapp;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the SharedPreferences listener itself, so the same instance is registered in onResume
 * and unregistered in onPause.
 */
public class SettingsActivity extends AppCompatPreferencesActivity implements OnSharedPreferenceChangeListener {
    private static long reconnectMilliseconds = 1000;
    /**
     * Set when the Play Services error dialog is shown from the notifications click and cleared if
     * that dialog is cancelled; onResume reads it to decide whether to re-tick notifications.
     */
    boolean clickedGPSError = false;
    /**
     * Starts from arePlayServicesEnabled(); onResume re-enables notifications only while this is
     * false and then sets it true, so the re-ticking happens once.
     */
    boolean checkGPS = true;
    /**
     * Mirrors !showAds(), or the developer flag on a dev device, and drives the " (Ads-Free)"
     * suffix written by updateVersionText.
     */
    boolean adsFree = false;
    /**
     * Becomes true only after the billing query returns the ads_free product; both remove_ads
     * click handlers check it before doing anything.
     */
    boolean adsFreeAvailable = false;
    boolean showAdsFreeToast = true;
    /**
     * Time in milliseconds of the last "notifications blocked" toast, used to throttle repeats in
     * onRequestPermissionsResult.
     */
    long toastTime = 0;

    private boolean dbg = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views inflated during creation pick it
        // up.
        F1Reader.setTheme(this);
        super.onCreate(savedInstanceState);

        // Held in a final local so the anonymous listeners and the observer below can capture it.
        final F1Reader f1reader = ((F1Reader) getApplication());
        dbg = f1reader.isDbg();
        checkGPS = f1reader.arePlayServicesEnabled();
        adsFree = ! f1reader.showAds();

        // The preferences must be inflated before any findPreference call below, which would
        // otherwise return null.
        addPreferencesFromResource(R.xml.preferences);

        // Disable notifications when Google Play Services are missing and can't be fixed
        int playServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Only an unrecoverable failure turns notifications off here and locks the checkbox; a
        // recoverable error leaves it enabled so the click handler can offer the Play Services fix
        // dialog.
        if ((playServices != ConnectionResult.SUCCESS)
                && !GooglePlayServicesUtil.isUserRecoverableError(playServices)) {
            f1reader.setNotifications(false);
            findPreference("notifications").setSummary("Notifications are not supported " +
                    "for this device.");
            findPreference("notifications").setEnabled(false);
            findPreference("notifications").setSelectable(false);
        }

        // The notification options sub-screen follows allowsNotifications();
        // onSharedPreferenceChanged and onResume keep it in step afterwards.
        findPreference("notifications_preferences")
                .setEnabled(((F1Reader) getApplication()).allowsNotifications());


        // Enable the Rate button
        findPreference("Comment").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the store listing of this app through the market scheme with the running
                // package name as the id.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="+getPackageName()));
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                // A handler is looked up first because startActivity with no matching activity
                // would throw; without one, a toast is shown instead.
                if (getPackageManager().queryIntentActivities(marketIntent, 0).size() > 0) {
                    startActivity(marketIntent);
                } else {
                    Toast.makeText(SettingsActivity.this,
                            "No market app detected !", Toast.LENGTH_SHORT).show();
                }
                // Returning true marks the click as handled so no default preference action runs.
                return true;
            }
        });

        // Enable the Contact Dev button
        findPreference("contact_dev").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent emailIntent=
                                new Intent(Intent.ACTION_SENDTO,
                                        Uri.fromParts("mailto","contact@devsite.example", null));
                        // The subject carries the app version so feedback can be tied to a build.
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                "F1reader App feedback (" + F1Reader.getVersion()+")");
                        // isIntentSafe skips the chooser when no mail app resolves the intent, and
                        // the catch keeps a failed launch from closing the settings screen.
                        try {
                            if (isIntentSafe(emailIntent)) {
                                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
        );

        // Enable the Share App button
        findPreference("share_app").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Plain-text share with subject, title and a message that ends in a link
                        // and hashtags, offered through a chooser.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Freader1 Android App");
                        String linkAndTags = " http://goo.gl/oMf3op - #F1 #Android #F1news";
                        shareIntent.putExtra(Intent.EXTRA_TITLE, "Freader1 Android App");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out Freader1 app for Android ! Your daily F1 news fix !"+linkAndTags);

                        try {
                            // Same resolve-first check as the contact handler, so nothing starts
                            // when no app can receive text.
                            if (isIntentSafe(shareIntent)) {
                                startActivity(Intent.createChooser(shareIntent, "Share via"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
        );

        // Enable the What's New button
        findPreference("whatsnew_button").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        NewsReaderActivity.showWhatsNewDialog(preference.getContext());
                        return true;
                    }
                }
        );

        // Enable the Privacy Policy Button
        findPreference("privacypolicy_button").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The current theme is appended as a query parameter so the page can match
                        // the app's look.
                        Utils.urlDialog(preference.getContext(),
                                "http://www.devsite.example/apps/android/org.telvonia.f1readerapp/privacy_policy.php"+"?theme="+
                                F1Reader.theme,
                                "");
                        return true;
                    }
                }
        );

        // Enable the Dev Ads-Free
        findPreference("version_app").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Only on a dev device: toggles the developer ads flag, sets showAds to
                        // its inverse and recomputes adsFree; for example adsFreeDev going from
                        // false to true gives setShowAds(false), adsFree true and a version
                        // summary ending in " (Ads-Free)".
                        if (f1reader.isDevDevice()) {
                            f1reader.toogleDevAds();
                            f1reader.setShowAds(!f1reader.adsFreeDev());
                            adsFree = ! f1reader.showAds();
                            Toast.makeText(SettingsActivity.this,
                                    "Ads-Free: " + f1reader.adsFreeDev(),
                                    Toast.LENGTH_SHORT).show();
                            updateVersionText();
                        }
                        return true;
                    }
                }
        );
        /// Remove Ads line. Will be refreshed depending on purchase availability later on
        findPreference("remove_ads").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Placeholder handler; until the billing reply sets adsFreeAvailable it
                        // can only report that the purchase is unavailable.
                        if (! adsFreeAvailable) {
                            Toast.makeText(F1Reader.getContext(),
                                    "This purchase is not available at this moment.",
                                    Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                }
        );
        findPreference("clear_favs").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        // The dialog cannot be dismissed by back or outside touch, so the user
                        // must choose Yes or No.
                        new AlertDialog.Builder(SettingsActivity.this)
                                .setMessage(getString(R.string.delete_all_fav,
                                        getString(R.string.cat_favorites)))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Wipes the favorites database, then makes
                                                // NewsReaderActivity rebuild its list instead of
                                                // restoring saved state, and resets the rated flag.
                                                F1Reader.getFavDB(getApplication()).removeAllData();

                                                NewsReaderActivity.saveState = false;
                                                NewsReaderActivity.refreshArticleList = true;
                                                ((F1Reader) getApplication()).setRated(false);
                                                Toast.makeText(SettingsActivity.this,
                                                        getResources().
                                                                getString(R.string.cat_favorites)+
                                                                " cleared",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        })
                                .setNegativeButton("No", null)
                                .show();
                        return true;
                    }
                }
        );
        // Enable Notifications checkbox
        findPreference("notifications").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Availability is checked again at click time because it may have changed
                        // since onCreate.
                        int playServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                                SettingsActivity.this);
                        // On any non-success result notifications are forced off and the box
                        // unticked, so the stored preference stays false until Play Services
                        // works.
                        if ( playServices!= ConnectionResult.SUCCESS) {
                            ((F1Reader) getApplication()).setNotifications(false);
                            ((CheckBoxPreference)preference).setChecked(false);
                            // A recoverable error shows Play Services' own dialog; clickedGPSError
                            // lets onResume re-enable notifications once the user returns with the
                            // issue fixed, and cancelling the dialog clears it.
                            if (GooglePlayServicesUtil.isUserRecoverableError(playServices)) {
                                clickedGPSError = true;
                                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(playServices,
                                        SettingsActivity.this, 9000,
                                        new OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        clickedGPSError = false;
                                    }
                                });
                                // getErrorDialog can return null, so the dialog is shown only when
                                // one was built.
                                if (errorDialog!=null) {
                                    errorDialog.show();
                                    clickedGPSError = true;
                                } else {
                                    // No error dialog could be created for this result
                                    Toast.makeText(SettingsActivity.this,
                                        "Something with GooglePlayServices went wrong, " +
                                                "try again.",
                                        Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Unrecoverable result: notifications stay off and the user is
                                // told the device is unsupported.
                                Toast.makeText(SettingsActivity.this,
                                        "This device is not supported.",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        return true;
                    }
                }
        );

        // The billing client belongs to the application; the product is queried only if it exists
        // and is connected, otherwise the unavailable-only handler is installed.
        BillingClient bc = ((F1Reader)getApplication()).getBillingClient();
        if (bc!=null && bc.isReady()) {
            // A single in-app product, ads_free, is requested.
            List<String> skuList = new ArrayList<> ();
            skuList.add("ads_free");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            final BillingClient billingClient = bc;
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {
                            // The availability flag and the purchase handler are set up only for
                            // an OK response with a non-empty list. On any other result the
                            // placeholder handler stays in place.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                adsFreeAvailable = true;
                                if (findPreference("remove_ads").getOnPreferenceChangeListener()
                                    == null) {
                                    // When the condition holds, this purchase handler replaces the
                                    // placeholder click listener set earlier in onCreate.
                                    findPreference("remove_ads").setOnPreferenceClickListener(
                                        new OnPreferenceClickListener() {
                                            @Override
                                            public boolean onPreferenceClick(Preference preference) {
                                                // Launches the purchase for the first entry returned
                                                // by the query, which is captured from the reply.
                                                if (adsFreeAvailable) {
                                                    billingClient.launchBillingFlow(SettingsActivity.this,
                                                        BillingFlowParams.newBuilder()
                                                            .setSkuDetails(skuDetailsList.get(0))
                                                            .build());
                                                } else {
                                                    Toast.makeText(F1Reader.getContext(),
                                                        "This purchase is not available at this moment.",
                                                        Toast.LENGTH_SHORT).show();

                                                }
                                                return true;
                                            }
                                        }
                                    );
                                }
                            }
                        }
                    }
            );
        } else {
            // Billing is absent or not ready, so remove_ads only ever shows the unavailable toast.
            if (findPreference("remove_ads").getOnPreferenceChangeListener() == null) {
                findPreference("remove_ads").setOnPreferenceClickListener(
                        new OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Toast.makeText(F1Reader.getContext(),
                                        "This purchase is not available at this moment.",
                                        Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        }
                );
            }
        }

        // Observe if ads are free and hide remove_ads preference
        Observer<Boolean> ao = new Observer<Boolean> () {
            @Override
            public void onChanged(Boolean showAdsBoolean) {
                // adsFree comes from showAds(), but on a dev device the developer flag wins; for
                // example showAds() true with adsFreeDev() true still yields adsFree true.
                adsFree = ! f1reader.showAds();
                if (f1reader.isDevDevice()) {
                    adsFree = f1reader.adsFreeDev();
                }
                // The remove-ads entry is only removed here; it is never added back when ads
                // return.
                if (adsFree) {
                    hideRemoveAds();
                }
                updateVersionText();
            }
        };
        // Observing with the activity as lifecycle owner stops callbacks once the activity is
        // destroyed.
        f1reader.getShowAdsLive().observe(this, ao);
    }

    /**
     * Writes versionName plus " (Ads-Free)" when ads are off, or versionName alone otherwise; a
     * lookup failure leaves the summary unchanged.
     */
    private void updateVersionText() {
        PackageInfo pInfo;
        try {
            String title = "";
            if (adsFree) {
                title = " (Ads-Free)";
            }
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            findPreference("version_app").setSummary(pInfo.versionName+title);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when at least one activity can handle the intent.
     */
    private boolean isIntentSafe(Intent i) {
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(i, 0);
        boolean isIntentSafe = activities.size() > 0;
        return isIntentSafe;
    }

    /**
     * Removes remove_ads from the other_settings category; the null checks let this run again once
     * the entry is gone, because findPreference no longer finds it.
     */
    protected void hideRemoveAds() {
        PreferenceCategory preferenceCategory =
                (PreferenceCategory) findPreference("other_settings");
        Preference remove_ads = (Preference) findPreference("remove_ads");
        if (preferenceCategory!=null && remove_ads!=null) {
            preferenceCategory.removePreference(remove_ads);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes; registered first, so the re-ticked checkbox
        // below reaches it
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // Re-enables notifications only when Play Services now works, an error dialog was shown
        // from the checkbox, and this has not already happened.
        int playServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if ( playServices== ConnectionResult.SUCCESS &&
                clickedGPSError && !checkGPS) {
            checkGPS = true;
            ((CheckBoxPreference)findPreference("notifications")).setChecked(true);
            // Enabled directly as well so the sub-screen follows the re-ticked checkbox.
            findPreference("notifications_preferences").setEnabled(true);
        }

        // Enable back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so no changes are handled
        // while the screen is in the background.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any change marks NewsReaderActivity's display for refresh before the key-specific
        // handling.
        NewsReaderActivity.refreshDisplay = true;
        F1Reader application = ((F1Reader)getApplication());
        // The font size is stored as a string by the list preference and parsed to an int,
        // defaulting to "3"; a non-numeric value would throw NumberFormatException.
        if (key.equals("fontSize")) {
            application.setFontSize(Integer.valueOf(
                sharedPreferences.getString("fontSize", "3")));
            NewsReaderActivity.refreshArticle = true;
            ArticleActivity.refreshArticle = true;
        } else if (key.equals("incMargins")) {
            application.setIncMargins(
                sharedPreferences.getBoolean("incMargins",
                getResources().getBoolean(R.bool.defaultIncMargins)));
            NewsReaderActivity.refreshArticle = true;
            ArticleActivity.refreshArticle = true;
        } else if (key.equals("connectionPref")){
            // A connection setting change makes NewsReaderActivity drop its saved state and
            // reload.
            NewsReaderActivity.saveState = false;
        } else if (key.equals("showImagesChoice")) {
            NewsReaderActivity.refreshArticle = true;
            ArticleActivity.refreshArticle = true;
        } else if (key.equals("theme")) {
            // A theme change restarts NewsReaderActivity with CLEAR_TOP and NEW_TASK, finishes
            // this screen and clears the stored article fragment so every view is recreated in the
            // new theme.
            application.setTheme(Integer.parseInt(
                    sharedPreferences.getString("theme", "0")));
            NewsReaderActivity.refreshArticle = true;
            ArticleActivity.refreshArticle = true;
            // Update the activity
            Intent i = new Intent(this, NewsReaderActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            application.setArticleFragment(null);
        } else if (key.equals("loadComments")) {
            application.setLoadComments(
                    sharedPreferences.getBoolean("loadComments",
                            getResources().getBoolean(R.bool.defaultLoadComments)));
        } else if (key.equals("confirmRemoveFav")) {
            application.setConfirmRemoveFav(
                    sharedPreferences.getBoolean("confirmRemoveFav",
                            getResources().getBoolean(R.bool.defaultConfirmRemoveFav)));
        } else if (key.equals("forceExternalNormal")) {
            application.setForceExternalNormal(
                sharedPreferences.getBoolean("forceExternalNormal",
                    getResources().getBoolean(R.bool.defaultForceExternalNormal)));
        } else if (key.equals("notifications")) {
            // Stores the new value, enables the notification options to match, and when
            // notifications are allowed flags a permission check and asks for the permission.
            application.setNotifications(
                sharedPreferences.getBoolean("notifications",
                    getResources().getBoolean(R.bool.defaultNotifications)));
            findPreference("notifications_preferences").setEnabled(
                    application.allowsNotifications() );
            if (application.allowsNotifications()) {
                application.setCheckNotificationPermissons(true);
                NewsReaderActivity.refreshDisplay = true;
                askNotificationPermission();
            }
        }
    }

    public void getNotificationPermission() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only above S_V2, that is from TIRAMISU
            // on, so older versions skip the request; 112 is the request code matched in
            // onRequestPermissionsResult, and any exception is ignored.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        112);
            }
        } catch (Exception ex){}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // A denial or a cancelled request shows the blocked toast at most once per 4 seconds;
            // for example a denial at 0 ms toasts, one at 3000 ms does not, and one at 5000 ms
            // does because 5000 - 0 > 4000.
            case 112: {
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (System.currentTimeMillis() - toastTime > 4 * 1000) {
                        toastTime = System.currentTimeMillis();
                        Toast.makeText(this,
                            getString(R.string.notifications_blocked),
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        F1Reader application = ((F1Reader)getApplication());
        // Skipped when notifications are off or on versions before TIRAMISU, where no runtime
        // permission exists.
        if (application.allowsNotifications() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // An existing grant just confirms notifications on; both other branches send the same
            // permission request.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) {
                // The app can post notifications.
                application.setNotifications(true);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                // TODO: display an educational UI explaining to the user the features that will be enabled
                //       by them granting the POST_NOTIFICATION permission. This UI should provide the user
                //       "OK" and "No thanks" buttons. If the user selects "OK," directly request the permission.
                //       If the user selects "No thanks," allow the user to continue without notifications.
                getNotificationPermission();
            } else {
                // Directly ask for permission
                getNotificationPermission();
            }
            // The pending-check flag is cleared whichever branch ran.
            application.setCheckNotificationPermissons(false);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The toolbar's up arrow closes this screen and returns to the previous one.
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // get a reference to the LinearLayout of the ListView
        final LinearLayout root = (LinearLayout) findViewById(android.R.id.list)
                .getParent()
                .getParent()
                .getParent();

        // Build toolbar
        View bar = LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
        // Index 0 puts the toolbar above the preference list.
        root.addView(bar, 0); // insert at top
        // Make no padding
        findViewById(android.R.id.list).setPadding(0, 0, 0, 0);

        // initialize the Toolbar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.f1ractionbar);
        // The inflated toolbar becomes the action bar, which getSupportActionBar needs before the
        // up arrow is enabled.
        setSupportActionBar(mToolbar);
        // Enable back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Returns whatever the superclass created, including null.
        final View result = super.onCreateView(name, context, attrs);
        if (result != null) {
            return result;
        }
        return null;
    }
}
