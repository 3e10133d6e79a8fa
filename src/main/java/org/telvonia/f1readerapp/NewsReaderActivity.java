/*
 * Drives the main news screen, which shows a headlines list and either an article-and-comments
 * pager beside it (dual pane) or a separate ArticleActivity for each article (single pane). The
 * application object F1Reader holds state that outlives this activity, such as the selected
 * article id, the last article arguments, the article fragment and the previous pane mode, so a
 * recreated instance can rebuild the same selection. Connectivity changes reach the activity
 * through NetworkReceiver, which updates static flags that loadPage and showErrorPage read. Banner
 * and interstitial ads follow a showAds flag that tracks the application's LiveData. onResume
 * walks first-run notification permission and race-notification dialogs.
 */
package org.telvonia.f1readerapp;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ACRA;

/**
 * Acts as the listener for headline taps, category choices from the toolbar spinner, pager page
 * changes and list-change requests from HeadlinesFragment, so all of those land in methods of this
 * activity.
 */
public class NewsReaderActivity extends AppCompatActivity implements
		HeadlinesFragment.OnHeadlineSelectedListener, 
		CompatActionBarNavListener,
		ViewPager.OnPageChangeListener,
		HeadlinesFragment.OnNewActionRequiredListener {

	/**
	 * Tag for every log call; most calls are guarded by dbg, so they are silent unless the
	 * application reports debug mode.
	 */
	public static final String TAG = "NewsReader";

	private ActionBarDrawerToggle mDrawerToggle;

	public static final String EXTRA_MESSAGE = "message";
	/**
	 * Request code handed to the Play Services error dialog; the activity does not handle a result
	 * for it.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	String SENDER_ID = "YOUR_SENDER_ID";
	
    /**
     * Request code for ArticleActivity; onActivityResult checks it to decide whether to show an
     * interstitial after the reader returns.
     */
    private static final int OPEN_ARTICLE_ACTIVITY = 9823;

    F1Reader f1reader;
	
	Context context;

	AtomicInteger msgId = new AtomicInteger();
	String regid = "";
	SharedPreferences prefs;
	private NetworkReceiver receiver;
	
	HeadlinesFragment mHeadlinesFragment;
	CommentsFragment mCommentsFragment;
	ArticleFragment mArticleFragment;
	private ShareActionProvider mShareActionProvider;
	TextView mDisplay;

	private MenuItem searchItem;

	private SearchView searchView;

	/**
	 * ANY and WIFI are the values compared with connectionPref, which onStart reads from the
	 * "connectionPref" default preference; with WIFI, loadPage refuses to load unless
	 * wifiConnected is true.
	 */
	public static final String ANY = "Any";
	public static final String WIFI = "Wi-Fi";
	/**
	 * Static, so NetworkReceiver and every instance share it; only updateConnectedFlags writes it.
	 */
	static private boolean wifiConnected = false;
	static public String connectionPref;
	private boolean showAds = true;

	private Spinner spin;
	private MenuItem refreshButton;

	/**
	 * Static flags consumed in onStart; refreshArticleList is also raised by onNewActionRequired
	 * while showing search results and is left set in search mode so it fires again on the next
	 * start.
	 */
	public static boolean refreshArticleList;
	public static boolean refreshArticle;

	/**
	 * Derived from the layout: true only when a visible viewpager exists; mIsDualPanePrev comes
	 * from the application and lets onCreate detect a change from dual to single pane across
	 * recreation.
	 */
	boolean mIsDualPane = false;
	boolean mIsDualPanePrev = false;

	/**
	 * Starts true so the first onStart after process start runs the initial-load branch; onStart
	 * and onPause both clear it.
	 */
	public static boolean refreshDisplay = true; 
	private static boolean dbg;
	/**
	 * Set at construction and again in onPause; onStart reloads headlines when it is more than
	 * 1800000 ms (30 × 60 × 1000) in the past.
	 */
	private long exitTime = System.currentTimeMillis();
	/**
	 * Time of the last accepted headline tap, used by onHeadlineSelected to drop repeated taps in
	 * single pane mode.
	 */
	private long openArticleTime = 0;
	private long blockView = 0;
	/**
	 * True when the activity was started from a search or a search suggestion; it switches the
	 * toolbar to an up-arrow title, locks the drawer and makes a single back press leave.
	 */
	private boolean searchResult = false;
	/**
	 * mCatIndex, mArtIndex and mPrevCatIndex are saved in onSaveInstanceState; mPrevCatIndex uses
	 * -1 for no previous category so the first setNewsCategory always resets the selected id.
	 */
	int mCatIndex = 0;
	int mArtIndex = 0;
	int mPrevCatIndex = 0;
	private boolean recreateTabs = false;
	/**
	 * First back press sets this and shows a toast, the second one finishes; it is cleared by
	 * onResume, page changes and drawer state changes so an unrelated action in between restarts
	 * the count.
	 */
	private boolean doubleBackToExitPressedOnce = false;
	public static boolean saveState = true;
	public static boolean mobileConnected;
	private NavigationView navigationView;

	private DrawerLayout mDrawerLayout;
	private AsyncTask<Void, Void, String> mRegisterTask;
	private AdView mAdView;
	private boolean commentsInit = false;
	private boolean loadComments = true;
	private int articlesOpened = 0;
	private ArrayList<String> mCategories;
	/**
	 * Drawer entries are the display categories followed by four fixed entries; the drawer handler
	 * maps a title back to its position, and a position below mCategories.size() means a category.
	 */
	ArrayList<String> drawerOptions = new ArrayList<String>();
	private InterstitialAd mInterstitialAd;
	private Toolbar mToolbar;
	private TabLayout mTabLayout;
	private PagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	/**
	 * Each dialog is built once and cached, so repeated calls reuse the same instance and the
	 * isShowing checks keep it from being shown twice; dialog is replaced on every
	 * showSettingsAlert so NetworkReceiver can dismiss the latest one when a connection returns.
	 */
	private AlertDialog raceOptOutDialog;
	/**
	 * One request object built at construction and reused for the banner and for every
	 * interstitial load.
	 */
	private AdRequest adRequest = F1Reader.buildAdRequest();
	private AlertDialog raceDialog;
	private AlertDialog dialog;
	private AlertDialog ratingDialog;
	private AlertDialog notificationPermissionDialog;


	/**
	 * On Android 14 and later, with a matching target SDK, a runtime-registered receiver must
	 * state whether it is exported or registration throws; this override supplies
	 * RECEIVER_EXPORTED, and every registration in this activity, including NetworkReceiver's,
	 * goes through it.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
				&& getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			return super.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		}
		else {
			return super.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		f1reader = (F1Reader)getApplication();
		// The theme is applied before setContentView so the inflated layout picks it up.
		F1Reader.setTheme(this);
		
		dbg = f1reader.isDbg();

		showAds = f1reader.showAds();
		// Handles the two transitions of the ad setting: off to on creates the banner and starts
		// loading it, and on to off hides it; showAds is cleared before hideAds because hideAds
		// only acts while showAds is false.
		Observer<Boolean> showAdsObserver = new Observer<Boolean>() {
			@Override
			public void onChanged(@Nullable final Boolean isEnabled) {
				if(!showAds&&isEnabled){
					createAdView();
					displayAds();
				}else if(showAds&&!isEnabled) {
					showAds = isEnabled;
					hideAds();
				}
				showAds = isEnabled;
			}
		};

		// Bound to this activity's lifecycle, so the observer stops receiving updates once the
		// activity is destroyed.
		f1reader.getShowAdsLive().observe(this, showAdsObserver);

		if(dbg)Log.v(TAG, "onCreate");
		
		setContentView(R.layout.main_layout);

		context = getApplicationContext();
    	// These preferences hold the stored "registration_id" that onResume reads to decide
    	// whether to check Play Services.
    	prefs = FcmUtilities.getGCMPreferences(context);
		// Connectivity broadcasts drive NetworkReceiver for as long as the activity lives; the
		// receiver is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new NetworkReceiver();
		registerReceiver(receiver, filter);

		// The headlines fragment is taken from the inflated layout and must be found here, because
		// the following lines call it without a null check.
		if(mHeadlinesFragment==null) {
			if(dbg)Log.v(TAG, "mHeadlinesFragment == null");
			mHeadlinesFragment = (HeadlinesFragment) getSupportFragmentManager().findFragmentById(R.id.headlines);
		}else{
			if(dbg)Log.v(TAG, "mHeadlinesFragment != null");
		}

		mDrawerLayout = findViewById(R.id.drawer_layout);
        
		mViewPager = findViewById(R.id.viewpager);
        mIsDualPane = mViewPager!=null&&mViewPager.getVisibility()==View.VISIBLE;
        mIsDualPanePrev = f1reader.wasDualPane();
		if(dbg)Log.v(TAG,mIsDualPane+" "+mIsDualPanePrev);
		if(dbg)Log.d(TAG, "onCreate - mIsDualPane: "+mIsDualPane);
		// Dual pane needs an article fragment for the pager; single pane instead marks the
		// one-pane banner as allowed, which displayAds checks.
		if(mIsDualPane){
			if(mArticleFragment == null) {				
				mArticleFragment = new ArticleFragment();
			}
		}else{
			f1reader.setOnePaneAd(true);
		}

		if(showAds) {
			createAdView();
		}
		mHeadlinesFragment.setOnHeadlineSelectedListener(this);
      
		// Without saved state everything starts at the first category and first article, and the
		// shared selected id is reset to 0; mPrevCatIndex defaults to -1 so the first category
		// load counts as a change.
		mCatIndex = savedInstanceState==null?0:savedInstanceState.getInt("catIndex",0);
		mArtIndex = savedInstanceState==null?0:savedInstanceState.getInt("artIndex",0);
		mPrevCatIndex = savedInstanceState==null?-1:savedInstanceState.getInt("oldCatIndex",-1);
		if(savedInstanceState==null){
			f1reader.setSelectedId(0);
		}

		mHeadlinesFragment.setCategory(mCatIndex);
		searchResult = false;
      
		// Runs before the drawer and toolbar are built because it can set searchResult, which
		// decides the toolbar mode below.
		handleIntent(getIntent());

		mCategories = f1reader.getDisplayCategories();
		drawerOptions.addAll(mCategories);
		drawerOptions.addAll(Arrays.asList("Standings", "Calendar/Results", "Share This App", "Settings"));

		if(dbg)Log.d(TAG,"searchResult: "+ searchResult);

		recreateTabs = false;
		// When the previous instance was dual pane and this one is single pane with a list already
		// loaded (a rotation, for example), the selected headline is reopened in ArticleActivity
		// so reading continues, and the one-pane banner is switched off first.
		if(mIsDualPanePrev&&mHeadlinesFragment.categoryList!=null){
			if(dbg)Log.v(TAG,"THISSS");
			if(!mIsDualPane) {
				if(dbg)Log.v(TAG,"THISSS");
				f1reader.setOnePaneAd(false);
				onHeadlineSelected(mHeadlinesFragment.getSelected());
			}
		}

		//setup action bar
		mToolbar = findViewById(R.id.f1ractionbar);
		setSupportActionBar(mToolbar);
		final ActionBar ab = getSupportActionBar();
		
		// Search mode shows the tag as the title with an up arrow that onOptionsItemSelected turns
		// into finish; otherwise the spinner layout is inflated into the toolbar and the plain
		// title is hidden so the spinner takes its place.
		if(searchResult) {
			doubleBackToExitPressedOnce = true;
			// showing the back button in action bar
			ab.setTitle("Tag: "+f1reader.getSearchTag());
			ab.setDisplayHomeAsUpEnabled(true);
		}
		else if(!recreateTabs){
			Toolbar.inflate(this, R.layout.toolbar_spinner, mToolbar);
			ab.setDisplayShowTitleEnabled(false);
			setUpActionBar(mIsDualPane, mCatIndex);
		}

		//setup notification channels
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create channel to show notifications.
			String channelId  = "f1readerapp_default_channel";
			String channelName = "Breaking";
			NotificationManager notificationManager =
					getSystemService(NotificationManager.class);
			// Calling this on every create is harmless, because creating a channel whose id
			// already exists only updates its name and description.
			notificationManager.createNotificationChannel(new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_LOW));
		}

        if(showAds) {
			// The interstitial is loaded ahead of time; interstitialCallback keeps it in
			// mInterstitialAd so onActivityResult can show it without waiting.
			InterstitialAd.load(this, getString(R.string.admobInterstitial_id),adRequest, interstitialCallback);
        }

		if(dbg)Log.d(TAG,"endOfonCreate - NewsReaderActiviy");
}

	/**
	 * The token arrives asynchronously, so regid is only set once the listener runs and cannot be
	 * read right after this call.
	 */
	private void genToken(){
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						if (task.isSuccessful()) {
							regid = task.getResult();
						}
					}
				});
	}

	/**
	 * Registered as a field initializer, because registerForActivityResult must be called before
	 * the activity is started. A grant turns notifications on and, on the first-run path, shows
	 * the race dialog and clears the first-run and permission-check flags; a denial turns
	 * notifications off only during the first run.
	 */
	private final ActivityResultLauncher<String> requestPermissionLauncher =
		registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
			if (isGranted) {
				// FCM SDK (and your app) can post notifications.
				f1reader.setNotifications(true);
				if(f1reader.allowsNotifications()&&f1reader.isFirstTimeNotification()) {
					showRaceDialog();
					f1reader.setFirstTimeNotification(false);
					f1reader.setCheckPlayServices(true);
					f1reader.setCheckNotificationPermissons(false);
				}
			} else {
				if(f1reader.isFirstTimeNotification())
					f1reader.setNotifications(false);
			}
		});

	/**
	 * On API 33 and later a granted permission just records notifications as on, and any other
	 * state launches the system request whose result goes to requestPermissionLauncher; below 33
	 * nothing is asked, and the permission-check flag is cleared only on 33 and later.
	 */
	private void askNotificationPermission() {
		// This is only necessary for API level >= 33 (TIRAMISU)
		if(f1reader.allowsNotifications()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
						PackageManager.PERMISSION_GRANTED) {
					f1reader.setNotifications(true);
				} else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
					requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
				} else {
					// Directly ask for the permission
					requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
				}
				f1reader.setCheckNotificationPermissons(false);
			}
		}
	}

	/**
	 * Creates the banner at most once (guarded by the null check) but does not load it; displayAds
	 * starts the load. The size is BANNER in dual pane, FULL_BANNER on tablets and otherwise an
	 * adaptive banner as wide as the screen. The view stays invisible until onAdLoaded, and even
	 * then it is shown only if showAds is still true.
	 */
	private void createAdView() {
		if(mAdView==null) {
			LinearLayout adLayout = findViewById(R.id.adLayout);
			mAdView = new AdView(this);
			if(mIsDualPane) {
				mAdView.setAdSize(AdSize.BANNER);
			}else if (getResources().getBoolean(R.bool.isTablet)) {
				mAdView.setAdSize(AdSize.FULL_BANNER);
			} else {
				AdSize adSize = getAdSize();
				mAdView.setAdSize(adSize);
			}
			mAdView.setAdUnitId(getString(R.string.admob1_id));
			adLayout.addView(mAdView);
			if(mAdView!=null) {
				mAdView.setVisibility(View.INVISIBLE);
				mAdView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						if (showAds)
							mAdView.setVisibility(View.VISIBLE);
						super.onAdLoaded();
					}
				});
			}
		}
	}

	/**
	 * The adaptive size needs the width in dp, so pixels are divided by density; for example 1080
	 * px at density 2.625 gives 411 dp.
	 */
	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (widthPixels / density));
	}

	private void displayAds() {
		// Reduces to: always in dual pane, and in single pane only while the application allows
		// the one-pane ad.
		if(!mIsDualPane && f1reader.showOnePaneAd() || mIsDualPane) {
			if(dbg) Log.v(TAG, "showOnePandAd!!" + (System.currentTimeMillis() - exitTime));
			try{
				// The load is deferred by 100 ms and skipped when the banner is already shown, so
				// repeated onStart calls do not reload a visible ad; any exception is reported
				// silently to ACRA instead of crashing.
				new Handler().postDelayed(new Runnable() {					
					@Override public void run() {
						if(mAdView!=null && !mAdView.isShown()) {
							mAdView.loadAd(adRequest);
						}
					}
				}, 100);
			}catch(Exception e){
				ACRA.getErrorReporter().putCustomData("adloaded","false");
				ACRA.getErrorReporter().handleSilentException(e);
			}
			if(dbg) Log.v(TAG, "showOnePandAd!! Ended: " + (System.currentTimeMillis() - exitTime));
		}
	}

	/**
	 * Only hides while showAds is false, so callers clear the flag first; the view is kept and can
	 * be shown again by displayAds.
	 */
	private void hideAds() {

		// only close ad if not show ads
		if(!showAds){
			if(mAdView!=null)mAdView.setVisibility(View.GONE);
		}

	}

	/**
	 * Rebuilds the dual-pane article and comments pager after recreation, choosing one of four
	 * cases: no article fragment anywhere, only the application's copy, a copy that no longer
	 * matches the list, or a copy that matches and can be carried over. Single pane or a null
	 * bundle does nothing. Afterwards the article and comments fragments are added to the pager
	 * container if they are not attached yet.
	 */
	void restoreSelection(Bundle savedInstanceState) {
		if(dbg)Log.v(TAG,"restoreSelection");
        if(savedInstanceState != null){
        	int savedArtPosition = savedInstanceState.getInt("artIndex", 0);
        	if(mIsDualPane) {
		    	loadComments = f1reader.loadComments();
				Bundle newArgs = f1reader.getLastArticleArgs();
				if(dbg)Log.v(TAG,"f1reader.getArticleFragment() == null : "+ (f1reader.getArticleFragment() == null) + " mArticleFragment == null: "+(mArticleFragment==null));
	        	// Neither instance has an article, so the current headline is simply selected
	        	// again, which downloads it.
	        	if (f1reader.getArticleFragment() == null && mArticleFragment == null){
	        		onHeadlineSelected(mHeadlinesFragment.getSelected());
	    			if(dbg)Log.d(TAG,"1");
	        	}
	        	else if (f1reader.getArticleFragment() != null && mArticleFragment == null){
	        		mArticleFragment = f1reader.getArticleFragment();
		            mArticleFragment.displayArticle(null);	            	
		            initialiseTabLayout(newArgs);
		            if(dbg)Log.d(TAG,"2");
	        	}
	        	else if (f1reader.getArticleFragment() == null || mHeadlinesFragment.categoryList == null ||
			            savedArtPosition>mHeadlinesFragment.categoryList.getCount()-1 ||
			            f1reader.getArticleFragment().article==null || f1reader.getArticleFragment().state!=ArticleFragment.State.LOADED ||
			            f1reader.getArticleFragment().urlString==null || !f1reader.getArticleFragment().article.urlString.equals(mHeadlinesFragment.categoryList.getItem(savedArtPosition).getUrl())	){		            	            
                    if(mHeadlinesFragment.exist()) {
                        FragmentManager fm = getSupportFragmentManager();
                        // These tags end in the pager position, 0 for the article and 1 for the
                        // comments, and the same tags are used when the fragments are re-added
                        // below.
                        mArticleFragment = (ArticleFragment) fm.findFragmentByTag("android:switcher:2131296814:0");
                        if (mArticleFragment == null) {
                            mArticleFragment = new ArticleFragment();
                        }
                        if (mCommentsFragment == null) {
                            mCommentsFragment = (CommentsFragment) fm.findFragmentByTag("android:switcher:2131296814:1");
                        }
                        onHeadlineSelected(mHeadlinesFragment.getSelected());
                    }
					if(dbg)Log.d(TAG,"4");
	        	}
			    else{
            		mArticleFragment = (ArticleFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131296814:0");
		            if(mArticleFragment != null){
            			if(dbg)Log.v(TAG, "mArticleFragment != null");
	            		// Detaching and reattaching makes the fragment rebuild its view with the
	            		// state copied in below.
	            		if(mArticleFragment.isAdded()){
	                    	FragmentManager fm =  getSupportFragmentManager();                   		
	                    	fm.beginTransaction()
	                    		.detach(mArticleFragment)
	                    		.attach(mArticleFragment)
	                    		.commit();
	            		}
		            }
		            if(mArticleFragment==null) mArticleFragment=new ArticleFragment();
		            	
		            // Carries the loaded article over from the fragment the application kept, so
		            // it is shown again without being downloaded.
		            mArticleFragment.article = f1reader.getArticleFragment().article;
		            mArticleFragment.state = f1reader.getArticleFragment().state;
		            mArticleFragment.urlString = f1reader.getArticleFragment().urlString;
		            // Moves the kept WebView into the new fragment's layout: the old parent is
		            // captured before the reference is swapped, and the kept view is removed from
		            // its current parent first because a view can have only one parent and addView
		            // would throw otherwise.
		            if(mArticleFragment.mWebView != null){        		        		        		
	        	    	ViewGroup oldWebViewParent = (ViewGroup) mArticleFragment.mWebView.getParent();
	        	    	mArticleFragment.mWebView =  f1reader.getArticleFragment().mWebView;
			            ViewGroup newWebViewParent = (ViewGroup) mArticleFragment.mWebView.getParent();
			            if (newWebViewParent != null && newWebViewParent.getChildCount() > 0) {
			                newWebViewParent.removeView(mArticleFragment.mWebView);
			            }
			            if(oldWebViewParent != null){
			                oldWebViewParent.addView(mArticleFragment.mWebView);
			            }
	        	    }
		            else mArticleFragment.mWebView = f1reader.getArticleFragment().mWebView;
		            mArticleFragment.setWebViewClient();
		            // Stored back so the next recreation finds this fragment as the application's
		            // copy.
		            f1reader.setArticleFragment(mArticleFragment);
		            intialiseViewPager(newArgs);
					initialiseTabLayout(newArgs);
					if(dbg)Log.d(TAG,"3");
	        	}
		        // Allowing state loss avoids an exception when this runs after the activity state
		        // has already been saved; the tags match the ones looked up above.
		        if(mArticleFragment!=null&&!mArticleFragment.isAdded()){            	
		        	FragmentManager fm =  getSupportFragmentManager();
		        	fm.beginTransaction()
		        		.replace(R.id.viewpager,mArticleFragment,"android:switcher:2131296814:0")
		        		.commitAllowingStateLoss();
		        }
		        if(mCommentsFragment!=null&&!mCommentsFragment.isAdded()){            	
		        	FragmentManager fm =  getSupportFragmentManager();
		        	fm.beginTransaction()
		        		.replace(R.id.viewpager,mCommentsFragment,"android:switcher:2131296814:1")
		        		.commitAllowingStateLoss();
		        }
	        }
        }
	}            
 
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if(dbg)Log.v(TAG,"onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
		restoreSelection(savedInstanceState);
	}
	
	public void setUpActionBar(boolean isDualPane, int selectedTab) {
		// Same as the three-argument form with no search tag, so only categories appear in the
		// spinner.
		setUpActionBar(isDualPane,selectedTab,"");
	}
	
	/**
	 * Rebuilds the toolbar spinner and the drawer menu from the current categories on every call;
	 * it runs on create, on category changes, on drawer choices and when the category list
	 * changes. A non-empty search tag is appended and selected, so 6 categories plus a tag select
	 * index 6.
	 */
	public void setUpActionBar(boolean isDualPane, int selectedTab, String searchTag) {
		if(dbg)Log.d(TAG, "setUpActionBar() showTabs: "+isDualPane +" selTab: "+selectedTab);
     
		mCategories = f1reader.getDisplayCategories();
	        
		mDrawerLayout.setDrawerListener(new CustomDrawerListener());
        
        // The toggle is created once and reused; syncState aligns the hamburger icon with the
        // drawer's current open state.
        if(mDrawerToggle==null)
        	mDrawerToggle = new ActionBarDrawerToggle(
        			this,
        			mDrawerLayout, 
        			mToolbar,
        			R.string.drawer_open,
        			R.string.drawer_close){
		};
        mDrawerToggle.syncState();
        mDrawerLayout.closeDrawers();

		CompatActionBarNavHandler listener = new CompatActionBarNavHandler(this);

        List<String> navItems = new ArrayList<String>();
        navItems.addAll(mCategories);
        int index = selectedTab;
        if(!searchTag.equals("")){
			navItems.add(searchTag);
			index = navItems.size()-1;
        }
        
        final ArrayAdapter<String> mSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.toolbar_spinner_item,navItems);
		final StringSpinnerAdapter stringAdapter = new StringSpinnerAdapter();
		stringAdapter.setList(navItems);
		if(spin==null)
			spin = findViewById(R.id.toolbar_spinner);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.toolbar_spinner_item, navItems);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.toolbar_spinner_item_dropdown);
		// The selection is applied before the listener is attached, and choices then reach
		// onCategorySelected through CompatActionBarNavHandler.
		spin.setAdapter(spinnerArrayAdapter);
		spin.setSelection(index);
		spin.setOnItemSelectedListener(listener);

		navigationView = findViewById(R.id.navigation_view);
		Menu menu = navigationView.getMenu();
		// Cleared first so repeated calls do not append duplicate entries.
		menu.clear();
		for(String option:drawerOptions){
			final MenuItem menuItem = menu.add(option);
			menuItem.setIcon(getIconFromMenuItem(option));
		}

		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				mDrawerLayout.closeDrawers();
				String drawerItem = item.getTitle().toString();
				// Fixed entries are matched by title before the category check, and a title that
				// is not found gives -1, which fails the category test and does nothing.
				int drawerPos = drawerOptions.indexOf(drawerItem);

				if(drawerItem.equals("Standings")){
					Intent intent = new Intent(getBaseContext(), StandingsActivity.class);
					startActivity(intent);
				}else if(drawerItem.equals("Calendar/Results")){
					Intent intent = new Intent(getBaseContext(), CalendarActivity.class);
					startActivity(intent);
				}else if(drawerItem.equals("Share This App")){
    					shareThisApp();
				}else if(drawerItem.equals("Settings")){
					Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
					startActivity(intent);
				}else if(drawerPos!=-1 && drawerPos<mCategories.size()){
					// The category is reloaded only when it differs from the current one, but the
					// action bar is rebuilt either way so the spinner follows the drawer choice.
					if(drawerPos!=mCatIndex){
						onCategorySelected(drawerPos);
					}
					setUpActionBar(mIsDualPane, drawerPos);
				}

				return true;

			}
		});
	}

	/**
	 * Maps a drawer title to its icon; any title not listed, such as an ordinary news category,
	 * gets the feed icon, and favourites are matched by their string resource.
	 */
	static int getIconFromMenuItem(String item) {
		int icon = R.drawable.ic_rss_feed_black_36dp;
		if (item.equals("Standings"))
			icon=R.drawable.ic_standings_black_36dp;
		else if(item.equals("Popular Today"))
			icon=R.drawable.ic_whatshot_black_36dp;
		else if(item.equals(F1Reader.getContext().getResources().getString(R.string.cat_favorites)))
			icon=R.drawable.ic_star_black_36dp;
		else if(item.equals("This Week"))
			icon=R.drawable.ic_newspaper_black_36dp;
		else if(item.equals("Last Month"))
			icon=R.drawable.ic_newspaper_black_36dp;
		else if(item.equals("Last Week"))
			icon=R.drawable.ic_newspaper_black_36dp;
		else if(item.equals("Videos"))
			icon=R.drawable.ic_youtube_play_black_36dp;
		else if(item.equals("Calendar/Results"))
			icon=R.drawable.ic_event_black_36dp;
		else if(item.equals("Share This App"))
			icon=R.drawable.ic_share_black_36dp;
		else if(item.equals("Settings"))
			icon=R.drawable.ic_settings_black_36dp;
		else if(item.equals("Quit"))
			icon=R.drawable.ic_close_black_36dp;
		return icon;

	}

	@Override
	public void onStart() {		
		if(dbg)Log.v(TAG,"onStart - recreateTabs:"+recreateTabs+" searchResult:"+searchResult);
		if(dbg)Log.d(TAG,"Savestate = "+saveState+", ExitTime"+exitTime+", CurrentTime"+(int)(System.currentTimeMillis()/1000));
		super.onStart();
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Search results use the up arrow instead of the drawer, so the drawer cannot be swiped
		// open.
		if(searchResult){
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		
		if(recreateTabs&&!searchResult){
			setUpActionBar(mIsDualPane, mCatIndex);
			recreateTabs = false;
		}

		updateConnectedFlags();
		
		// A changed category list resets to the first category and recreates the activity; the
		// flag is cleared before recreate so the new instance does not loop, and setup is false
		// because recreation rebuilds the toolbar anyway.
		if(f1reader.isCategoriesChanged()&&!searchResult){
			mDrawerLayout.closeDrawers();

			if(dbg)Log.v(TAG,"Categories have Changed!!");
			mCatIndex = 0;
			mPrevCatIndex = -1;
			f1reader.setCategoriesChanged(false);
			onCategorySelected(mCatIndex, false);
			recreate();
		}else if (!showAds && f1reader.showAds()){
			showAds=true;
			createAdView();
			displayAds();
		}else if(showAds && !f1reader.showAds()){
			showAds=false;
			hideAds();
		}else {
			displayAds();
		}
		
		// Read after the connectivity flags are refreshed and before loadPage below, which
		// compares it.
		connectionPref = sharedPrefs.getString("connectionPref", ANY);
		
		// The first start after creation loads headlines only if the list is empty, or in dual
		// pane refreshes a flagged article; when saveState is false a full reload is forced and
		// the flag is set again.
		if(refreshDisplay){
			if(saveState){
				if(!mHeadlinesFragment.exist())
					loadPage(true);
				else if(mIsDualPane && refreshArticle && mArticleFragment!=null&&mArticleFragment.isAdded()){
					mArticleFragment.displayArticle(null);
					refreshArticle = false;	}
			}else{
				loadPage(true);
				saveState = true;
			}
			refreshDisplay=false;		
		}
		else{
			if(exitTime < System.currentTimeMillis()-1800000) { // refresh if the app was left more than 30 min ago
				loadPage(true);
			}
		}
		
		// onNewActionRequired(1) is what rebuilds the toolbar and drawer from the updated category
		// list.
		if(refreshArticleList) {
			updateList();
			onNewActionRequired(1);
			if(!searchResult) refreshArticleList = false;
		}
			
		// The rating prompt needs an unrated app, more than 40 articles read overall and at least
		// two opened in this activity instance.
		if(!f1reader.isRated() && f1reader.readArticles() > 40 && articlesOpened>1){
			showRatingDialog();
		}
	}
	
	/**
	 * Returns false and shows the settings alert when only Wi-Fi is allowed and Wi-Fi is down,
	 * stopping the pull-to-refresh spinner if the list exists; otherwise hides the current
	 * headlines and starts a load, passing loadNewContent through to the fragment.
	 */
	public boolean loadPage(boolean loadNewContent) {
		if(dbg)Log.v(TAG, "loadPage");
		if(connectionPref.equals(WIFI) && !wifiConnected) {
			showErrorPage();
			if(mHeadlinesFragment.listView!=null)mHeadlinesFragment.finishedRefreshing();
			return false;
        }else{
        	mHeadlinesFragment.setClickable(true);
    		mHeadlinesFragment.hideHeadlines();
    		mHeadlinesFragment.loadHeadlines(loadNewContent);
			return true;
        }
	}
	
	/**
	 * Both paths end in showSettingsAlert with a Wi-Fi settings action; only the Wi-Fi-only case
	 * changes the wording.
	 */
	private void showErrorPage() {
		if(dbg)Log.v(TAG, "showErrorPage");
    	String title = "No Connection";
    	String description = "No internet connection found. Do you want to enable one?";
    	String action = android.provider.Settings.ACTION_WIFI_SETTINGS;
    	String buttonText = "Enable Wifi";
    	if(connectionPref.equals(WIFI) && !wifiConnected){
    		title = "No Wifi Connection" ;
    		description = "No Wifi internet connection found. You have chosen to only use Wifi connetion, do you want to change that?";
    		action = android.provider.Settings.ACTION_WIFI_SETTINGS;
    		buttonText = "Enable Wifi";
    		showSettingsAlert(title, description, action, buttonText);
    	}else {
    		title = "No Connection" ;
    		description = "No internet connection found. Do you want to enable one?";
    		action = android.provider.Settings.ACTION_WIFI_SETTINGS;
    		buttonText = "Enable Wifi";
    		showSettingsAlert(title, description, action, buttonText);
    		
    	}
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {    	
    	menu.clear();
    	if(dbg)Log.v(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        // Search results hide the search action so a second search cannot start from this screen.
        if(searchResult){       	
        	MenuItem searchItem = menu.findItem(R.id.menu_search);
        	searchItem.setVisible(false);
        }
        else{
        	final SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);    	
        	searchItem = menu.findItem(R.id.menu_search);
        	searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        	searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        	// Non-iconified means the field is ready for typing as soon as the action expands.
        	searchView.setIconifiedByDefault(false);
        	final FrameLayout overlay = new FrameLayout(this);
        	final EditText editText = searchView.findViewById(R.id.search_src_text);
        	editText.setHintTextColor(Color.parseColor("#ddffffff"));
        	View searchplate = searchView.findViewById(R.id.search_plate);
        	searchplate.setBackgroundResource(R.drawable.abc_textfield_search_default_mtrl_alpha);
        	// Losing focus collapses the search, rebuilds the menu and removes the dim overlay;
        	// gaining focus adds a dim overlay below the action bar whose touch collapses the
        	// search and consumes the touch, so the list underneath cannot be tapped while
        	// searching.
        	editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
		            if (!hasFocus) {
		                MenuItemCompat.collapseActionView(searchItem);
		                invalidateOptionsMenu();
		                final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
		                drawerLayout.removeView(overlay);
		                overlay.setOnTouchListener(null);
		            }
		            else {
		                // dim the content below the action bar while searching
		                overlay.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.overlay_dim));
		                TypedValue tv = new TypedValue();
		                int actionBarHeight = 0;
		                DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
		                		DrawerLayout.LayoutParams.MATCH_PARENT,
		                		DrawerLayout.LayoutParams.WRAP_CONTENT);
		                // The overlay's top margin is the theme's action bar height, converted
		                // from a dimension to pixels, so the toolbar stays undimmed; if the
		                // attribute does not resolve the margin stays 0.
		                if (v.getContext().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
		                {
		                	actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		                	params.topMargin = actionBarHeight;
		                }
		                overlay.setClickable(true);
		                final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
		                drawerLayout.addView(overlay, params);
		                overlay.setOnTouchListener(new View.OnTouchListener() {
		                    @Override
		                    public boolean onTouch(View v, MotionEvent event) {

		                        if (searchItem!= null
		                                && MenuItemCompat.isActionViewExpanded(searchItem)) {
		                            MenuItemCompat.collapseActionView(searchItem);
		                            invalidateOptionsMenu();
		                            return true;
		                        }
		                        return false;
		                    }
		                });
		            }
				}
			});
        }
        
        //Create share menu
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        // The share intent is set here only when a dual-pane article already has one; openArticle
        // updates the provider each time a new article is opened.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        if(mIsDualPane && mArticleFragment != null && mArticleFragment.getShareIntent() != null){
            mShareActionProvider.setShareIntent(mArticleFragment.getShareIntent());
        }

		return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
    	if(dbg)Log.v(TAG, "onOptionsItemSelected");
    	switch (menuItem.getItemId()) 
    	{
	    	// The search action view handles this item, so the tap is just consumed.
	    	case R.id.menu_search:
	    		return true;
	        case R.id.standings:
	        	Intent standings = new Intent(getBaseContext(), StandingsActivity.class);
				startActivity(standings);
				return true;
	         case R.id.settings:
				Intent settings = new Intent(getBaseContext(), SettingsActivity.class);
				startActivity(settings);
				return true;
	        case R.id.menu_switch:
	        		// Toggles between the smart and web views of an article, swaps the icon and
	        		// title to the other mode and reloads the open article in the new mode.
	        		if(f1reader.isSmartView()){
	        			menuItem.setIcon(showDefaultIcon(menuItem) ? R.drawable.ic_file_document_box_black_36dp : R.drawable.ic_file_document_box_white_36dp );
	        			menuItem.setTitle(R.string.menu_switch);
	        			f1reader.setSmartView(false);
	        		} else {
	        			f1reader.setSmartView(true);
	        			menuItem.setIcon(showDefaultIcon(menuItem) ? R.drawable.ic_web_black_36dp : R.drawable.ic_web_white_36dp );
	        			menuItem.setTitle(R.string.menu_switch2);
	        		}	
	        	if(mArticleFragment != null)
	        		mArticleFragment.reloadWebView(f1reader.isSmartView());
	        	return true;
	        case R.id.calendar:	        	
	        	Intent calendar = new Intent(getBaseContext(), CalendarActivity.class);
				startActivity(calendar);
				return true;
	        case R.id.menu_shareapp:
	            shareThisApp();
	            return true;
	        case R.id.refresh:
	        	// The toolbar refresh passes false, unlike the automatic reloads in onStart, which
	        	// pass true.
	        	loadPage(false);
	        	return true;
	        // In search mode the up arrow leaves the results screen by finishing this activity.
	        case android.R.id.home:
	            // app icon in action bar clicked; go home
	            this.finish();
	            return true;
     	}
      return super.onOptionsItemSelected(menuItem);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
    	if(dbg)Log.v(TAG, "onPrepareOptionsMenu");
		super.onPrepareOptionsMenu(menu);

    	MenuItem menuItem = menu.findItem(R.id.menu_switch);
    	refreshButton = menu.findItem(R.id.refresh);
    	// The view switch and article share actions only make sense with an article beside the
    	// list, so they are hidden in single pane.
    	menuItem.setVisible(mIsDualPane);
    	MenuItem shareItem = menu.findItem(R.id.menu_share);
    	shareItem.setVisible(mIsDualPane);
		// Must run before showDefaultIcon, which depends on isActionButton reflecting the current
		// layout.
		runFlagActionItems(menu);
    	if (mArticleFragment != null) {
	    	if(f1reader.isSmartView()){
				menuItem.setIcon(showDefaultIcon(menuItem) ? R.drawable.ic_web_black_36dp : R.drawable.ic_web_white_36dp );
				menuItem.setTitle(R.string.menu_switch2);
	    		}
	    	else {
				menuItem.setIcon(showDefaultIcon(menuItem) ? R.drawable.ic_file_document_box_black_36dp : R.drawable.ic_file_document_box_white_36dp );
				menuItem.setTitle(R.string.menu_switch);
	    	}
    	}

		MenuItem shareAppItem = menu.findItem(R.id.menu_shareapp);
		shareAppItem.setIcon(showDefaultIcon(shareAppItem) ? R.drawable.ic_share_black_36dp : R.drawable.ic_share_white_36dp);

		MenuItem shareMenuItem = menu.findItem(R.id.menu_share);
		shareMenuItem.setIcon(!showDefaultIcon(shareMenuItem) ? R.drawable.ic_share_white_36dp : R.drawable.ic_share_black_36dp);

		MenuItem settingsMenuItem = menu.findItem(R.id.settings);
		settingsMenuItem.setIcon(showDefaultIcon(settingsMenuItem) ? R.drawable.ic_settings_black_36dp : R.drawable.ic_settings_white_36dp);

		MenuItem calendarMenuItem = menu.findItem(R.id.calendar);
		calendarMenuItem.setIcon(showDefaultIcon(calendarMenuItem) ? R.drawable.ic_event_black_36dp : R.drawable.ic_event_white_36dp);

		MenuItem standingsMenuItem = menu.findItem(R.id.standings);
		standingsMenuItem.setIcon(showDefaultIcon(standingsMenuItem) ? R.drawable.ic_standings_black_36dp : R.drawable.ic_standings_white_36dp);

		MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
		searchMenuItem.setIcon(showDefaultIcon(searchMenuItem) ? R.drawable.ic_search_black_36dp : R.drawable.ic_search_white_36dp);

		refreshButton.setIcon(showDefaultIcon(refreshButton) ? R.drawable.ic_refresh_black_36dp : R.drawable.ic_refresh_white_36dp);

    	return true;
    }

	/**
	 * Uses reflection to run MenuBuilder's flagActionItems and only acts on a class with that
	 * simple name; any reflection failure is printed and the menu is left as it is.
	 */
	static void runFlagActionItems(Menu menu)
	{
		if(menu == null
				|| !menu.getClass().getSimpleName().equals("MenuBuilder")) {
			// This isn't a MenuBuilder, nothing to be done.
			return;
		}

		// Calls MenuBuilder.flagActionItems via reflection so that
		// isActionButton() reflects the current layout.
		try {
			Method m = menu.getClass().getDeclaredMethod(
					"flagActionItems");
			m.invoke(menu);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Black icons are used for items in the overflow under a theme other than 1; action-bar items
	 * or theme 1 get white, and a null item counts as default. The cast assumes an appcompat menu
	 * item.
	 */
	static boolean showDefaultIcon(MenuItem item){
		if(item==null) return true;
		if(((MenuItemImpl)item).isActionButton()||F1Reader.theme==1)
			return false;
		else
			return true;
	}

    @Override
	   public void onPause() {
		if(dbg)Log.v(TAG, "onPause");
  		// Stops any article loading, records when the activity was left for the 30-minute reload
  		// check and pauses the banner.
  		if(mArticleFragment != null)
  			mArticleFragment.cancel();
  		
  		exitTime = System.currentTimeMillis();
  		if(dbg)Log.v(TAG, "exitTime"+exitTime);
  		refreshDisplay=false;
  		if(mAdView!=null)mAdView.pause();
  		super.onPause();
	   }
	
	@Override
	protected void onResume() {
		super.onResume();
		if(dbg)Log.v(TAG, "onResume");
		// Collapses a search left expanded before pausing; outside search mode the double-back
		// count restarts.
		if(!searchResult) {
			if(searchItem!= null && MenuItemCompat.isActionViewExpanded(searchItem)) 
    			invalidateOptionsMenu();
			doubleBackToExitPressedOnce = false;
		}
		if(mAdView!=null)mAdView.resume();
		regid = prefs.getString("registration_id", "");
		// Play Services are checked when no registration id is stored (for example an empty
		// string) or when the application asks for a check; the request flag is then cleared.
		if(regid.isEmpty() || f1reader.checkPlayServices()){
			if (!checkPlayServices()) {
				f1reader.setNotifications(false);
				if(dbg) Log.i(TAG, "No valid Google Play Services APK found.");

			}
			if(f1reader.checkPlayServices()) f1reader.setCheckPlayServices(false);
		}
		
		// While the first-run notification flow is pending, it starts the permission explanation
		// and re-arms the Play Services check for the next resume.
		if(f1reader.isFirstTimeNotification()) {
			askNotificationPermissionDialog();
			f1reader.setCheckPlayServices(true);
		}

		if(f1reader.isFirstTimeVersion() && f1reader.showWhatsNew() ){
			showWhatsNewDialog(this);
			f1reader.setShowWhatsNew(false);
		}
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    if(dbg)Log.v(TAG, "onStop");
	}
	
	@Override
	public void onDestroy() {
	    // The activity is about to be destroyed.
		if(dbg)Log.v(TAG, "onDestroy");
		// In dual pane the fragment references are dropped and the pager adapter's list is
		// emptied, so pages are not kept by this instance.
		if(mIsDualPane){
			if(mCommentsFragment != null&&mCommentsFragment.isAdded())
{
				if(dbg)Log.v(TAG, "onDestroy mCommentsFragment.isAdded()");
				mCommentsFragment = null;
			}
				if(mArticleFragment != null && mArticleFragment.isAdded()){
					if(dbg)Log.v(TAG, "onDestroy mArticleFragment.isAdded()");
				mArticleFragment = null;
			}
		if(mPagerAdapter!=null){
			mPagerAdapter.fragments.clear();
			mPagerAdapter.notifyDataSetChanged();}		
		}
		// The next instance reads this as mIsDualPanePrev to detect a change of pane mode.
		f1reader.setDualPane(mIsDualPane);
		if(dbg)Log.d(TAG, "mIsDualPanePrev - "+mIsDualPanePrev);

		if (receiver!=null) unregisterReceiver(receiver);
		// The banner is detached from the layout created in createAdView before it is destroyed.
		if (mAdView != null) {
	        mAdView.removeAllViews();
	        LinearLayout parent = (LinearLayout) mAdView.getParent();
	        parent.removeView(mAdView);
	        mAdView.destroy();
	        mAdView = null;
	    }
		if (mRegisterTask != null) {
	        mRegisterTask.cancel(true);
	    }
		super.onDestroy();
		System.gc();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if(dbg)Log.d(TAG, "onNewIntent");
		// Handles searches and notification opens delivered to an existing instance.
		handleIntent(intent);
		super.onNewIntent(intent);
	}
	
	/**
	 * Selects and loads a category, then resets the shared selected article id only when the
	 * category changed; for example, from -1 to 0 resets it, and from 2 to 2 keeps it.
	 */
	void setNewsCategory(int catIndex){
		if(dbg)Log.d(TAG, "setNewsCategory() categoryIndex = "+catIndex);
			mCatIndex = catIndex;
			mHeadlinesFragment.setCategory(catIndex);
			loadPage(true);
			if(dbg)Log.d(TAG,mIsDualPane +"=="+ mIsDualPanePrev +"&&"+ mCatIndex +"!="+ mPrevCatIndex);
			if(mCatIndex!=mPrevCatIndex)
				f1reader.setSelectedId(0);
			mPrevCatIndex = mCatIndex;
			if(dbg)Log.d(TAG, "mCatIndex = "+mCatIndex+" setNewsCategory end");
	}
	
	@Override
	public void onHeadlineSelected(int index) {
		// The list must exist and the index must be below the item count; a negative index passes
		// this check and is clamped to 0 just below.
		if(!mHeadlinesFragment.categoryList.isEmpty()&& index<mHeadlinesFragment.categoryList.getCount()) {
			if(mArticleFragment!=null)
				mArticleFragment.clearArticle();
			if(index <0) index = 0;
			if(dbg)Log.v(TAG, "onHeadlineSelected");
			if(dbg)Log.d(TAG, "onHeadlineSelected() index = "+index);

	 		F1ReaderListItem item = mHeadlinesFragment.categoryList.getItem(index);

	 		// Repeated taps are ignored only in single pane, where each tap would start another
	 		// ArticleActivity; in dual pane a second tap just reloads the pane.
	 		long ts = System.currentTimeMillis();
	 		// ignore repeated taps within 500 ms in single pane mode
	        if((ts-openArticleTime<500)&&!mIsDualPane) {
	 			return;	
	 		}
	 		openArticleTime = ts;
	 		f1reader.setSelectedId(item.getId());

	 		mHeadlinesFragment.updateList();
	 		
	 		saveState = true;
	 		
	 		// Items without a URL are selected but not opened or counted as read; mArtIndex is
	 		// updated either way.
	 		if(!(item.getUrl()==null||item.getUrl().length()==0)) {
				f1reader.addReadArticles(1);
				openArticle(item);
			}
			mArtIndex = index;
		}
	}

	/**
	 * Refreshes favourite marks on the loaded items and reloads the list when favourites are
	 * showing and a refresh was requested, so removed favourites disappear.
	 */
	public void updateList(){
		if(mHeadlinesFragment!=null&&mHeadlinesFragment.mListAdapter!=null)	{
			mHeadlinesFragment.markFavs(mHeadlinesFragment.mListAdapter.categoryList.getList(),true);				
	 		if(refreshArticleList &&
	 				mCategories.get(mCatIndex).equals(getResources().getString(R.string.cat_favorites)))
	 			loadPage(true);
	 		mHeadlinesFragment.updateList(); 		
		}		
	}

	@Override 
	 public void onCategorySelected(int categoryIndex){
		onCategorySelected(categoryIndex, true);
	 }
	
	/**
	 * In dual pane the article pane is cleared before switching, which relies on the article
	 * fragment created in onCreate; setup false skips rebuilding the toolbar.
	 */
	public void onCategorySelected(int categoryIndex, boolean setup){		
		if(dbg)Log.d(TAG, "onCategorySelected / catIndex = "+categoryIndex);
		mDrawerLayout.closeDrawers();
		if(mIsDualPane)
			mArticleFragment.clearArticle();
		setNewsCategory(categoryIndex);
		if(setup) setUpActionBar(mIsDualPane, mCatIndex);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(dbg)Log.v(TAG,"onSaveInstanceState");
		// These keys match the ones read in onCreate and restoreSelection.
		outState.putInt("catIndex", mCatIndex);
		outState.putInt("oldCatIndex", mPrevCatIndex);
		outState.putInt("artIndex", mArtIndex);
		super.onSaveInstanceState(outState);
	}

	private void updateConnectedFlags() {
		updateConnectedFlags(this);
	}

	/**
	 * Wi-Fi or mobile is taken from the active network; any other connected type, such as
	 * ethernet, counts as mobile so the Any preference still allows loading, and no active network
	 * clears both flags.
	 */
	private void updateConnectedFlags(final Context context){

		if(dbg)Log.v(TAG,"updateConnectedFlags");
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			wifiConnected = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
			mobileConnected = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
			if(!wifiConnected&&!mobileConnected)mobileConnected=true;
		} else {
			wifiConnected = false;
			mobileConnected = false;
		}
		if(dbg)Log.v(TAG,"Wifi: "+wifiConnected+" | Mobile: "+mobileConnected);
	}
	
	/**
	 * Bound to this instance; on each connectivity change it refreshes the flags and re-enables
	 * the list, then handles three cases: Wi-Fi-only and on Wi-Fi, Any with a network, or neither.
	 */
	private class NetworkReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(dbg)Log.v(TAG,"onReceive");
			updateConnectedFlags(context);

			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if(mHeadlinesFragment.getListView()!=null)
				 mHeadlinesFragment.getListView().setEnabled(true);
				
				if(WIFI.equals(connectionPref) && networkInfo != null &&
						networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
					// Headlines are loaded only when none exist and no load is running, and an
					// open connection alert is dismissed once the needed network is up.
					if(mHeadlinesFragment.state!=HeadlinesFragment.State.RUNNING){
						if(dbg)Log.d(TAG,"onReceive(WIFI) - call loadPage() saveState = "+saveState+" mHeadlinesFragment.exist()"+mHeadlinesFragment.exist());
						if(!mHeadlinesFragment.exist())
							loadPage(true);
						if(wifiConnected){
							if(dialog!=null&&dialog.isShowing()) dialog.cancel();
							mHeadlinesFragment.setClickable(true);
						}
					}
				}else if(ANY.equals(connectionPref) && networkInfo != null){
					if(mHeadlinesFragment.state!=HeadlinesFragment.State.RUNNING){
						if(dbg)Log.d(TAG,"onReceive(MOBILE) - call loadPage() saveState = "+saveState+" mHeadlinesFragment.exist()"+mHeadlinesFragment.exist());
						if(!mHeadlinesFragment.exist())
							loadPage(true);
					}if(mobileConnected||wifiConnected) {
						if(dialog!=null&&dialog.isShowing()) dialog.cancel();
						mHeadlinesFragment.setClickable(true);
					}
				}else{
					// Without a usable network the list is made unclickable; Wi-Fi-only users get
					// a toast if the app is in the foreground, while Any users get a reachability
					// probe first so a brief gap does not raise a false alarm.
					saveState = true;
					updateConnectedFlags(context);
					mHeadlinesFragment.setClickable(false);
					if(WIFI.equals(connectionPref)){
						if(Utils.isInForeground(context.getApplicationContext()))								
							Toast.makeText(context.getApplicationContext(), R.string.lost_connection, Toast.LENGTH_SHORT).show();
					}else{
						new lostConnectingTask().execute();
					}
				}
		}
	}
	
	/**
	 * Probes a host on port 80 in the background; lostConn is true when the probe fails, and a
	 * success re-enables the list. Exceptions in the result are swallowed because the activity may
	 * have gone away.
	 */
	private class lostConnectingTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {				
			return !Utils.hostAvailable("www.newsreader.example", 80);
		}

		@Override
		protected void onPostExecute(Boolean lostConn) {
			try{
				if(lostConn){
					if(getApplicationContext()!=null)
						if(Utils.isInForeground(getApplicationContext()))	
							Toast.makeText(getApplicationContext(), R.string.lost_connection, Toast.LENGTH_SHORT).show();
				}else{
					if(mHeadlinesFragment!=null)
						mHeadlinesFragment.setClickable(true);
				}
			}catch (Exception E){}
		}
	}

	@Override
	public void onNewActionRequired(int action) {
		// Code 1 means the category list may have changed: drawer entries are rebuilt, and the
		// toolbar is rebuilt unless favourites are selected or search results are shown; if
		// favourites are selected and none remain (getFavSize 0), the first category is selected
		// instead. Code 2 only flags a refresh of search results.
		if(action==1) {
			mCategories = f1reader.getDisplayCategories();
			drawerOptions.clear();
			drawerOptions.addAll(mCategories);
			drawerOptions.addAll(Arrays.asList("Standings", "Calendar/Results", "Share This App", "Settings"));
			if (mCategories.size() > mCatIndex && !mCategories.get(mCatIndex).equals(getResources().getString(R.string.cat_favorites)) && !searchResult)
				setUpActionBar(mIsDualPane, mCatIndex);
			else if (searchResult) refreshArticleList = true;
			else {
				if (spin.getSelectedItem().toString().equals(getResources().getString(R.string.cat_favorites))) {
					if (f1reader.getFavSize() == 0)
						onCategorySelected(0);
				}
			}
		}else if (action==2){
			if(searchResult)refreshArticleList = true;
		}
	}
	
	/**
	 * Shows the connection alert only when the last headline load FAILED, no network is up and the
	 * preference is Any; in Wi-Fi-only mode loadPage already shows its own alert.
	 */
	public void showErrorIfNeeded(Context context){
		updateConnectedFlags(context);
		if(mHeadlinesFragment.getListView() != null)
			mHeadlinesFragment.getListView().setEnabled(true);
		if(mHeadlinesFragment.state==HeadlinesFragment.State.FAILED&& !(wifiConnected||mobileConnected)) {
			if(ANY.equals(connectionPref)){
				mHeadlinesFragment.setClickable(false);
				showErrorPage();
			}
		}
	}
	
	/**
	 * true replaces the refresh action with a progress layout and false puts the icon back, also
	 * checking the rating prompt; refreshButton is only set once onPrepareOptionsMenu has run, so
	 * earlier calls do nothing.
	 */
	public void doRefresh(Boolean show) {
		if(dbg)Log.v(TAG, "doRefresh"+(show?" - show":" - hide"));
		View progressView = null;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//show progress circle in action bar
		if(show){
			progressView = inflater.inflate(R.layout.progress, null);
		}
		else{
			if(dbg)Log.v(TAG, "isRated()"+f1reader.isRated()+" readArticles():"+f1reader.readArticles()+" articlesOpened"+articlesOpened);
			if(!f1reader.isRated() && f1reader.readArticles() > 40 && articlesOpened>1){
				showRatingDialog();
			}
		}
		if(refreshButton!=null)MenuItemCompat.setActionView(refreshButton, progressView);		
	}
		
	private void handleIntent(Intent intent) {    	
    if(dbg)Log.v(TAG, "handleIntent: "+intent.getExtras());
    // A search intent switches this instance to search results for the query's tag.
    if (Intent.ACTION_SEARCH.equals(intent.getAction())){    	
      	searchResult = true;
      	String query = intent.getStringExtra(SearchManager.QUERY);
      	f1reader.setSearchTag(query);
      	mHeadlinesFragment.setSearchTag(query);
      	// Kept for the search view's suggestions (SuggestionProvider).
      	new SearchRecentSuggestions(this, SuggestionProvider.AUTHORITY, SuggestionProvider.MODE).saveRecentQuery(query, null);
      } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
    	  	// A missing "action" extra reads as "silent", so only a notification carrying a
    	  	// non-silent action opens an article.
    	  	if(intent.getExtras()!=null && intent.hasExtra("action") && !F1Reader.getBundleString(intent.getExtras(),"action","silent").equals("silent")){
    	  	if(dbg)Log.i(TAG,""+(f1reader.getArticleFragment()!=null)+f1reader.getSelectedId()+intent.getExtras().getInt("f1rurl",0)+"");
	    	// Reopening the already selected id in single pane drops the application's kept
	    	// fragment so the article is loaded fresh.
	    	if(intent.getExtras().getInt("f1rurl",0)==f1reader.getSelectedId() && !mIsDualPane)
	    		f1reader.setArticleFragment(null);    		  			    	
	    	f1reader.setSelectedId(intent.getExtras().getInt("f1rurl",0));
	        if(dbg)Log.i(TAG, "openArticle in handleIntent");
	        if(mArticleFragment!=null) mArticleFragment.clearArticle();   
	        f1reader.setSelectedId(intent.getExtras().getInt("f1rurl",0));
	        if(mIsDualPane&&mHeadlinesFragment!=null) {
	        	if(mHeadlinesFragment.exist())
	        		mHeadlinesFragment.updateList();
	        	else{
	        			refreshDisplay=false;
	   	        		mHeadlinesFragment.loadHeadlines(false);
	        	}
	        }
	      	// The activity intent is replaced with an empty one so a recreation does not reopen
	      	// the same article; the item is then rebuilt from the original intent's extras, with
	      	// defaults for missing fields.
	      	saveState = true;
	      	//clean up
	    	setIntent(new Intent());
	    	F1ReaderListItem item = new F1ReaderListItem();
	    	item.setTitle(F1Reader.getBundleString(intent.getExtras(),"title",""));
	    	item.setUrl(F1Reader.getBundleString(intent.getExtras(),"url",""));
	    	item.setId(intent.getExtras().getInt("f1rurl",0));
	    	item.setDate(F1Reader.getBundleString(intent.getExtras(),"date","0"));
	    	item.setThumb(F1Reader.getBundleString(intent.getExtras(),"thumb","http://www.newsreader.example/images/default/defaultapp.png"));
	       	item.setFav(intent.getExtras().getBoolean("fav",false));	        
			openArticle(item);
	      }else if(getIntent().getData()!=null){
	    	// A search suggestion arrives as a content URI; the first row's suggest_text_1 column
	    	// becomes the search tag, and a null cursor finishes the activity.
	    	Cursor cursor = managedQuery(getIntent().getData(), null, null, null, null);
	        if (cursor == null) finish();
	        else{
	        	cursor.moveToFirst();
	        	int textColumn = cursor.getColumnIndexOrThrow("suggest_text_1");
	        	String text = cursor.getString(textColumn);
	        	mHeadlinesFragment.setSearchTag(text);
	        	f1reader.setSearchTag(text);
	        	searchResult = true;
	        }
	      }
      }else if("reminder_notification_clicked".equals(intent.getAction())){
			CalendarAlarmActivity.disposeMediaPlayer();
			CalendarAlarmActivity.dispose();
	    }
    }

	/**
	 * Stores the article arguments in the application for restoreSelection and counts the opening
	 * for the rating and interstitial rules. Dual pane loads the article and comments in the
	 * pager, while single pane opens ArticleActivity for a result, except that store links open
	 * the store app when one can handle them.
	 */
	private void openArticle(F1ReaderListItem item){

		String title = item.getTitle();
		String urlString = item.getUrl();
		int parentId = item.getId();
		Bundle newBundle = new Bundle();
		newBundle.putString("title",title);
		newBundle.putString("url",urlString);
		// The id travels as a string here, while notification intents carry "f1rurl" as an int.
		newBundle.putString("f1rurl",""+parentId);
		f1reader.setLastArticleArgs(newBundle);
		articlesOpened++;
		if(mIsDualPane) {
			final Handler handler = new Handler();
			final String sParentId = "" + parentId;
			// Recording the read id is posted to the handler, so it runs after this method
			// returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					f1reader.addReadArticleIDs(sParentId);
				}
			});
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Freader1: " + title);
			shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, title);
			if (f1reader!=null&&!sParentId.equals("0")) {

				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title+"\n"+urlString+"\n(via Freader1 http://www.newsreader.example/app) #F1 ");
			}
			else shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title+"\n"+urlString+"\n(via Freader1 http://www.newsreader.example/app) #F1 ");
			mArticleFragment.setShareIntent(shareIntent);
			if(mShareActionProvider != null){
				mShareActionProvider.setShareIntent(mArticleFragment.getShareIntent());

			}
			loadComments = f1reader.loadComments();
			// The pager and tabs are prepared before the download starts so the article has a page
			// to show in.
			intialiseViewPager(newBundle);
			initialiseTabLayout(newBundle);
			mArticleFragment.downloadArticle(urlString,this);

			if(dbg)Log.d(TAG, "DUAL PANE onHeadlineSelected");
		} else { // otherwise, open the article in its own activity
			Intent articleIntent = new Intent(this, ArticleActivity.class);

			Bundle bundle = new Bundle();
			bundle.putParcelable("item", item);

			articleIntent.putExtra("bundle", bundle);
			articleIntent.putExtra("activity", getLocalClassName());

			if(dbg)Log.d(TAG, "SINGLE PANE onHeadlineSelected");
			if(urlString.startsWith("market://")){
				Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
				if (isIntentSafe(market)) {
					startActivity(market);
				}
			}else if(!getResources().getBoolean(R.bool.has_two_panes))
				startActivityForResult(articleIntent,OPEN_ARTICLE_ACTIVITY);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case (OPEN_ARTICLE_ACTIVITY) :
            {
                f1reader.isDevDevice();
                // The gap is readArticles minus the count at the last interstitial. An
                // interstitial is due when the second article was just opened with a gap above 1,
                // when more than one was opened with a gap above 2, or after a single opening with
                // a gap above 6; for example, 20 read with the last mark at 12 gives 8 > 6, which
                // qualifies. The whole rule also needs showAds.
                if(((articlesOpened==2 && f1reader.readArticles()-f1reader.getInterstitialLastArticle()>1) || f1reader.readArticles()-f1reader.getInterstitialLastArticle()>2 && articlesOpened>1 || f1reader.readArticles()-f1reader.getInterstitialLastArticle()>6 && articlesOpened==1) && showAds) {
                    if (mInterstitialAd != null) {
                        // The mark is moved before showing, so a failed show still waits for the
                        // next gap.
                        f1reader.setInterstitialLastArticle(f1reader.readArticles());
                        // Music is muted while the ad is up; dismissal, or a failed show, unmutes
                        // it and preloads the next interstitial, and the reference is cleared once
                        // shown so the same ad is never shown twice.
                        _muteSound();
						mInterstitialAd.setFullScreenContentCallback(
								new FullScreenContentCallback() {
									@Override
									public void onAdDismissedFullScreenContent() {
										InterstitialAd.load(NewsReaderActivity.this, getString(R.string.admobInterstitial_id), NewsReaderActivity.this.adRequest, NewsReaderActivity.this.interstitialCallback);
										_unmuteSound();
										super.onAdDismissedFullScreenContent();
									}

									@Override
									public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
										InterstitialAd.load(NewsReaderActivity.this, getString(R.string.admobInterstitial_id), NewsReaderActivity.this.adRequest, NewsReaderActivity.this.interstitialCallback);
										_unmuteSound();
										Log.d("TAG", "The ad failed to show.");
									}

									@Override
									public void onAdShowedFullScreenContent() {
										// Called when fullscreen content is shown.
										// Make sure to set your reference to null so you don't
										// show it a second time.
										mInterstitialAd = null;
										Log.d("TAG", "The ad was shown.");
									}
								}
						);
                        mInterstitialAd.show(this);
                    } else {
                        if(dbg)Log.d(TAG, "The interstitial wasn't loaded yet.");
                    }
                }
            }
        }
    }

	private void _unmuteSound() {
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		am.setStreamMute(AudioManager.STREAM_MUSIC,false);
	}

	private void _muteSound() {
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		am.setStreamMute(AudioManager.STREAM_MUSIC,true);
	}

	/**
	 * Field initializers run before onCreate, so this callback already exists when onCreate starts
	 * the first load; a failed load leaves mInterstitialAd null and onActivityResult then skips
	 * the ad.
	 */
	final InterstitialAdLoadCallback interstitialCallback=new InterstitialAdLoadCallback(){
    	@Override
        public void onAdLoaded(final InterstitialAd interstitialAd) {
        	NewsReaderActivity.this.mInterstitialAd = interstitialAd;
            Log.i(TAG, "onAdLoaded");
    	}
    	@Override
		public void onAdFailedToLoad(LoadAdError adError) {
    		Log.i(TAG, adError.getMessage());
            mInterstitialAd = null;
    	}
    };

	/**
	 * Rebuilds the Article and Comments tabs for the pager each time an article is shown; old page
	 * listeners are cleared first so repeated calls do not stack duplicates. A long press on the
	 * article tab reloads the selected article, and a long press on the comments tab reloads the
	 * comments.
	 */
	private void initialiseTabLayout(Bundle args) {

		if(dbg)Log.d(TAG,"initialiseTabLayout onResume");
		if(mTabLayout != null)
			mTabLayout.removeAllTabs();
		// Tab Layout
		mTabLayout = findViewById(R.id.tabs);
		final TabLayout.Tab articleTab = mTabLayout.newTab();
		final TabLayout.Tab commentTab = mTabLayout.newTab();
		mTabLayout.addTab(articleTab, 0);
		mTabLayout.addTab(commentTab, 0);

		mViewPager.clearOnPageChangeListeners();
		mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
		mViewPager.addOnPageChangeListener(this);
		mTabLayout.setupWithViewPager(mViewPager);
		articleTab.setText("Article");
		commentTab.setText("Comments");

		// Relies on the TabLayout's first child being the strip that holds the tab views in order.
		LinearLayout tabStrip = ((LinearLayout)mTabLayout.getChildAt(0));
		tabStrip.getChildAt(0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
				if(articleTab.isSelected()) {
					if(dbg)Log.d(TAG, "long click article");
					if( mArticleFragment!=null){
						onHeadlineSelected(mHeadlinesFragment.getSelected());
						// canGoBack is reset after the reload so the article view starts with no
						// back history.
						mArticleFragment.canGoBack= false;
					}
				}
                return true;
            }
        });

		tabStrip.getChildAt(1).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(commentTab.isSelected()) {
					if(dbg)Log.d(TAG, "long click comments");
					if(mCommentsFragment!=null&&mCommentsFragment.isAdded())
						mCommentsFragment.showComments();
				}
					return true;
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The second press within the same streak exits and empties the headline image cache.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			if(mHeadlinesFragment!=null&&mHeadlinesFragment.mListAdapter!=null)
				mHeadlinesFragment.mListAdapter.imageLoader.clearCache();
			return;
		}

		doubleBackToExitPressedOnce = true;
		Toast.makeText(getApplicationContext(), R.string.exit_press_back_twice_message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Positional arguments override title, description, intent action and the two button labels in
	 * that order, and missing or null entries keep the defaults; for example, four arguments keep
	 * "Cancel" as the negative label. The neutral button depends on the connection preference, and
	 * the dialog is stored in dialog so NetworkReceiver can dismiss it.
	 */
	public void showSettingsAlert(String ... str){
		String title = "Alert";
		String description = "Do you want to go to setting ?" ;
		String action = getPackageName() + ".SettingsActivity";
		String button1= "Settings";
		String button2= "Cancel";
		int l = str.length;
		if(l>0){
			if(str[0]!=null)
				title= str[0];
			if(l>1&&str[1]!=null)
				description=str[1];
			if(l>2&&str[2]!=null)
				action=str[2];
			if(l>3&&str[3]!=null)
				button1=str[3];
			if(l>4&&str[4]!=null)
				button2=str[4];
		}
		
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getSupportActionBar().getThemedContext());
 
		alertDialog.setTitle(title);
 
		alertDialog.setMessage(description);
 
		final String settingsAction = action;
		alertDialog.setPositiveButton(button1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				Intent intent = new Intent(settingsAction);
				// Actions are started only when some activity resolves them, so a missing settings
				// screen does nothing instead of crashing.
				if (isIntentSafe(intent)) {
					startActivity(intent);
				}
			}
		});
		if(connectionPref.equals(WIFI))
			alertDialog.setNeutralButton("Allow Mobile", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					Intent intent1 = new Intent(getPackageName() + ".SettingsActivity");
					startActivity(intent1);
				}
			});
		else if(connectionPref.equals(ANY))
			alertDialog.setNeutralButton("Enable Mobile", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	        	Intent networkOperator = new Intent(Intent.ACTION_MAIN,null); 
	        	// Opens the system data usage screen by component name; if starting it throws, the
	        	// data roaming settings are tried instead.
	        	networkOperator.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity")); 
				if (isIntentSafe(networkOperator)) {
		            try{startActivity(networkOperator);}
		            catch(Exception e){
		            	Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
		    			if (isIntentSafe(intent)) {
		    				startActivity(intent);
		    			}
		    		}
		        }
			}
			});
		alertDialog.setNegativeButton(button2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
 
		dialog = alertDialog.show();
		

	}
	
	/**
	 * The Yes button marks the app rated only when the store intent resolves. Remind me later
	 * subtracts 20 from both the read count and the interstitial mark, so the interstitial gap
	 * stays the same: 45 and 40 become 25 and 20, with the gap still 5, and the rating threshold
	 * of 40 returns after 16 more reads.
	 */
	private void showRatingDialog() {
		if(ratingDialog==null){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id="+getPackageName()));
	
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getSupportActionBar().getThemedContext());
	
			alertDialog.setTitle("Rate Freader1 app");
	
			alertDialog.setMessage("Would you like to rate this app in Google Play Store ?");
	
			alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	
					if (isIntentSafe(intent)) {
						startActivity(intent);
						dialog.cancel();
						f1reader.setRated(true);
					}
				}
			});
	
			alertDialog.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.cancel();
					f1reader.addReadArticles(-20);
					f1reader.setInterstitialLastArticle(f1reader.getInterstitialLastArticle()-20);
				}
			});
	
			alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					f1reader.setRated(true);
				}
			});
			ratingDialog=alertDialog.create();
		}
		if (!ratingDialog.isShowing()) ratingDialog.show();
	}

	private void showRaceDialog(){
		// Cleared even if notifications are not allowed, so the first-run flow ends here in every
		// case.
		f1reader.setFirstTimeNotification(false);
		if(f1reader.allowsNotifications()) {
			if(raceDialog==null) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getSupportActionBar().getThemedContext());

				alertDialog.setTitle("Notifications are now enabled!");
				alertDialog.setCancelable(false);

				alertDialog.setMessage("Would you also like to receive a notification after a race ?");

				alertDialog.setPositiveButton("Yes (Recommended)", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						f1reader.setNotificationsRace(true);
					}
				});

				// Declining opens a confirmation instead of turning race notifications off
				// directly.
				alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						showRaceOptOutDialog();
					}
				});
				raceDialog = alertDialog.create();
			}
			if (!raceDialog.isShowing()) raceDialog.show();
		}
	}
	/**
	 * The button roles are swapped: the negative button, labelled Yes, disables race notifications
	 * and fetches the token, while the positive button, labelled No, keeps them on.
	 */
	private void showRaceOptOutDialog(){
		if(raceOptOutDialog==null){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getSupportActionBar().getThemedContext());
			alertDialog.setTitle("Are you sure ?");
			alertDialog.setCancelable(false);
			alertDialog.setMessage("Race notification might be useful for you. You should give this feature a try. It can be disabled in settings later. Do you still want to continue with disabling this feature now ?");
			alertDialog.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					f1reader.setNotificationsRace(false);
					genToken();
					dialog.cancel();
				}
			});
			alertDialog.setPositiveButton("No (Recommended)", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					f1reader.setNotificationsRace(true);
					dialog.cancel();
				}
			});
			raceOptOutDialog=alertDialog.create();


		}
		if (!raceOptOutDialog.isShowing()) raceOptOutDialog.show();

	}

	/**
	 * On API 33 and later without the permission, an explanation is shown first and its positive
	 * button launches the system request handled by requestPermissionLauncher; in every other case
	 * the flow goes straight to the race dialog.
	 */
	private void askNotificationPermissionDialog() {
		if(f1reader.allowsNotifications()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// This is only necessary for API level >= 33 (TIRAMISU)
				if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
						PackageManager.PERMISSION_GRANTED)) {
					// Display a dialog explaining the notification is needed
					if (notificationPermissionDialog == null) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(getSupportActionBar().getThemedContext());
						alertDialog.setTitle("Get notified!");
						alertDialog.setCancelable(false);
						alertDialog.setMessage(Html.fromHtml("This app uses notifications for sending <b>breaking news</b> and <b>reminders</b> of upcoming events.<br/><br/>These features will not work without allowing this app to show notifications."));
						alertDialog.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								f1reader.setCheckNotificationPermissons(false);
								f1reader.setNotifications(false);
								f1reader.setFirstTimeNotification(false);
								dialog.cancel();
							}
						});
						alertDialog.setPositiveButton("I'm in", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
								f1reader.setCheckNotificationPermissons(false);
								dialog.cancel();

							}
						});
						notificationPermissionDialog = alertDialog.create();
					}
					if (!notificationPermissionDialog.isShowing()) {
						notificationPermissionDialog.show();
					}
				}else {
					showRaceDialog();
				}
			}else {
				showRaceDialog();
			}
		}else {
			showRaceDialog();
		}
	}
		
		/**
		 * Shows the bundled whatsnew.html asset as a dialog and returns false without showing
		 * anything when it cannot be read or is empty.
		 */
		static boolean showWhatsNewDialog(Context context) {
			String html = "";
			try {
				InputStream is = context.getAssets().open("whatsnew.html");
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				html = new String(buffer);
			} catch (Exception e) {
			}
			if (html.isEmpty()) return false;
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setMessage(Html.fromHtml(html));
			alertDialog.setTitle("What's new");
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			AlertDialog whatsNewDialog = alertDialog.create();
			whatsNewDialog.show();
			// The message view only exists after show, so the text size is set afterwards.
			TextView textView = whatsNewDialog.findViewById(android.R.id.message);
			if (textView != null) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
			}
            return true;
		}

	/**
	 * True when at least one activity resolves the intent, which keeps startActivity from throwing
	 * ActivityNotFoundException.
	 */
	private boolean isIntentSafe(Intent intent) {
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return activities.size() > 0;
    }
	
	/**
	 * The first call creates the comments fragment with the article arguments. Later calls update
	 * its data and either reload the comments or clear them and mark them uninitialised, so
	 * onPageSelected loads them when the page is opened. The pager adapter is created once with
	 * the article and comments fragments and kept afterwards.
	 */
	private void intialiseViewPager(final Bundle args) {
		
		if(dbg)Log.d(TAG,"initializeViewPager onResume"+args.getString("title"));
		// Swipe View
		if(mCommentsFragment == null){
			if(dbg)Log.d(TAG,"mCommentsFragment == null");
			mCommentsFragment = new CommentsFragment();			
			mCommentsFragment.setArguments(args);
		}else { 
			if(mCommentsFragment.created){
				if(dbg)Log.d(TAG,"mCommentsFragment != null && mCommentsFragment.created");
				mCommentsFragment.setData(args);
				if(loadComments) {
					mCommentsFragment.showComments();
				}
				else{
					if(dbg)Log.d(TAG,"mCommentsFragment != null && !mCommentsFragment.created");
					mCommentsFragment.clearComments();
					commentsInit=false;
				}
			}else commentsInit=false;
		}

		if (mPagerAdapter == null) {
			if(dbg)Log.v(TAG,"mPagerAdapter == null");
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(mArticleFragment);
		fragments.add(mCommentsFragment);		
			mPagerAdapter =	new PagerAdapter(getSupportFragmentManager(), fragments);
			int margin = Utils.convertDip2Pixels(this, 5);
			// Subtracts twice the remainder of division by 2: 10 px stays 10, and 15 px becomes
			// 13.
			margin=margin-margin%2*2;
			mViewPager.setPageMargin(margin);
			mViewPager.setPageMarginDrawable(new ColorDrawable(Color.BLACK));
			mViewPager.setAdapter(mPagerAdapter);
			mPagerAdapter.notifyDataSetChanged();
		}else {
			if(dbg)Log.d(TAG,"mPagerAdapter != null");
		}
	}

	@Override
	public void onPageSelected(int position) {
		if(dbg)Log.d(TAG, "onPageSelected == "+position);
		if(!searchResult) 
			doubleBackToExitPressedOnce = false;
		View view = this.getCurrentFocus();
		if (view != null) {  
		    InputMethodManager imm = (InputMethodManager)getSystemService(
		        Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		if(position==1 && !commentsInit && !loadComments){
			if(mCommentsFragment != null){
				mCommentsFragment.showComments();
				commentsInit = true;
			}
		}
	}
	

	/**
	 * Walks the tree depth first, clearing background callbacks and then removing each group's
	 * children.
	 */
	static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	/**
	 * Shows a chooser only when something can handle plain-text sharing; exceptions are printed,
	 * not raised.
	 */
	private void shareThisApp(){			
		Intent thisAppIntent = new Intent(Intent.ACTION_SEND);
    	thisAppIntent.setType("text/plain");	    
	    thisAppIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Freader1 Android App");
	    thisAppIntent.putExtra(android.content.Intent.EXTRA_TITLE, "Freader1 Android App");
	    thisAppIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Check out Freader1 app for Android ! Your daily F1 news fix ! http://www.newsreader.example/app - #F1 #Android #F1news");
	    try {
			if (isIntentSafe(thisAppIntent)) {
				startActivity(Intent.createChooser(thisAppIntent, "Share via"));
			}
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	

	
	/**
	 * Clears the check request first. On failure, a recoverable error shows the system dialog,
	 * where cancelling asks for another check on the next resume, and an unrecoverable one shows a
	 * toast; either way services are marked disabled. On success, notifications are switched back
	 * on if services were previously marked disabled.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		f1reader.setCheckPlayServices(false);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	            		PLAY_SERVICES_RESOLUTION_REQUEST,new DialogInterface.OnCancelListener	(){

						@Override
						public void onCancel(DialogInterface dialog) {
							f1reader.setCheckPlayServices(true);
						}
	            	
	            });
	            if(errorDialog!=null)errorDialog.show();
	        } else {
		        Toast.makeText(this, "This device does not support notification in this app.",Toast.LENGTH_LONG).show();
	        }
		    f1reader.setPlayServicesEnabled(false);
	        return false;
	    }
	    if(!f1reader.arePlayServicesEnabled()) {
			f1reader.setNotifications(true);
		}
	    f1reader.setPlayServicesEnabled(true);
	    return true;
	}

	/**
	 * Forwards drawer events to the toggle so the hamburger icon animates, and restarts the
	 * double-back count on any drawer state change.
	 */
	private class CustomDrawerListener implements DrawerLayout.DrawerListener {		

		@Override
		public void onDrawerOpened(View drawerView) {
			mDrawerToggle.onDrawerOpened(drawerView);
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			mDrawerToggle.onDrawerClosed(drawerView);
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			doubleBackToExitPressedOnce = false;
			mDrawerToggle.onDrawerStateChanged(newState);
		}
	}

	/**
	 * Views are reused only when their tag matches the layout they were inflated from, DROPDOWN or
	 * NON_DROPDOWN, so a closed-spinner view is never shown in the dropdown. setList keeps the
	 * given list itself, and getTitle returns an empty string for positions out of range.
	 */
	private class StringSpinnerAdapter extends BaseAdapter {
	    private List<String> mItems = new ArrayList<String>();

	    public void clear() {
	        mItems.clear();
	    }

	    public void addItem(String item) {
	        mItems.add(item);
	    }

	    public void addItems(List<String> items) {
	        mItems.addAll(items);
	    }

	    public void setList(List<String> items) {
	        this.mItems = items;
	    }

	    @Override
	    public int getCount() {
	        return mItems.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return mItems.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	        if(convertView == null || (!convertView.getTag().toString().equals("DROPDOWN"))) {
	            convertView = getLayoutInflater().inflate(R.layout.toolbar_spinner_item_dropdown, parent, false);
	            convertView.setTag("DROPDOWN");
	        }

	        TextView textView = convertView.findViewById(android.R.id.text1);
	        textView.setText(getTitle(position));

	        return convertView;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        if(convertView == null || (!convertView.getTag().toString().equals("NON_DROPDOWN"))) {
	            convertView = getLayoutInflater().inflate(R.layout.toolbar_spinner_item, parent, false);
	            convertView.setTag("NON_DROPDOWN");
	        }
	        TextView textView = convertView.findViewById(android.R.id.text1);
	        textView.setText(getTitle(position));
	        return convertView;
	    }

	    private String getTitle(int position) {
	        return position >= 0 && position < mItems.size() ? mItems.get(position) : "";
	    }
	}

	// Makes icons visible in the overflow menu via reflection on MenuBuilder.
	@Override
	protected boolean onPrepareOptionsPanel(View view, Menu menu) {
		// Only a class named MenuBuilder is touched; setAccessible is needed because the method is
		// not public, and a failure is logged while the panel still opens normally.
		if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
			try {
				Method m = menu.getClass().getDeclaredMethod(
						"setOptionalIconsVisible", Boolean.TYPE);
				m.setAccessible(true);
				m.invoke(menu, true);
			}
			catch (Exception e) {
				Log.e(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
			}
		}

		return super.onPrepareOptionsPanel(view, menu);
	}

	/**
	 * Required by OnPageChangeListener; only onPageSelected reacts to page changes.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

}
