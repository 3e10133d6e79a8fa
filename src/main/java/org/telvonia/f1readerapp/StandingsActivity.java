/*
 * Downloads the standings feed and shows it either as rows in two tables or as an HTML fragment in
 * a WebView, with an optional banner ad below. onCreate builds the WebView and calls getStandings,
 * which opens a progress dialog and starts one DownloadTask per URL. Each task does a conditional
 * GET using an ETag and a Last-Modified value kept in shared preferences, and falls back to the
 * stored body when the server answers not-modified. Results are parsed on the UI thread by
 * parseStandings, which sends JSON to parseResultJson and HTML to jsoup table parsing. The counter
 * resultsReceived, shared by getStandings and the tasks, decides when progress reaches 100 and
 * when displayStandings runs.
 */
package org.telvonia.f1readerapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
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

public class StandingsActivity extends AppCompatActivity {
	
	NewsArticle article = null;
	String year = "2018";
	/**
	 * Drawable resource id for cell backgrounds; 0 until onCreate picks it from the theme.
	 */
	int cell_shape = 0;
	/**
	 * Percentage added up over every read of every task; it is never reset, so a second download
	 * continues from the first one's value.
	 */
	int progress = 0;
	/**
	 * Kept so a new request, a cancelled dialog or onDestroy can cancel the running download;
	 * currentTask2 serves the second URL when one is given.
	 */
	AsyncTask<String, Integer, String> currentTask = null;
	AsyncTask<String, Integer, String> currentTask2 = null;
	boolean keep = false;
	/**
	 * Set by the tasks: FAILED on cancellation, a null result or an I/O error, and LOADED once a
	 * result has been parsed.
	 */
	State state = State.EMPTY;
	/**
	 * Sticky: once any parsed result is empty it stays true, and displayStandings then leaves the
	 * activity.
	 */
	boolean empty = false;
	public boolean smartview = false;
	F1Reader f1reader;
	ProgressDialog progressDialog = null;
	private SharedPreferences sharedPrefs;
	private boolean dbg = false;
	private int textSize;
	String smartviewData;
	String originalData;
	private int contentLength ;
	private boolean showAds = true;

	WebView mWebView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		F1Reader.setTheme(this);

		// Create a new WebView
		mWebView = new WebView(this);
		// Starts on a blank page; parseResultHTML later loads the feed's HTML into this view.
		mWebView.loadUrl("about:blank");
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mWebView.setLayoutParams(lp);

		WebSettings settings = mWebView.getSettings();
		// Lets scripts inside the HTML fragment from the feed run.
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
			}
		});

		super.onCreate(savedInstanceState);
		setContentView(R.layout.standings);
		f1reader = (F1Reader) getApplicationContext();
		dbg = f1reader.isDbg();
		showAds = f1reader.showAds();
		// Theme 0 gets the light cell shape; any other theme value gets the dark one.
		cell_shape = F1Reader.theme == 0 ?  R.drawable.cell_shape : R.drawable.cell_shape_dark;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		textSize = getResources().getInteger(R.integer.tableTextSize);

		// Only one URL is passed, so getStandings counts the missing second result itself.
		String url = "http://feeds.example/freerss/standings?id=json&tid=" + F1Reader.theme + "&tz=" + Utils.getTZOffset();
		getStandings(new String[]{url}, StandingsActivity.this);
		Toolbar toolbar = findViewById(R.id.f1ractionbar);
		if (toolbar != null)
			setSupportActionBar(toolbar);

		// The Up arrow is handled in onOptionsItemSelected, which finishes the activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		if (showAds) {
			createAdView();
			displayAds();
		}
	}

	private AdRequest adRequest = F1Reader.buildAdRequest();
	private AdView adView;
	/**
	 * Runs only while adView is null, so the banner is built and added to the layout once.
	 */
	private void createAdView() {
		// Create the banner once and add it to the layout; it stays hidden until an ad is loaded.
		if (adView == null){
			LinearLayout layout = (LinearLayout) findViewById(R.id.standingsLayout);
			adView = new AdView(this);

			// F1Reader.isTablet gives a standard banner; otherwise the isTablet resource gives a
			// full banner, and phones get an adaptive banner as wide as the screen.
			if (F1Reader.isTablet()) {
				adView.setAdSize(AdSize.BANNER);
			} else{
				if (getResources().getBoolean(R.bool.isTablet)) {
					adView.setAdSize(AdSize.FULL_BANNER);
				}else {
					AdSize adSize = getAdSize();
					adView.setAdSize(adSize);
				}
			}

			adView.setAdUnitId(getString(R.string.admob2_id));
			layout.addView(adView);
			// Hidden until onAdLoaded shows it with a 15 dp top margin, and only while showAds
			// still holds.
			if (adView != null) {
				adView.setVisibility(View.INVISIBLE);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						if (showAds){
							adView.setVisibility(View.VISIBLE);
							Utils.setMargins(adView, 0, Utils.convertDip2Pixels(StandingsActivity.this, 15), 0, 0);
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

		// Width in dp, truncated: a 1080 px screen at density 2.625 gives 411.
		int adWidth = (int) (widthPixels / density);

		// getCurrentOrientationAnchoredAdaptiveBannerAdSize()
		//   will return an adaptive size optimized for the width of the current screen in its
		//   current orientation.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	private void displayAds() {
		// Equivalent to: a tablet, or a phone where showOnePaneAd allows the ad.
		if ((!F1Reader.isTablet() && f1reader.showOnePaneAd()) ||
				F1Reader.isTablet()){


			try {
				Handler handler =  new Handler();
				// The load runs 100 ms later and is skipped if the banner is already on screen.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (adView != null && !adView.isShown()) {
							adView.loadAd(adRequest);
						}
					}
				}, 100);
			}catch (Exception e){
				// A failure to schedule the load is reported silently with a custom flag and does
				// not stop the activity.
				ACRA.getErrorReporter().putCustomData("adloaded","false");
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
	}

	public void displayStandings(String text) {
		if (dbg) Log.d("Dev", "displayArticle");

		// finish does not return early, so the rest still runs and the dialog is still dismissed.
		if (text.length() == 0 || empty)
			exitWithMessage();

		smartview = f1reader.isSmartView();
		if (progressDialog != null){
			progressDialog.dismiss();
		}

	}

	/**
	 * Accepts one or two URLs; the first goes to currentTask and the second to currentTask2, and
	 * any earlier task in the same slot is cancelled first.
	 */
	public void getStandings(String[] url, Context context){
		// display loading dialog
		showProgressDialog(context);

		if(dbg)
			Log.d("Dev", "getStandings - url:" + url);
		if (currentTask != null)
			currentTask.cancel(true);

		currentTask = new DownloadTask().execute(url[0]);

		if(url.length > 1){
			if (currentTask2 != null)
				currentTask2.cancel(true);

			currentTask2 = new DownloadTask().execute(url[1]);
		} else{
			// With one URL the counter goes 0 to 1 here, and the task's own increment brings it to
			// 2, which triggers 100% and displayStandings.
			resultsReceived ++;
		}
	}

	public void showProgressDialog(Context c){
		progressDialog = new ProgressDialog(c);
        // Horizontal style with the format "%1d%%" shows the bare percentage, for example 42%.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(dbg)
					Log.d("Dev", "Progress Dialog cancelled");
				// By the time the user can cancel, getStandings has already set currentTask, since
				// the dialog is shown just before the task is started.
				currentTask.cancel(true);
				if(currentTask2 != null)
					currentTask2.cancel(true);
				finish();
			}
		});
		progressDialog.setMessage("Loading...");
		// The cast needs c to be an Activity; the dialog is shown only if that activity is not
		// finishing.
		if (!((Activity)c).isFinishing())
		{
			progressDialog.show();
			progressDialog.setProgressNumberFormat("%1d%%");
		}
	}

	public void dismissDialog(){
		dismissDialog(true);
	}

	public void dismissDialog(boolean cancelTasks){
		if (progressDialog != null && progressDialog.isShowing()){
			try {
				// Errors from dismiss are swallowed, for example when the window is already gone.
				progressDialog.dismiss();
			}catch(Exception e){
				// ignore
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancels both downloads so their callbacks do not touch views after the activity is
		// destroyed.
		if (currentTask != null)
			currentTask.cancel(true);
		if (currentTask2 != null)
			currentTask2.cancel(true);
		dismissDialog(false);
		super.onDestroy();
	}

	/**
	 * Incremented by getStandings and by each task's background thread; a value above 1 means
	 * every expected response has arrived.
	 */
	int resultsReceived = 0;
	private class DownloadTask extends AsyncTask<String, Integer, String>  {
		private HttpURLConnection conn;
		private int contentLength;
		private int type = 0;
		String urlString;

		@Override
		protected String doInBackground(String... params) {
			try {
				urlString = params[0];
				// A URL containing "constructor" fills the constructors table; any other URL fills
				// the drivers table, since type 0 is passed to parseStandings as isDrivers.
				type = urlString.contains("constructor") ? 1 : 0;

				String data = DownloadWebsite(urlString);

				resultsReceived ++;
				if (resultsReceived > 1) // if both responses have finished then set to 100%
					publishProgress(100);

				return data;

			} catch (IOException e) {
				e.printStackTrace();
			}
			// Null tells onPostExecute the download failed.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * handles the download result
		 */
		@Override
		protected void onPostExecute(String result) {

			// On failure the dialog closes but displayStandings is not called, so the activity
			// stays open with whatever it already shows.
			if (isCancelled() || result == null) {
				dismissDialog();
				state = State.FAILED;
			} else {
				if(dbg)
					Log.d("Dev", "onPostExecute - urlString: " + urlString);
				String s = parseStandings(result, type == 0);
				// A result parsed earlier has already filled its table; displayStandings waits for
				// the last one.
				empty = empty || s.isEmpty();
				if (resultsReceived > 1) // calling it only once
					displayStandings(s);
				state = State.LOADED;
			}
		}

		@Override
		protected void onCancelled() {
			if(dbg)
				Log.d("Dev", hashCode() + "TaskCancelled");
			dismissDialog();
			super.onCancelled();
		}

		private String DownloadWebsite(String urlString) throws IOException {
			InputStream is = null;
			StringBuilder sb = new StringBuilder();
			String encoding = "UTF-8";

			try {
				is = downloadUrl(urlString);
				// An unknown length (-1) is taken as 4 KB so progress can still be computed: a
				// 1024-char read then adds 25.
				if (contentLength < 0){
					contentLength = 4*1024;//4kB
				}
				if (is != null) {
					BufferedReader in = new BufferedReader(
							new InputStreamReader(is, encoding), 1024);
					int bufferSize = 1024;
					char[] buffer = new char[bufferSize];

					int len = 0;


					// Stops at end of stream or on cancel; each step adds len*100/contentLength
					// truncated, so 1024 chars of a 20000-byte body add 5.
					while ((len = in.read(buffer)) > 0 && !isCancelled()) {
						sb.append(buffer, 0, len);
						progress += (int) (len * (100.0 / contentLength));
						publishProgress(progress);
					}

					in.close();
					// Kept for a later not-modified answer, which carries no body.
					if (!isCancelled())
						sharedPrefs.edit().putString("standings_data", sb.toString()).commit();
				}
			} catch (IOException e) {
				state = State.FAILED;
				e.printStackTrace();
				// onPostExecute treats the null as a failed download.
				return null;
			} finally {
				if (is != null) {
					is.close();
				}
			}
			// Size in KB, used only for the debug log.
			double s = (double)sb.length()/1024.0;
			if (dbg) Log.d("Data", s + " - " + urlString);
			return sb.toString();
		}

		private InputStream downloadUrl(String downloadUrl) {
			InputStream is = null;
			String contentEncoding = "";
			String contentType = "";

			try {
				URL url = new URL(downloadUrl);
				conn = (HttpURLConnection) url.openConnection();

				conn.setReadTimeout(10000 /* milliseconds */);
				// This setting is static and applies to every HttpURLConnection in the process.
				HttpURLConnection.setFollowRedirects(true);

				conn.setConnectTimeout(15000 /* milliseconds */);
				//comma seperated list of encoding schemes. define the preference order.
				conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
				// Identifies the app build number and the Android SDK level.
				String userAgent = "f1r " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + " - " + Build.VERSION.SDK_INT;
				conn.setRequestProperty("User-Agent", userAgent);
				conn.setRequestMethod("GET");

				// Set Header for eTag
				String eTag = loadETag();
				// Conditional headers are sent only if an earlier 200 response stored them.
				if(eTag != null)
					conn.addRequestProperty("If-None-Match", eTag);

				// Set Header for Last Modified
				String modifiedSince = loadLastModified();
				if(modifiedSince != null)
					conn.addRequestProperty("If-Modified-Since", modifiedSince);

				// Starts the query
				conn.connect();
				contentEncoding = conn.getContentEncoding();
				contentType = conn.getContentType();
				// -1 when the server sends no length, which DownloadWebsite replaces.
				contentLength = conn.getContentLength();

				if (dbg) Log.d("Data", contentLength + " <- contentLength");
				if (dbg) Log.v("Dev", "conn.getResponseCode()" + conn.getResponseCode());
				if (dbg) Log.v("Dev", "conn.getHeaderField(\"Last-Modified\")" + conn.getHeaderField("Last-Modified"));
				if (dbg) Log.v("Dev", "conn.getHeaderField(\"ETag\")" + conn.getHeaderField("ETag"));


				// May have Info updated since last download
				if(conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
				{
					// Data has not changed: the copy kept from the last download is read instead
					if (dbg) Log.v("Dev", "This Standings have not changed");
					conn.disconnect();
					// Gives an empty body if no copy was ever stored.
					return new ByteArrayInputStream(sharedPrefs.getString("standings_data", "").getBytes("UTF-8"));
				}

				// Any other status gives a null stream, and DownloadWebsite then returns an empty
				// string rather than null.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;

				// The stream is unwrapped by Content-Encoding, compared case-insensitively; an
				// unknown or missing encoding is read as is.
				if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")){
					if (dbg) Log.d("Data", contentType + "gzipped");
					is = new GZIPInputStream(conn.getInputStream());
				}else if(contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")){
					if (dbg) Log.d("Data", contentType + "deflated");
					is = new InflaterInputStream(conn.getInputStream());
				}else{
					if (dbg) Log.d("Data", contentType + "not compressed");
					is = conn.getInputStream();
				}
				// Save Cache-Headers
				storeLastModified(conn.getHeaderField("Last-Modified"));
				storeETag(conn.getHeaderField("ETag"));

			} catch (Exception e) {
				// Any failure, including the package lookup, leaves is null.
				state = State.FAILED;
				e.printStackTrace();
			}
			return is;
		}
	}
	/**
	 * This method receives the raw data and handles it appropriately
	 * @return the parsed data, or an empty string if nothing could be parsed
	 */
	public String parseStandings(String response, boolean isDrivers) {

		// JSON goes to parseResultJson; otherwise an empty response gives an empty result and the
		// rest is parsed as HTML.
		if(Utils.isJSONValid(response))
			return parseResultJson(response);
		else if (response == null || response.length() == 0)
			return "";



		Document doc = Jsoup.parse(response, "http://www.formula1.com");

		Elements articleInfo = doc.getElementsByAttributeValueContaining("class", "headline");
		if (articleInfo.isEmpty() || articleInfo.text() == null)
			return "";

		String heading = articleInfo.text().trim();
		// A heading of four digits and a space sets year to those digits and rewrites both table
		// headlines.
		if (heading.matches("\\d{4}\\s.*")){
			year = heading;
			year = heading.replaceAll("\\s.*", "");
			((TextView)findViewById(R.id.driverHeadline)).setText("Drivers Standings " + year);
			((TextView)findViewById(R.id.constructorHeadline)).setText("Constructors Standings " + year);
		}

		Elements tables = doc.getElementsByTag("table");
		if (tables.isEmpty())
			return "";

		// Only the first table is used
		int index = 0;
		// Row 0 of the first table is its header and is skipped below.
		Elements rows = tables.get(0).getElementsByTag("tr");

		List<String[]> rowsData = new ArrayList<String[]>();

		TableLayout table;
		if (isDrivers){
			table = (TableLayout)findViewById(R.id.TableDrivers);
		} else {
			table = (TableLayout)findViewById(R.id.TableConstructors);
		}
		table.setBackgroundResource(cell_shape);
		for (Element eRow : rows)
		{
			// index counts every row including the header, so after the increment index - 1 is the
			// rank: the second row shows 1.
			if (index++ == 0)  // skip table heading
				continue;

			String curRow[] = new String[3];
			// Name from the link text, falling back to the second cell when there is no link.
			curRow[0] = eRow.select("a").text();
			if (curRow[0].length() == 0)
				curRow[0] = eRow.select("td").get(1).text();

			// For drivers the span.tla element is removed and the second cell's text replaces the
			// link text.
			if (isDrivers){
				eRow.select("span.tla").remove();
				curRow[0] = eRow.select("td").get(1).text();
			}
			// Resolved to an absolute link against the base URI given to Jsoup.parse.
			curRow[2] = eRow.select("a").attr("abs:href");
			// The last cell holds the points shown in the third column.
			curRow[1] = eRow.select("td").last().text();

			rowsData.add(curRow);

			TableRow row= new TableRow(this);

			TextView cell = new TextView(this);
			cell.setText((index - 1) + "");
			cell.setTextSize(textSize);
			cell.setPadding(10, 0, 0, 5);
			cell.setBackgroundResource(cell_shape);
			row.addView(cell);

			cell = new TextView(this);
			cell.setTextSize(textSize);
			cell.setPadding(10, 0,0, 5);
			cell.setBackgroundResource(cell_shape);
			cell.setText(curRow[0].replace("R??ikk??nen", "R\u00E4ikk\u00F6nen"));
			row.addView(cell);

			cell = new TextView(this);
			cell.setTextSize(textSize);
			cell.setPadding(10, 0,0, 5);
			cell.setBackgroundResource(cell_shape);
			cell.setText(curRow[1]);
			row.addView(cell);

			table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}
		// Returns the non-empty response, so a parsed HTML table never sets the empty flag.
		return response;
	}

	/*
	* Parses the json data.
	* If the json contains an html item then it will display this directly
	* */
	public String parseResultJson(String response){
		LinearLayout rootView = (LinearLayout) findViewById(R.id.resultsRootScrollable);

		try {
			// Only the first item typed html is rendered; the method returns "data" in every case,
			// even after a JSONException, so JSON input never marks the result empty.
			JSONArray itemArray = new JSONArray(response);
			int length = itemArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject item = itemArray.getJSONObject(i);
				if (item.getString("type").equalsIgnoreCase("html")){
					parseResultHTML(item);
					return "data";
				}else
					continue;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "data";
	}
	/*
	* This will receive the html result part and load it into the WebView
	* */
	private void parseResultHTML(JSONObject item){
		// Clears standingsRoot and puts the WebView in its place; an empty data string leaves the
		// root empty.
		LinearLayout rootView = (LinearLayout) findViewById(R.id.standingsRoot);

		// remove previous content of rootview
		if (rootView.getChildCount() > 0) {
			rootView.removeAllViews();
		}

		try {

			final String data;
			String input;
			try {
				input = item.getString("data");
				data = new String(input.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}

			if (data.isEmpty())
				return;

			rootView.addView(mWebView);
			// Load the HTML data
			mWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html; charset=utf-8", "UTF-8", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void storeETag(String eTag) {
		String keyPrefix = "standings";
		// Stored under "standings_eTag"; commit writes synchronously before the connection's body
		// is read.
		sharedPrefs.edit().putString(keyPrefix + "_eTag", eTag).commit();
	}

	public void storeLastModified(String lastModified) {
		String keyPrefix = "standings";
		// Stored under "standings_lastModified" and sent back as If-Modified-Since.
		sharedPrefs.edit().putString(keyPrefix + "_lastModified", lastModified).commit();
	}

	public String loadLastModified() {
		String keyPrefix = "standings";
		// Null when nothing has been stored, which makes downloadUrl skip the header.
		return sharedPrefs.getString(keyPrefix + "_lastModified", null);
	}

	public String loadETag() {
		String keyPrefix = "standings";
		return sharedPrefs.getString(keyPrefix + "_eTag", null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Get item selected and deal with it
		switch (item.getItemId()) {
			case android.R.id.home:
				 finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows a long toast, then finishes; the caller's remaining lines still run.
	 */
	private void exitWithMessage(){
		Toast.makeText(this, "Standings not available at the moment", Toast.LENGTH_LONG).show();
		finish();
	}

	enum State{
		EMPTY,LOADED,FAILED
	}
}
