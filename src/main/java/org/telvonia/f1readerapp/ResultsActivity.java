/*
 * Shows one event's results. It reads an "id/sid/year" string from the launching intent and
 * downloads the results on a background DownloadTask while a progress dialog reports the
 * percentage. Back on the main thread, parseResults handles three response formats: a JSON array
 * of sessions, a page with a live-timing script payload, or an HTML page whose first table is
 * scanned. Each format is turned into table rows or a WebView. The activity fields carry the
 * shared state: the running task, the dialog, the load State, year, and the cell background and
 * text size used by the static cell builders. An empty parse result, or a failed download, shows a
 * toast and closes the screen; ad banners load independently once the activity is created.
 */
package org.telvonia.f1readerapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Views are built on the main thread from the text that DownloadTask fetches, so every parse
 * method must run from onPostExecute or other main-thread code.
 */
public class ResultsActivity extends AppCompatActivity {

	private AdView adView;


	/**
	 * EMPTY until a download ends; onPostExecute sets LOADED after parsing, and failed
	 * connections, failed reads or a cancelled or null result set FAILED.
	 */
	enum State {EMPTY, LOADED, FAILED}

	/**
	 * Static because the static insert helpers read it; onCreate picks the light or dark drawable
	 * from the theme before any table is built.
	 */
	static int cell_shape;

	F1Reader f1reader;
	private SharedPreferences sharedPrefs;

	/**
	 * Set by downloadUrl on the worker thread for each request; it is the connection of the latest
	 * download.
	 */
	HttpURLConnection conn = null;
	NewsArticle article = null;
	/**
	 * The running download; getResults cancels the previous one before replacing it, and the read
	 * loop in DownloadWebsite polls this field's cancel state.
	 */
	AsyncTask<String, Integer, String> currentTask = null;
	boolean keep = false;
	/**
	 * Captured when the instance is constructed; onDestroy measures the activity's lifetime from
	 * it.
	 */
	private long createTime = System.currentTimeMillis();
	State state = State.EMPTY;
	public boolean smartview = false;
	ProgressDialog progressDialog = null;
	private boolean dbg = false;
	/**
	 * Incremented by downloadUrl once per exception while connecting.
	 */
	public int retry = 0;
	String urlString;
	/**
	 * Built once per activity instance and reused by every delayed ad load.
	 */
	private AdRequest adRequest = F1Reader.buildAdRequest();
	WebView mWebView;
	private boolean showAds = true;
	private String event;
	private String location;
	/**
	 * Replaced in onCreate by the third part of the intent string, and again by parseResultWWW
	 * when the page carries an og:url with a year.
	 */
	public String year = "2018";
	/**
	 * Static and shared by the cell helpers; onCreate overwrites it from the tableTextSize integer
	 * resource each time an instance is created.
	 */
	private static int textSize = 16;
	String smartviewData;
	String originalData;

	/**
	 * Builds the WebView that only "html" JSON sessions use, then validates the intent, starts the
	 * download, and sets up the toolbar and the ad banner.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme has to be applied before the layout is inflated by setContentView, or the
		// views are created with the default theme.
		F1Reader.setTheme(this);

		mWebView = new WebView(this);
		mWebView.loadUrl("about:blank");
		ViewGroup.LayoutParams params =
			new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(params);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.results);
		f1reader = (F1Reader) this.getApplicationContext();

		// Chosen once per creation; every table and cell built later uses whichever drawable is
		// stored here.
		cell_shape = (F1Reader.theme == 0) ?
			R.drawable.cell_shape : R.drawable.cell_shape_dark;

		dbg = f1reader.isDbg();
		showAds = f1reader.showAds();
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);


		Intent intent = getIntent();
		urlString = intent.getStringExtra("url");
		location = intent.getStringExtra("location");
		event = intent.getStringExtra("event");
		// Read from a resource so the cell text size can differ by screen configuration.
		textSize = getResources().getInteger(R.integer.tableTextSize);
		String[] urlParts = {};
		// A missing "url" extra closes the activity and returns at once, so no download or toolbar
		// setup happens.
		if (urlString != null) {
			try {
				urlParts = urlString.split("/");
			} catch (Exception e) {
				finish();
				return;
			}
		} else {
			finish();
			return;
		}
		// Requires at least three numeric parts separated by slashes; for example "812/3/2018"
		// gives id 812, sid 3 and y 2018, and fewer or non-numeric parts throw here.
		int id = Integer.valueOf(urlParts[0]);
		int sid = Integer.valueOf(urlParts[1]);
		int y = Integer.valueOf(urlParts[2]);
		year = String.valueOf(y);
		// Sent as the tz query parameter together with the current theme id.
		double timeZone = Utils.getTZOffset();

		// Only shows the dialog and starts the task; parsing and table building happen later in
		// onPostExecute on the main thread.
		this.getResults("https://results.example/freerss/results?id=" + id + "&sid=" + sid + "&y=" + y +
			"&tid=" + F1Reader.theme + "&tz=" + timeZone, ResultsActivity.this);

		// Find the toolbar view inside the activity layout
		Toolbar toolbar = (Toolbar) findViewById(R.id.f1ractionbar);
		// Sets the Toolbar to act as the ActionBar for this Activity window.
		// Make sure the toolbar exists in the activity and is not null
		if (toolbar != null) setSupportActionBar(toolbar);
		// The bar title combines the intent's location and event, for example "Monza - Race".
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(location + " - " + event);

		// The ad view is created before it is loaded, since displayAds only loads into an existing
		// adView.
		if (showAds) {
			createAdView();
			displayAds();
		}
	}


	/**
	 * The null check means at most one banner is ever added to resultsLayout per activity.
	 */
	private void createAdView() {
		if (adView == null) {

			LinearLayout rs = (LinearLayout) findViewById(R.id.resultsLayout);

			adView = new AdView(this);
			// F1Reader.isTablet gets a standard banner, a layout that reports isTablet gets a full
			// banner, and every other device gets an adaptive banner as wide as the screen.
			if (F1Reader.isTablet())
				adView.setAdSize(AdSize.BANNER);
			else {
				if (getResources().getBoolean(R.bool.isTablet))
					adView.setAdSize(AdSize.FULL_BANNER);
				else {
					AdSize adSize = getAdSize();
					adView.setAdSize(adSize);
				}
			}
			adView.setAdUnitId(getString(R.string.admob2_id));
			rs.addView(adView);

			if (adView != null) {
				// The banner stays invisible and takes space until onAdLoaded makes it visible
				// with a 15 dp top margin, and only if ads are still enabled.
				adView.setVisibility(View.INVISIBLE);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						if (showAds) {
							adView.setVisibility(View.VISIBLE);
							Utils.setMargins(adView, 0, Utils.convertDip2Pixels(ResultsActivity.this, 15), 0, 0);
						}
						super.onAdLoaded();
					}
				});
			}
		}
	}

	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Converts pixels to dp for the adaptive size; for example 1080 pixels at density 3.0
		// gives an ad width of 360 dp.
		int adWidth = (int) (widthPixels / density);

		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}


	private void displayAds() {
		// Reads as (phone and showOnePaneAd) or tablet: tablets always load, phones only when the
		// one-pane ad setting allows it.
		if (!F1Reader.isTablet() && f1reader.showOnePaneAd() || F1Reader.isTablet()) {
			try {
				// The Handler is bound to the main looper, so the load runs 100 ms later on the UI
				// thread and is skipped if a banner is already showing.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (adView != null && !adView.isShown()) {
							adView.loadAd(adRequest);
						}
					}
				}, 100);
			} catch (Exception e) {
				// Failures are reported through ACRA without crashing, with a custom flag marking
				// that no ad was loaded.
				ACRA.getErrorReporter().putCustomData("adloaded", "false");
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
	}


	public void displayResults(String data) {
		if (dbg) Log.d("Dev", "displayArticle");
		// The empty string returned by parsers signals no usable results; finish() does not end
		// this method, so the dialog below is still dismissed.
		if (data.length() == 0)
			exitWithMessage();
		smartview = f1reader.isSmartView();

		if (progressDialog != null) progressDialog.dismiss();
	}

	/**
	 * Each call shows a new dialog and replaces any running download, so only the newest request's
	 * result reaches onPostExecute.
	 */
	public void getResults(String urlString, Context context) {

		showProgressDialog(context);

		if (dbg) Log.d("Dev", "getStandings - url:" + urlString);
		// cancel(true) may interrupt the old worker thread, and AsyncTask then calls onCancelled
		// instead of onPostExecute for that task.
		if (currentTask != null)
			currentTask.cancel(true);

		// Assigned before it starts: the download loop checks currentTask from its first read on.
		currentTask = new DownloadTask();
		currentTask.execute(urlString);
	}

	/*
	 * Show progress dialog while loading the results in background.
	 */
	public void showProgressDialog(Context context) {
		// A new dialog is created on every call; the old reference is dropped without being
		// dismissed here.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (dbg)
					Log.d("Dev", "Progress Dialog cancelled");
				// getResults assigns currentTask in the same main-thread call right after this
				// dialog is shown, so it is set before any cancel event can arrive.
				currentTask.cancel(true);
				finish();
			}

		});

		progressDialog.setMessage("Loading...");
		// The context must be an Activity; the dialog is shown only while it is not finishing,
		// because showing a window for a closing activity fails.
		if (!((Activity) context).isFinishing()) {
			progressDialog.show();
			// Shows the progress value followed by a percent sign, for example 42 becomes "42%".
			progressDialog.setProgressNumberFormat("%1d%%");
		}
	}

	/* Dismiss Progress dialog */
	public void dismissDialog() {
		dismissDialog(true);
	}

	public void dismissDialog(boolean retry) {
		// Dismisses only a dialog that is on screen; any exception from dismiss, such as a window
		// that is already detached, is ignored.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception ignored) {

			}
		}
	}


	/**
	 * The dialog is closed before the activity goes, and the interstitial is shown only when the
	 * screen stayed open longer than 3000 ms since createTime.
	 */
	@Override
	public void onDestroy() {
		dismissDialog(false);

		super.onDestroy();

		//Show interstitial only after 3s have passed
		if (Utils.running(createTime) > 3000) {
			f1reader.showInterstitialAd(this);
		}
	}


	/*
	 * Parses the response as JSON, as the live timing feed or as a results web page.
	 */
	public String parseResults(String response) {
		// The format checks run in a fixed order: valid JSON first, then the live-timing marker,
		// and any other text is treated as a results page.
		String ready = "";
		if (response == null || response.length() == 0)
			return ready;

		if (Utils.isJSONValid(response)) {
			return parseResultJson(response);

		}
		// tbody tags are stripped from the raw text before Jsoup parses it; the document is built
		// even when the live path is taken.
		response = response.replace("<tbody>", "").replace("</tbody>", "");
		Document doc = Jsoup.parse(response, "http://www.formula1.com");
		if (response.contains("SP._input_('f',{\"free\":{\"DR\":[")) {
			return parseResultLive(response);
		} else {
			return parseResultWWW(doc);
		}
	}

	static void insertHeader(String text, ViewGroup parent) {
		// Section title for each JSON session: bold, size 20, with a 5 dp left pad.
		TextView header = new TextView(parent.getContext());
		header.setText(text);
		header.setTextSize(20);
		header.setTypeface(null, Typeface.BOLD);
		header.setPadding(Utils.convertDip2Pixels(parent.getContext(), 5), 0, 0, 0);
		parent.addView(header);
	}

	static void insertTableHeader(String text, ViewGroup parent) {
		// Header cells use a fixed 16 sp bold font, while body cells follow the resource-driven
		// textSize.
		TextView cell = new TextView(parent.getContext());
		cell.setText(text);

		cell.setBackgroundResource(cell_shape);
		cell.setPadding(10, 0, 10, 0);
		cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		cell.setTypeface(null, Typeface.BOLD);

		parent.addView(cell);

	}

	static void insertTableCell(String text, ViewGroup parent) {
		// setTextSize with one argument is in sp, so body cells scale with the user's font
		// setting.
		TextView cell = new TextView(parent.getContext());
		cell.setText(text);

		cell.setBackgroundResource(cell_shape);
		cell.setPadding(10, 0, 10, 5);
		cell.setTextSize(textSize);

		parent.addView(cell);
	}


	/**
	 * Expects an array of session objects, each with "type", an optional "name", an integer
	 * "updated" and a "data" object that maps column names to equal-length arrays. Each session
	 * adds a header and a bordered table to the scroll view. An "html" session replaces everything
	 * through parseResultHTML and returns at once, so later sessions are not drawn. Every path
	 * returns "data", even an empty array or one that throws JSONException partway, which leaves
	 * the tables built so far.
	 */
	public String parseResultJson(String response) {
		LinearLayout resultsRootScrollable = findViewById(R.id.resultsRootScrollable);

		JSONArray sessions;
		try {
			sessions = new JSONArray(response);
			int size = sessions.length();

			for (int s = 0; s < size; s++) {
				JSONObject sessionObject = sessions.getJSONObject(s);
				String sessionType = sessionObject.getString("type");
				String sessionName;
				//If type is "html" the data is already in HTML format
				if (sessionType.equalsIgnoreCase("html")) {
					parseResultHTML(sessionObject);
					return "data";
				}
				if (sessionObject.has("name"))
					sessionName = sessionObject.getString("name");
				else
					sessionName = "";

				// A missing "updated" or "data" key throws JSONException, which ends the whole
				// loop and skips the remaining sessions.
				int updated = sessionObject.getInt("updated");
				JSONObject data = sessionObject.getJSONObject("data");

				// sessionName is never null here, so the two steps always run: for example name ""
				// with type "Q" becomes "Qualifying Results", and name "Sprint" with type "R"
				// becomes "Sprint Race Results".
				if (sessionName != null) sessionName += " " + typeToString(sessionType);
				if (sessionName != null) sessionName = sessionName.trim();
				insertHeader(sessionName, resultsRootScrollable);

				TableLayout tl = new TableLayout(this);
				TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
				int px = Utils.convertDip2Pixels(resultsRootScrollable.getContext(), 5);
				// With px equal to 5 dp, the margins are 10 dp left, 5 dp top, 15 dp right and 20
				// dp bottom.
				tlp.setMargins(2 * px, px, 3 * px, 4 * px);
				tl.setLayoutParams(tlp);

				tl.setVisibility(View.VISIBLE);
				tl.setBackgroundResource(cell_shape);
				int px_1 = Utils.convertDip2Pixels(
					resultsRootScrollable.getContext(),
					1);
				tl.setPadding(px_1, px_1, px_1, px_1);

				// The row count comes from the first key's array; if that value is not an array,
				// JSONException ends parsing, and a later column shorter than this count throws
				// JSONException from getString(r).
				int maxRows = data.getJSONArray(data.names().getString(0)).length();

				JSONArray colNames = data.names();
				//Write headers
				TableRow tr = new TableRow(this);
				for (int i = 0; i < colNames.length(); i++) {
					try {
						String columnName = colNames.getString(i);
						// The cast throws ClassCastException for a non-array value; the header
						// loop and the cell loop both catch it, so a column is left out of the
						// header and the body alike and the cells stay aligned.
						JSONArray column = (JSONArray) data.get(columnName);
						insertTableHeader(translateHeader(columnName), tr);
					} catch (ClassCastException ex) {
						//Skip columns that are not arrays
					}
				}
				tl.addView(tr, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.WRAP_CONTENT));

				for (int r = 0; r < maxRows; r++) {
					tr = new TableRow(this);
					// Uses the same names() order as the header loop, so each cell falls under its
					// header.
					for (int c = 0; c < data.length(); c++) {
						try {
							String columnName = data.names().getString(c);
							JSONArray column = (JSONArray) data.get(columnName);
							String value = column.getString(r);
							insertTableCell(value, tr);

						} catch (ClassCastException ex) {
							//Skip columns that are not arrays
						}
					}
					tl.addView(tr, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams.WRAP_CONTENT));

				}

				resultsRootScrollable.addView(tl);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}


		return "data";
	}

	private void parseResultHTML(JSONObject sessionObject) {
		// Removing every child of resultsRoot also removes the headline and the layout's tables,
		// so the WebView becomes the only content.
		LinearLayout resultsRoot = findViewById(R.id.resultsRoot);
		String response = "";
		if (resultsRoot.getChildCount() > 0)
			resultsRoot.removeAllViews();
		try {
			response = sessionObject.getString("data");
			try {
				// The UTF-8 bytes are decoded back with the platform default charset; if the
				// encoding is reported unsupported, an empty page is loaded instead.
				byte utf8Bytes[] = response.getBytes("UTF-8");

				response = new String(utf8Bytes);

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				response = "";
			}
			resultsRoot.addView(mWebView);
			// The asset base URL makes relative links in the HTML resolve to the app's bundled
			// assets.
			mWebView.loadDataWithBaseURL("file:///android_asset/",
				response, "text/html; charset=utf-8", "UTF-8", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matching ignores case; unknown codes come back unchanged, for example "FP" stays "FP".
	 */
	private String typeToString(String sessionType) {
		if (sessionType.equalsIgnoreCase("P1")) sessionType = "Practice 1 Results";
		else if (sessionType.equalsIgnoreCase("P2")) sessionType = "Practice 2 Results";
		else if (sessionType.equalsIgnoreCase("P3")) sessionType = "Practice 3 Results";
		else if (sessionType.equalsIgnoreCase("Q")) sessionType = "Qualifying Results";
		else if (sessionType.equalsIgnoreCase("R")) sessionType = "Race Results";
		else if (sessionType.equalsIgnoreCase("GRID")) sessionType = "Grid";
		return sessionType;
	}

	/**
	 * Known names are shortened and then the first letter is capitalised, for example "points"
	 * becomes "Pts." and "team" becomes "Team"; the name must be non-empty, or substring(0, 1)
	 * throws.
	 */
	public String translateHeader(String columnName) {
		if (columnName.equalsIgnoreCase("position"))
			columnName = "pos.";
		else if (columnName.equalsIgnoreCase("driversNumber"))
			columnName = "no.";
		else if (columnName.equalsIgnoreCase("pitstops"))
			columnName = "pit";
		else if (columnName.equalsIgnoreCase("points"))
			columnName = "pts.";
		else if (columnName.equalsIgnoreCase("position"))
			columnName = "pos";

		columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1);
		return columnName;
	}

	/**
	 * Reads the driver records that follow the live-timing marker up to the first "]". Records are
	 * split on "},{", and each record's first quoted value is split on commas: field 0 is the
	 * driver code, field 3 the 1-based position, field 4 the gap or time, and field 5 (race) or
	 * field 1 (other sessions) the value shown. Positions must run from 1 to the record count,
	 * since they index the results array directly. A non-numeric position returns "".
	 */
	public String parseResultLive(String response) {
		String eventName = event;

		// Any occurrence of "Race" in the whole response makes this a race; otherwise an intent
		// event of "Race" is relabelled "Session".
		if (response.contains("Race"))
			eventName = "Race";
		else if (eventName.equals("Race"))
			eventName = "Session";

		boolean race = eventName.equals("Race");
		int n = response.indexOf("SP._input_('f',{\"free\":{\"DR\":[");
		if (n != -1) {
			n += "SP._input_('f',{\"free\":{\"DR\":[".length();
			String[] arr;
			String substring = response.substring(n, response.indexOf("]", n));
			arr = substring.split("\\},\\{");
			String[][] results = new String[arr.length][3];
			for (int i = 0; i < arr.length; i++) {
				int begin = arr[i].indexOf(":\"") + 2;
				arr[i] = arr[i].substring(begin, arr[i].indexOf("\"", begin));
				String[] tempArr = arr[i].split(",");
				int position;
				try {
					position = Integer.parseInt(tempArr[3]) - 1;
				} catch (Exception e) {
					return "";
				}
				// Rows are stored by position, not by arrival order, so the table below comes out
				// sorted.
				results[position][0] = tempArr[0];
				results[position][1] = tempArr[4];
				if (race)
					results[position][2] = tempArr[5];
				else
					results[position][2] = tempArr[1];
			}
			TextView raceHeadline = findViewById(R.id.raceHeadline);
			if (eventName.equals("Grid")) {
				raceHeadline.setText(location + " " + year + " Starting Grid");
			} else {
				raceHeadline.setText(location + " " + year + " " + eventName + " Results");
			}
			raceHeadline.setVisibility(View.VISIBLE);

			TableLayout tl;
			if (race)
				tl = findViewById(R.id.TableRace);
			else
				tl = findViewById(R.id.TablePractice);
			tl.setVisibility(View.VISIBLE);
			tl.setBackgroundResource(cell_shape);

			TableRow tr;
			TextView temp;
			// Indexed by finishing position minus one: first place gets 25, tenth gets 1, and all
			// later places get 0.
			double points[] = {25, 18, 15, 12, 10, 8, 6, 4, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

			for (int i = 0; i < results.length; i++) {
				String driver = getDriver(results[i][0]);
				String resultString;

				if (race) {
					// The leader always shows "Winner"; other race rows with status "0" show a
					// gap, and any other status shows "DNF".
					if (i == 0) resultString = "Winner";
					else if (results[i][2].equals("0")) {
						if (!results[i][1].contains("-")) {
							// A gap without "-" is in ten-thousandths of a second, so "12345"
							// becomes "1.2345s"; a negative value is a lap deficit, so "-1" shows
							// "1 LAP" and "-2" shows "2 LAPS".
							double c = Integer.parseInt(results[i][1]) / 10000.0;
							resultString = c + "s";
						} else {
							resultString = "" + Integer.parseInt(results[i][1]) * -1;
							resultString += (resultString.equals("1")) ? " LAP" : " LAPS";
						}
					} else
						resultString = "DNF";

				} else {
					try {
						// Seconds become minutes and seconds rounded to milliseconds, for example
						// 83.456 gives "1:23.456"; the seconds are not zero-padded, so 65.5 gives
						// "1:5.5", and an unparsable value shows "No Time".
						resultString = ((int) Double.parseDouble(results[i][2])) / 60 + ":" + Math.round(((Double.parseDouble(results[i][2])) % 60) * 1000) / 1000.0;
					} catch (Exception e) {
						e.printStackTrace();
						resultString = "No Time";
					}
				}

				tr = new TableRow(this);
				temp = new TextView(this);
				temp.setText("" + (i + 1));
				temp.setTextSize(textSize);
				temp.setPadding(10, 0, 0, 5);
				temp.setBackgroundResource(cell_shape);
				tr.addView(temp);
				temp = new TextView(this);
				temp.setTextSize(textSize);
				temp.setPadding(10, 0, 0, 5);
				temp.setBackgroundResource(cell_shape);
				// A name that contains "R??ikk??nen" is shown with the accented letters restored.
				driver = driver.replace("R??ikk??nen", "R\u00e4ikk\u00f6nen");
				temp.setText(driver);
				tr.addView(temp);
				if (race) {
					temp = new TextView(this);
					// Whole point values show without a decimal, for example 25.0 shows "25",
					// while fractional values such as 0.5 keep theirs.
					if (points[i] % 1 == 0)
						temp.setText("" + (int) points[i]);
					else
						temp.setText("" + points[i]);
					temp.setPadding(10, 0, 0, 5);
					temp.setTextSize(textSize);
					temp.setBackgroundResource(cell_shape);
					tr.addView(temp);
				}
				temp = new TextView(this);
				temp.setTextSize(textSize);
				temp.setPadding(5, 0, 5, 5);
				temp.setBackgroundResource(cell_shape);
				temp.setText(resultString);
				tr.addView(temp);

				tl.addView(tr, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
			}
		} else
			return "";
		return "data";
	}


	/**
	 * null gives ""; a known three-letter code gives a surname, and any other code is returned
	 * unchanged, so unknown drivers still show their code.
	 */
	static String getDriver(String oldDriver) {
		String driver = "";
		if (oldDriver == null)
			return driver;
		if (oldDriver.equals("VET"))
			driver = "Vettel";
		else if (oldDriver.equals("HAM"))
			driver = "Hamilton";
		else if (oldDriver.equals("ROS"))
			driver = "Rosberg";
		else if (oldDriver.equals("RAI"))
			driver = "R\u00e4ikk\u00f6nen";
		else if (oldDriver.equals("BOT"))
			driver = "Bottas";
		else if (oldDriver.equals("MAS"))
			driver = "Massa";
		else if (oldDriver.equals("VES"))
			driver = "Verstappen";
		else if (oldDriver.equals("SAI"))
			driver = "Sainz";
		else if (oldDriver.equals("KVY"))
			driver = "Kvyat";
		else if (oldDriver.equals("RIC"))
			driver = "Ricciardo";
		else if (oldDriver.equals("GRO"))
			driver = "Grosjean";
		else if (oldDriver.equals("NAS"))
			driver = "Nasr";
		else if (oldDriver.equals("PER"))
			driver = "Perez";
		else if (oldDriver.equals("HUL"))
			driver = "Hulkenberg";
		else if (oldDriver.equals("MER"))
			driver = "Merhi";
		else if (oldDriver.equals("MAL"))
			driver = "Maldonado";
		else if (oldDriver.equals("BUT"))
			driver = "Button";
		else if (oldDriver.equals("ALO"))
			driver = "Alonso";
		else if (oldDriver.equals("ERI"))
			driver = "Ericsson";
		else if (oldDriver.equals("STE"))
			driver = "Stevens";
		else
			driver = oldDriver;
		return driver;
	}

	/**
	 * Parses the first table of a results web page into the results table.
	 */
	public String parseResultWWW(Document doc) {
		// Works on the first table of the page. The first data row decides which columns hold the
		// driver and the result; each data row then becomes one row of the race or practice table,
		// numbered by its order on the page. Returns "" when there is no table, no driver column
		// can be found, or the first row has no result, which makes displayResults close the
		// screen.
		String raceHeadlineStr;
		String resultString = "";
		boolean race = false;
		Elements raceNameElements = doc.getElementsByAttributeValueContaining("class", "headline");
		Elements raceUrlElem = doc.getElementsByAttributeValueContaining("property", "og:url");
		if (!raceUrlElem.isEmpty() && !raceUrlElem.attr("content").isEmpty()) {
			year = raceUrlElem.attr("content");
			// The greedy pattern keeps the last "20dd" in the URL, so ".../2016/races/.../2017"
			// gives "2017"; a URL with no such year is left whole.
			year = year.replaceAll("(?i).*(20\\d{2}).*", "$1");
		}
		if (!raceNameElements.isEmpty() && raceNameElements.first().text() != null) {
			String headlineText = raceNameElements.first().text().toLowerCase().trim();
			// The headline text is lowercased and its first letter capitalised, so "RACE" becomes
			// "Race" and sets race, while "Race result" does not.
			raceHeadlineStr = Character.toUpperCase(headlineText.charAt(0)) + headlineText.substring(1);
			if (raceHeadlineStr.equals("Race"))
				race = true;
		} else
			raceHeadlineStr = event;

		TextView raceHeadline = (TextView) findViewById(R.id.raceHeadline);
		if (raceHeadlineStr.equals("Grid")) {
			raceHeadline.setText(location + " " + year + " Starting Grid");
		} else {
			raceHeadline.setText(location + " " + year + " " + raceHeadlineStr + " Results");
		}


		Elements tables = doc.getElementsByTag("table");
		int driverPos = -1, resultPos = -1;
		String driver;
		// A page without any table yields "", which closes the screen.
		if (tables.isEmpty())
			return "";
		Element table = tables.get(0);
		Elements drivers = table.getElementsByTag("tr");
		new ArrayList<Element>();

		TableRow tr;
		TextView temp;
		raceHeadline.setVisibility(View.VISIBLE);

		TableLayout tl;
		if (race)
			tl = findViewById(R.id.TableRace);
		else
			tl = findViewById(R.id.TablePractice);

		tl.setVisibility(View.VISIBLE);
		tl.setBackgroundResource(cell_shape);

		double points[] = {25, 18, 15, 12, 10, 8, 6, 4, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};


		// Counts every tr, including the header and rows without cells; it is the denominator of
		// the fallback score below.
		int rows = drivers.size();
		int j = 0;
		// j is 0 for the header row; rows without td cells are skipped before j++, so j equals the
		// 1-based rank of each data row, and j == 1 is the first real row.
		for (Element row : drivers) {
			//Header of the table is read as 1 record, skip this one...
			if (j > 0) {
				//Rows without cells are not counted
				if (row.select("td").isEmpty())
					continue;
				// Every cell of the first data row is tested, and later matches overwrite earlier
				// ones, so the last cell with a known surname becomes the driver column and the
				// last cell shaped like a time becomes the result column.
				if (j == 1) {
					Elements cells = row.select("td");
					int m = 0, size = cells.size();
					for (Element elem : cells) {
						String s = elem.text().replace("&nbsp;", " ").replaceAll("\\s\\s*", " ").trim().toLowerCase();
						if (s.matches("(?i).*(Rosberg|Hamilton|Bottas|Sainz|Vettel|Verstappen|Massa|R.ikk.nen|Maldonado|Ricciardo|Kvyat|Perez|Hulkenberg|Button|Magnussen|Grosjean|Alonso|Ericsson|Nasr|Stevens|Merhi|Garde).*"))
							driverPos = m;
						else if (s.matches("(?i).*\\d:\\d\\d\\..*") || s.matches("(?i)[\\d:.,'\"]{7,}"))
							resultPos = m;
						m++;
					}

					if (resultPos == -1) {
						//Used as result column when no column qualifies
						int fallbackPos = 3;
						boolean found = false;
						// Scores each column from index 3 across all rows with cells: a name or
						// team word counts 1, as does a value with fewer than 3 digits, while
						// "lap", "no time" and "dnf" are turned into digits so they do not count.
						// For example, with 21 rows, a column scoring 20 (0.95) is passed over and
						// one scoring 1 (0.05) is chosen. Every row must have more than l cells,
						// or get(resultPos) throws.
						for (int l = 3; l < size; l++) {
							resultPos = l;
							double scoreCount = 0;
							for (Element e : drivers) {
								if (!e.select("td").isEmpty()) {
									String t = e.select("td").get(resultPos).text().replace("&nbsp;", " ")
										.replaceAll("\\s\\s*", " ").trim().toLowerCase().replaceAll("(?i)lap", "000").replaceAll("(?i)no time", "000").replaceAll("(?i)dnf", "000");
									if (t.matches("(?i).*(Rosberg|Hamilton|Bottas|Sainz|Vettel|Verstappen|Massa|R.ikk.nen|Maldonado|Ricciardo|Kvyat|Perez|Hulkenberg|Button|Magnussen|Grosjean|Alonso|Ericsson|Nasr|Stevens|Merhi|Garde).*") ||
										t.matches("(?i).*(mercedes|ferrari|rosso|bull|williams|sauber|india|lotus|marussia).*")) {
										scoreCount++;
										fallbackPos++;
									} else if (t.replaceAll("\\D", "").length() < 3)
										scoreCount++;
								}
							}
							/* Stop at the first column where less than half of the rows hold names or short values */
							if (scoreCount / rows < 0.5) {
								found = true;
								break;
							}
						}
						// When no column qualifies, the result column is 3 plus the number of name
						// or team hits seen across all scanned columns.
						if (!found)
							resultPos = fallbackPos;
					}

					// Falls back to the first non-empty cell without any digit; if there is none,
					// the page is rejected with "".
					if (driverPos == -1) {
						m = 0;
						for (Element elem : cells) {
							String s = elem.text().replace("&nbsp;", " ").replaceAll("\\s\\s*", " ").trim().toLowerCase();
							if (!s.isEmpty() && !s.matches("(?i).*\\d.*")) {
								driverPos = m;
								break;
							}
							m++;
						}
						if (driverPos == -1)
							return "";
					}


				}
				int cellCount = row.select("td").size();


				// Removes the span.tla elements from the row before its driver text is read, so
				// that text is left out of the driver cell.
				row.select("span.tla").remove();

				driver = row.select("td").get(driverPos).text();

				// A qualifying row with an empty result cell takes the value from the column
				// before it, and then from two columns before it.
				if (raceHeadlineStr.equals("Qualifying")) {
					resultString = cellCount > resultPos ? row.select("td").get(resultPos).text().replace("&nbsp;", " ").replaceAll("\\s\\s*", " ").trim() : "";
					if (resultString.isEmpty()) {
						if (cellCount > resultPos - 1)
							resultString = row.select("td").get(resultPos - 1).text().replace("&nbsp;", " ").replaceAll("\\s\\s*", " ").trim();
						if (resultString.isEmpty())
							resultString = row.select("td").get(resultPos - 2).text().replace("&nbsp;", " ").replaceAll("\\s\\s*", " ").trim();
					}
				} else if (raceHeadlineStr.equals("Race")) {
					resultString = cellCount > resultPos ? row.select("td").get(resultPos).text().replace("&nbsp;", " ").trim() : "";
					if (cellCount > 5) {  //There should always be points, but just in case...
						// The points column is fixed at cell index 5; a value that does not parse
						// keeps the default from the points table for this rank.
						String pointsString = row.select("td").get(5).text();
						pointsString = pointsString.replace("&nbsp;", " ").trim();
						pointsString = pointsString.replaceAll("\\s\\s*", " ").trim();
						try {
							points[j - 1] = Double.parseDouble(pointsString);
						} catch (Exception e) {
							//Keep the default points
						}
					}
				} else {
					resultString = row.select("td").get(resultPos).text().replace("&nbsp;", " ").trim();
				}

				//Remove spaces
				resultString = resultString.replaceAll("\\s\\s*", " ").trim();
				// An empty result in the first data row is treated as results not yet published.
				if (j == 1 && resultString.isEmpty())
					return "";

				tr = new TableRow(this);
				temp = new TextView(this);
				// The rank shown is the row order on the page, not a position column read from it.
				temp.setText("" + (j));
				temp.setTextSize(textSize);
				temp.setPadding(10, 0, 0, 5);
				temp.setBackgroundResource(cell_shape);
				tr.addView(temp);
				temp = new TextView(this);
				temp.setTextSize(textSize);
				temp.setPadding(10, 0, 0, 5);
				temp.setBackgroundResource(cell_shape);
				driver = driver.replace("R??ikk??nen", "R\u00e4ikk\u00f6nen");
				temp.setText(driver);
				tr.addView(temp);
				if (race) {
					temp = new TextView(this);
					if (points[j - 1] % 1 == 0)
						temp.setText("" + (int) points[j - 1]);
					else
						temp.setText("" + points[j - 1]);
					temp.setPadding(10, 0, 0, 5);
					temp.setTextSize(textSize);
					temp.setBackgroundResource(cell_shape);
					tr.addView(temp);
				}
				temp = new TextView(this);
				temp.setTextSize(textSize);
				temp.setPadding(5, 0, 5, 5);
				temp.setBackgroundResource(cell_shape);
				temp.setText(resultString);
				tr.addView(temp);

				tl.addView(tr, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
			}
			j++;
		}


		return "data";
	}


	/**
	 * Method to store the Etag
	 *
	 * @param etag
	 */
	public void storeETag(String etag) {
		// commit() writes synchronously, which is acceptable here because downloadUrl calls it on
		// the worker thread; a null header value removes the stored key.
		sharedPrefs.edit().putString("standings_eTag", etag).commit();
	}

	/**
	 * Method to store the last modified
	 *
	 * @param lastModified
	 */
	public void storeLastModified(String lastModified) {
		sharedPrefs.edit().putString("standings_lastModified", lastModified).commit();
	}

	public String loadLastModified() {
		// Returns null when no value has been stored.
		return sharedPrefs.getString("standings_lastModified", null);
	}

	public String loadETag() {
		return sharedPrefs.getString("standings_eTag", null);
	}


	/*
	 * Asynctask to get the results in background.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {
		/**
		 * Byte length of the current response, set by downloadUrl from the header; it is -1 when
		 * the server does not report one and is then replaced by an estimate. doInBackground runs
		 * on a worker thread and returns the text, or null on failure; the progress and
		 * post-execute callbacks run on the main thread.
		 */
		private int contentLength;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				// An IOException ends in null, which onPostExecute treats as a failed download.
				return DownloadWebsite(params[0]);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}


		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Progress may arrive after the dialog was dismissed, so it is applied only while the
			// dialog is on screen.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.setProgress(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(String result) {

			// A cancelled task or a null download dismisses the dialog and marks FAILED without
			// parsing; a null download also tells the user and closes the screen.
			if (!isCancelled() && result != null) {
				if (dbg) Log.d("Dev", "onPostExecute" + " - urlString: " + urlString);

				// Parsing builds views, which is why it happens here on the main thread and not in
				// doInBackground; an empty result is handled by displayResults.
				result = parseResults(result);

				displayResults(result);
				if (result != null)
					state = State.LOADED;
			} else {
				dismissDialog();
				state = State.FAILED;
				exitWithMessage();
			}
		}

		@Override
		protected void onCancelled() {
			if (dbg) Log.d("Dev", this.hashCode() + "TaskCancelled");
			dismissDialog();
			super.onCancelled();
		}

		/**
		 * Returns "" when no stream was obtained (304, another non-200 status, or a connection
		 * error), which leads to the "not available" exit, and null when reading fails.
		 */
		private String DownloadWebsite(String web) throws IOException {
			int BUFFER_SIZE = 1024;
			InputStream is = null;
			StringBuilder sb = new StringBuilder();
			int bytesRead = 0;

			try {
				is = downloadUrl(web);


				// An unknown length is replaced by a 4096 estimate for the progress maths.
				if (contentLength < 0) {
					if (dbg) Log.d("Dev", event + " <-event");
					if (event.equals("Race"))
						contentLength = 4096;
					else
						contentLength = 4096;
				}


				String data;
				if (is != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), BUFFER_SIZE);
					char[] buffer = new char[BUFFER_SIZE];
					int currentPos;
					// The loop reads the text through the UTF-8 reader, so a character split
					// between two reads stays whole, and stops early once the task is cancelled.
					// Closing the reader also closes the stream it wraps.
					while (((currentPos = reader.read(buffer)) > 0) && !ResultsActivity.this.currentTask.isCancelled()) {
						sb.append(buffer, 0, currentPos);

						// Progress counts decoded characters against the reported byte length, so
						// for example 512 of 2048 shows 25; a compressed body or a low estimate
						// can push the value above 100.
						bytesRead += currentPos;
						//Update progress dialog
						publishProgress(new Integer[]{(int) (bytesRead * (100.0 / contentLength))});
					}
					reader.close();
					data = sb.toString();
				} else
					data = "";
				if (dbg) Log.d("Data", (data.length() / 1024.0) + " - " + web);
				return data;
			} catch (IOException e) {
				// A read failure marks the activity FAILED and falls through to return null; the
				// finally block closes the stream on every path.
				state = State.FAILED;
				e.printStackTrace();
			} finally {
				if (is != null) {
					is.close();
				}
			}
			return null;
		}


		// Given a string representation of a URL, sets up a connection and gets
		// an input stream.
		private InputStream downloadUrl(String urlString) {
			// Connects with 5-second connect and read timeouts, asks for gzip or deflate, and
			// wraps the body in the matching decompressing stream according to Content-Encoding.
			// On 200 it stores Last-Modified and ETag and returns the stream. A 304 disconnects
			// and returns null, and so does any other status. Any exception, including a failed
			// package lookup for the User-Agent, marks FAILED, increments retry and returns null.
			InputStream is = null;
			try {
				URL url = new URL(urlString);

				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(5000 /* milliseconds */);

				// This is a static setting, so it applies to every HttpURLConnection in the
				// process, not only this one.
				HttpURLConnection.setFollowRedirects(true);

				conn.setConnectTimeout(5000 /* milliseconds */);
				conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
				// The User-Agent carries the app's version code and the Android SDK level.
				conn.setRequestProperty("User-Agent", "f1r " +
					getPackageManager().getPackageInfo(getPackageName(), 0).versionCode +
					" - " + Build.VERSION.SDK_INT);
				conn.setRequestMethod("GET");

				loadETag();
				loadLastModified();

				// Starts the query
				conn.connect();
				String contentEncoding = conn.getContentEncoding();
				String contentType = conn.getContentType();
				contentLength = conn.getContentLength();
				if (dbg) Log.d("Data", contentLength + " <- contentLength");
				if (dbg)
					Log.v("Dev", "conn.getResponseCode()" + conn.getResponseCode());
				if (dbg)
					Log.v("Dev", "conn.getHeaderField(\"Last-Modified\")" + conn.getHeaderField("Last-Modified"));
				if (dbg)
					Log.v("Dev", "conn.getHeaderField(\"ETag\")" + conn.getHeaderField("ETag"));

				if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
					if (dbg) Log.v("Dev", "This Standings have not changed");
					conn.disconnect();
					return (null);
				} else if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
						if (dbg) Log.d("Data", contentType + "gzipped");
						is = new GZIPInputStream(conn.getInputStream());
					} else if (contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")) {
						if (dbg) Log.d("Data", contentType + "deflated");
						is = new InflaterInputStream(conn.getInputStream());
					} else {
						if (dbg) Log.d("Data", contentType + "not compressed");
						is = conn.getInputStream();
					}
					// Cache headers are stored only for a 200 response, before the body has been
					// read.
					storeLastModified(conn.getHeaderField("Last-Modified"));
					storeETag(conn.getHeaderField("ETag"));
					return is;
				} else {
					return null;
				}
			} catch (Exception e) {
				state = State.FAILED;
				retry++;
				e.printStackTrace();

			}
			return is;
		}


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes this screen, and the standings item opens StandingsActivity on top of it.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
			case R.id.standings:
				Intent standingsIntent = new Intent(this.getBaseContext(), StandingsActivity.class);
				startActivity(standingsIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.resultsmenu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The icon variant is chosen by NewsReaderActivity.showDefaultIcon for the standings item.
		MenuItem item = menu.findItem(R.id.standings);
		int icon;
		if (NewsReaderActivity.showDefaultIcon(item))
			icon = R.drawable.ic_standings_black_36dp;
		else
			icon = R.drawable.ic_standings_white_36dp;
		item.setIcon(icon);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shared by the empty-parse path and the failed-download path; the toast is shown before
	 * finish() so it stays visible after the screen closes.
	 */
	private void exitWithMessage() {
		Toast.makeText(ResultsActivity.this, "Results not (yet) available", Toast.LENGTH_SHORT).show();
		ResultsActivity.this.finish();
	}

	@Override
	protected boolean onPrepareOptionsPanel(View view, Menu menu) {
		if (menu != null) {
			// Only menus whose class is named MenuBuilder get the hidden
			// setOptionalIconsVisible(true) call through reflection, so overflow items show their
			// icons; if the call fails, it is logged and the menu opens without icons.
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
				}
			}
		}

		return super.onPrepareOptionsPanel(view, menu);
	}
}
