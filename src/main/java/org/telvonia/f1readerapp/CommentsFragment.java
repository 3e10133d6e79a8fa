/*
 * Shows the comment thread for one article inside a NestedWebView. It builds an HTML page with a
 * stylesheet, a title heading and the Disqus embed script, and loads it with the article's site
 * address as base URL. CustomWebViewClient routes every link the thread opens: social sign-in
 * pages load in the view, links to news articles start a DownloadXmlTask that fetches that
 * article's feed entry, and other links go to an external app. Finished sign-ins and logouts are
 * detected from page URLs, which rebuild the thread through showComments and sometimes clear
 * cookies. title and f1rurl must be set by onCreateView or setData before showComments runs,
 * because it reads both.
 */
package org.telvonia.f1readerapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.xmlpull.v1.XmlPullParserException;

public class CommentsFragment extends Fragment {
	NestedWebView mWebView;
	private Intent shareIntent;
	private String title;
	String originalData;
	String smartviewData;
	public boolean smartview = false;
	/**
	 * The feed request in flight. Each new request cancels the previous one, so only the latest
	 * result can open an article.
	 */
	AsyncTask<String, Void, List<F1ReaderListItem>> currentTask = null;
	NewsArticle article = null;
	boolean created = false;
	final int maxUrlLoads = 5;
	/**
	 * Static, so it is shared by every instance; onCreate resets it to 0.
	 */
	static int urlLoads = 0;
	HttpURLConnection conn;
	String urlString;
	/**
	 * Article id of the shown thread. It is used as disqus_identifier and compared with ids taken
	 * from followed links, so links to this same article send no request.
	 */
	private String f1rurl = "";
	/**
	 * Base URL of the page last built by showComments. It is empty until then, and onPageFinished
	 * skips clearing history while it is empty.
	 */
	private String f1readerURL = "";
	/**
	 * Lower-cased URL of the last finished page. onPageFinished compares it with the current page,
	 * and onCloseWindow reads it.
	 */
	private String prevUrlLoaded = "";
	private boolean load;
	private boolean dbg = false;
	F1Reader f1reader;
	/**
	 * prevRedirect and eventTime hold the id and time of the last redirect that sent a request,
	 * for the two-second duplicate check.
	 */
	private String prevRedirect = "";
	private long eventTime = System.currentTimeMillis();
	enum State {
		IDLE, RUNNING, CANCELLED, FAILED, DONE
	}
	/**
	 * Outcome of the last feed request: RUNNING in onPreExecute, then DONE, FAILED or CANCELLED.
	 */
	State state = State.IDLE;
	
	ProgressDialog progressDialog = null;
	/**
	 * Attempts made by downloadUrl; loadXmlFromNetwork resets it to 0 before each download.
	 */
	private int retry = 0;
	/**
	 * True until the thread has been built once in this fragment.
	 */
	private boolean init = true;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (dbg)
			Log.d("Alex", "CommentsFragment() onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Needs an attached activity; dbg comes from the application object.
		f1reader = (F1Reader) getActivity().getApplication();
		dbg = f1reader.isDbg();
		if (dbg)
			Log.d("Alex", "CommentsFragment() onCreate");
		super.onCreate(savedInstanceState);
		urlLoads = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (dbg)
			Log.d("Alex", "CommentsFragment() onCreateView");
		FragmentActivity context = getActivity();
		if (context != null) {
			mWebView = new NestedWebView(context, null);
			// A nonzero theme is dark, matching the dark stylesheet that showComments writes.
			if (F1Reader.theme != 0)
				mWebView.setBackgroundColor(Color.BLACK);
			mWebView.setWebViewClient(new CustomWebViewClient());
			mWebView.setWebChromeClient(new CustomWebChromeClient());
			mWebView.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// With history, Back rebuilds the thread instead of going back, so leaving a
					// sign-in page returns to the comments. With no history the key is not
					// consumed and reaches the activity.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (mWebView.canGoBack()) {
							showComments();
							return true;
						}
					}
					return false;
				}
			});
			// Arguments must be present; missing keys leave the strings null.
			Bundle args = getArguments();
			title = args.getString("title");
			urlString = args.getString("url");
			f1rurl = args.getString("f1rurl");
			// With no "load" argument, the application's comments preference decides.
			load = args.getBoolean("load", f1reader.loadComments());
			// init survives recreation, so the comments are built only on the first creation; after
			// a rotation the saved page is restored, or built again where none was saved.
			if (savedInstanceState != null)
				init = savedInstanceState.getBoolean("init", true) && mWebView.restoreState(savedInstanceState) == null;
			created = true;
			// isAdded guarantees that getActivity and getResources, used by showComments, are
			// available.
			if (load && init && isAdded()) {
				showComments();
				init = false;
			}
			return mWebView;
		}
		return null;
	}

	/**
	 * Stores the same fields as onCreateView but does not build the page; here "load" defaults to
	 * true rather than to the preference.
	 */
	public void setData(Bundle data) {
		title = data.getString("title");
		urlString = data.getString("url");
		f1rurl = data.getString("f1rurl");
		load = data.getBoolean("load", true);
	}
	
	@Override
	public void onStart() {
		if (dbg)
			Log.d("Alex", "onStart CommentsFragment");
		super.onStart();
	}
	
	/**
	 * Shows the loading dialog, records the url and cancels any running feed request.
	 */
	public void downloadArticle(String url, Context context) {
		showProgressDialog(context);
		urlString = url;
		if (dbg)
			Log.d("Alex", "downladArticle - url:" + url);
		if (currentTask != null) {
			if (dbg)
				Log.d("Cancel", currentTask.hashCode() + "currentTaskCANCEL ");
			currentTask.cancel(true);
		}
		
	}

	public void clearComments() {
		if (dbg)
			Log.d("Alex", "clearArticle");
		// Empty data blanks the view without leaving the thread in place.
		mWebView.loadData("", "text/html", null);
	}

	/**
	 * Opens a GET with 4-second connect and read timeouts and unwraps gzip or deflate bodies by
	 * Content-Encoding. On any exception it marks FAILED and retries while retry is below 2: the
	 * first call makes retry 1 and fails, so it recurses; the second makes it 2 and fails, so it
	 * returns null. The result is two attempts at most, provided the caller reset retry to 0.
	 */
	public InputStream downloadUrl(String urlString) {
		InputStream stream = null;
		if (dbg)
			Log.d("Alex", "Download Headlines - " + urlString + (retry > 0 ? " - Retry " + retry : ""));
		retry++;
		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(4000);
			conn.setConnectTimeout(4000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();
			String encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip"))
				stream = new GZIPInputStream(conn.getInputStream());
			else if (encoding != null && encoding.equalsIgnoreCase("deflate"))
				stream = new InflaterInputStream(conn.getInputStream());
			else
				stream = conn.getInputStream();
		} catch (Exception e) {
			state = State.FAILED;
			e.printStackTrace();
			if (retry < 2)
				return downloadUrl(urlString);
		}
		return stream;
	}

	/**
	 * Returns null when the download gave no stream. The stream is closed in finally even if
	 * parsing throws.
	 */
	private List<F1ReaderListItem> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
		InputStream stream = null;
		F1ReaderXmlStringParser parser = new F1ReaderXmlStringParser();
		List<F1ReaderListItem> entries = null;
		try {
			retry = 0;
			stream = downloadUrl(urlString);
			if (stream != null)
				entries = parser.parse(stream);
			else {
				if (dbg)
					Log.e("ALEX", "stream == null");
				state = State.FAILED;
			}
		} finally {
			if (stream != null)
				stream.close();
		}
		return entries;
	}

	/**
	 * Fetches a feed entry off the UI thread; onPostExecute then runs on the UI thread.
	 */
	private class DownloadXmlTask extends AsyncTask<String, Void, List<F1ReaderListItem>> {
		@Override
		protected List<F1ReaderListItem> doInBackground(String... urls) {
			// I/O and parser errors become null, which onPostExecute records as FAILED.
			try {
				return loadXmlFromNetwork(urls[0]);
			} catch (IOException e) {
				return null;
			} catch (XmlPullParserException e) {
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			state = State.RUNNING;
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(List<F1ReaderListItem> result) {
			if (!isCancelled()) {
				if (result != null) {
					// Only exactly one entry opens something; an empty or longer list still counts
					// as DONE.
					if (result.size() == 1) {
						// Inside ArticleActivity, a new ArticleActivity opens on the comments tab,
						// but only in a single-pane layout. In any other host the linked article's
						// thread replaces this one in place.
						if (getActivity() instanceof ArticleActivity) {
							Intent intent = new Intent(getActivity(), ArticleActivity.class);
							Bundle bundle = new Bundle();
							bundle.putParcelable("item", result.get(0));
							intent.putExtra("bundle", bundle);
							intent.putExtra("load", true);
							intent.putExtra("tab", "comments");
							if (dbg)
								Log.d("Alex", "SINGLE PANE onHeadlineSelected");
							if (!getResources().getBoolean(R.bool.has_two_panes))
								startActivity(intent);
						}
						else {
							showOtherComments(result.get(0).getTitle(), result.get(0).getId()+"");
						}
					}
					state = State.DONE;
				}
				else
					state = State.FAILED;
			}
			else state = State.CANCELLED;
			// The dialog shown when the request started is dismissed whatever the result.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onCancelled() {
			state = State.CANCELLED;
			super.onCancelled();
			
		}
	}
	
	/**
	 * Rebuilds the thread when a popup window closes after a Disqus account page. If the popup was
	 * the registration page, cookies are cleared first.
	 */
	final class CustomWebChromeClient extends WebChromeClient {
	    @Override
	    public void onCloseWindow(WebView window) {
	    	if (dbg)
				Log.d("Alex", "Comments onCloseWindow: " + prevUrlLoaded);
	    	if (prevUrlLoaded.contains("next/register/?forum=f1reader#_=_")) {
				removeCookies();
	    	}
	    	if (prevUrlLoaded.startsWith("https://disqus.com/next/") || prevUrlLoaded.startsWith("http://disqus.com/next/")) {
				showComments();
	    	}
	        super.onCloseWindow(window);
	    }

		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			// A console message mentioning the survey host replaces the page that logged it with a
			// fresh thread.
			if (message.contains("www.surveymonkey.com"))
				showComments();
		}

	}

	final class CustomWebViewClient extends WebViewClient {
		/**
		 * Branch order matters: the exact logout link is tested before the general news-site
		 * prefix. Only the inbox case returns false so the WebView loads it itself. Every other
		 * URL is consumed, and any loading happens through the explicit loadUrl calls.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String articleID = "";
			String redirectedId = "";
			if (dbg)
				Log.d("Alex", "Comments are loading: " + url);

			// Landing on these home pages means a sign-in flow ended, so the thread is rebuilt.
			if (url.equals("https://disqus.com/") || url.equals("https://twitter.com/home")) {
				showComments();
			} else if (url.equals("http://www.racenews.example/logout")) {
				removeCookies();
				showComments();
			} else if (url.startsWith("http://www.racenews")) {
				// trailing number of the link is the article id
				articleID = url.replaceFirst("(?sim)^http://.*?([0-9]{1,8})$", "$1");
				if (currentTask != null)
					currentTask.cancel(true);
				// A link to the article already shown sends no request; any earlier request is
				// still cancelled.
				if (!f1rurl.equals(articleID)) {
					showProgressDialog(getActivity(), "Requesting...");
					currentTask = new DownloadXmlTask().execute("http://feeds.racenews.example/freerss/article?id=" + articleID);
				}

				if (dbg)
					Log.d("Alex", "articleID: " + articleID);
				return true;
			} else if (url.contains("redirect.disqus") || url.contains("disq.us/url?") || url.contains("disq.us/?")) {
				// Takes the first run of 1–8 digits that follows an encoded http target and ends
				// at %3A, & or the end of the URL. For example, url=http%3A%2F%2F…title-4567&x=1
				// yields 4567.
				redirectedId = url.replaceFirst("(?sim)^.*?url=http%3A.*?([0-9]{1,8})(%3A|&|$).*$", "$1");
				// ignore the same redirect repeated within 2 seconds
				if (System.currentTimeMillis() - eventTime < 2000 && prevRedirect.equals(redirectedId))
					return true;
				if (currentTask != null)
					currentTask.cancel(true);
				if (!f1rurl.equals(redirectedId)) {
					showProgressDialog(getActivity(), "Requesting...");
					// Only a redirect that actually sends a request is recorded for the duplicate
					// check.
					prevRedirect = redirectedId;
					eventTime = System.currentTimeMillis();
					currentTask = new DownloadXmlTask().execute("http://feeds.racenews.example/freerss/article?id=" + redirectedId);
				}
				if (dbg)
					Log.d("Alex", "Comments are loading: " + redirectedId);
				return true;
			} else if (url.startsWith("http://disqus") || url.startsWith("https://disqus")) {
				// Only the bare inbox URL ending in "?" is left for the WebView to load.
				if (url.matches("(?sim)https?://disqus.com/home/inbox/\\?"))
					return false;
				view.loadUrl(url);
				return true;
			} else if (url.startsWith("https://twitter.com/oauth"))
				view.loadUrl(url);
			else if (url.startsWith("https://www.google.com/accounts/o"))
				view.loadUrl(url);
			else if (url.startsWith("https://accounts.google")) {
				// The replaceFirst rewrites any country host to .com before the SetSID test. For
				// example, accounts.google.co.uk/accounts/SetSID… becomes
				// accounts.google.com/accounts/SetSID…. Recovery and sign-up pages rebuild the
				// thread; other account URLs are consumed and not loaded.
				if (url.startsWith("https://accounts.google.com/ServiceLogin")
						|| url.startsWith("https://accounts.google.com/o")
						|| url.replaceFirst("(?sim)(^https://accounts.google.).*?(/accounts/SetSID.*$)", "$1com$2").startsWith(
								"https://accounts.google.com/accounts/SetSID"))
					view.loadUrl(url);
				else if (url.startsWith("https://accounts.google.com/RecoverAccount") || url.startsWith("https://accounts.google.com/SignUp"))
					showComments();
			} else if (url.contains("facebook.com")) {
				// The https home page rebuilds the thread; the http home page also clears cookies
				// first.
				if (url.startsWith("https://m.facebook.com/home"))
					showComments();
				else if (url.startsWith("http://m.facebook.com/home")) {
					removeCookies();
					showComments();
				} else
					view.loadUrl(url);
			} else if (url.contains("twitter") || url.contains("facebook") || url.contains("google.com") || url.contains("disqus"))
				view.loadUrl(url);
			else {
				// Handed to another app only if one resolves ACTION_VIEW for it; otherwise the tap
				// does nothing.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
				if (list.size() > 0)
					startActivity(intent);
			}
			if (dbg)
				Log.d("Alex", "Comments NOT loaded: " + url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, final String url) {
			String lowerUrl = url.toLowerCase();
			if (dbg)
				Log.d("Alex", "Comments onPageFinished: " + lowerUrl + " prev: " + prevUrlLoaded);
			if (lowerUrl.contains("disqus.com/logout/")) {
				removeCookies();
				showComments();
			}
			else if (lowerUrl.matches("(?sim)^https?://.{0,10}disqus.com/next/login-success.*"))
				showComments();
			else if (lowerUrl.matches("(?sim)^https?://.{0,10}disqus.com/_ax/twitter/complete.*"))
				showComments();
			else if (prevUrlLoaded.contains("disqus.com/next/verify/?f=f1reader#") && lowerUrl.contains("disqus.com/next/verify/?f=f1reader#"))
				showComments();
			else if (prevUrlLoaded.contains("disqus.com/next/register/?forum=f1reader#") && lowerUrl.contains("disqus.com/next/register/?forum=f1reader#"))
				showComments();
			else if (prevUrlLoaded.matches("(?sim)^https?://.{0,10}disqus.com/_ax/google/complete.*") && lowerUrl.matches("(?sim)^https?://.{0,10}disqus.com/_ax/google/complete.*"))
				showComments();
			else if ((prevUrlLoaded.matches("(?sim)^https?://.{0,10}disqus.com/_ax/facebook/complete.*") || (prevUrlLoaded.contains("facebook.com") && prevUrlLoaded
					.contains("oauth/read")))
					&& lowerUrl.matches("(?sim)^https?://.{0,10}disqus.com/_ax/facebook/complete.*")) {
				if (lowerUrl.contains("error"))
					removeCookies();
				showComments();
			} else {
				// When the built thread page itself finishes, history is dropped, so canGoBack is
				// false and Back goes to the activity.
				if (f1readerURL.length() != 0 && mWebView != null && lowerUrl.startsWith(f1readerURL)) {
					mWebView.clearHistory();
				}
			}

			// Set after the checks, so they compare against the page before this one.
			prevUrlLoaded = lowerUrl;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (dbg)
				Log.d("Alex", "Comments shouldInterceptRequest: " + url);
			// Ad requests get an empty response and are never fetched.
			if (url.toLowerCase().contains("disqusads.com"))
				return new WebResourceResponse("", "", null);

			// A logout request clears cookies whichever page issued it.
			if (url.toLowerCase().startsWith("https://disqus.com/logout/"))
				removeCookies();
			return super.shouldInterceptRequest(view, url);
		}
	}

	public void showProgressDialog(Context context) {
		showProgressDialog(context, "Loading...");
	}
	
	/**
	 * Each call creates a new dialog and replaces the reference. Cancelling the dialog cancels the
	 * running feed request.
	 */
	public void showProgressDialog(Context context, String msg) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (dbg)
					Log.d("Cancel", "Progress Dialog cancelled");
				if (currentTask != null)
					currentTask.cancel(true);
				if (getActivity() instanceof ArticleActivity)
					;
			}
		});
		progressDialog.setMessage(msg);
		progressDialog.show();
	}
	
	@Override
	public void onStop() {
		if (dbg)
			Log.d("Alex", "onStop CommentsFragment");
		if (mWebView != null) {
		    mWebView.clearFocus();
		}
		super.onStop();
	}

	@Override
	public void onPause() {
		if (dbg)
			Log.d("Alex", "onPause CommentsFragment");
		super.onPause();
	}

	/**
	 * Cancels the request and dialog, then destroys the WebView. mWebView becomes null, which
	 * onStop and resetFocus guard against.
	 */
	@Override
	public void onDestroy() {
		cancel();
		if (mWebView != null) {
		    mWebView.stopLoading();
		    mWebView.destroyDrawingCache();
		    if (dbg)
				Log.d("Alex", "onDestroy CommentsFragment" + getId());
		    mWebView.destroy();
		    mWebView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		if (dbg)
			Log.d("Alex", "onAttach CommentsFragment");
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		if (dbg)
			Log.d("Alex", "onDetach CommentsFragment");
		super.onDetach();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// WebView history is saved only on tablets; the init flag is always saved.
		if (F1Reader.isTablet() && mWebView != null)
			mWebView.saveState(outState);
		outState.putBoolean("init", init);
	}

	public void cancel() {
		if (dbg)
			Log.d("Alex", "cancel");
		if (currentTask != null)
			currentTask.cancel(true);
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	public Intent getShareIntent() {
		return shareIntent;
	}

	public void setShareIntent(Intent shareIntent) {
		this.shareIntent = shareIntent;
	}

	/**
	 * CookieManager is app-wide, so this clears every site's cookies for all WebViews in the app.
	 * The null callbacks mean completion is not awaited.
	 */
	public void removeCookies() {
		if (dbg)
			Log.v("Alex", "removeCookies");
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookies(null);
		cookieManager.removeSessionCookies(null);
	}

	/**
	 * Toggling focusable off and on drops the view's focusable state and restores it.
	 */
	public void resetFocus() {
		if (mWebView != null) {
			mWebView.setFocusable(false);
			mWebView.setFocusable(true);
		}
	}

	/**
	 * Needs mWebView and an attached fragment. The base URL joins genUrl(title), a dash and the
	 * id, for example some-title-4567 under the news path. If genUrl throws, only the id is used.
	 */
	public void showComments() {
		if (f1reader == null)
			f1reader = (F1Reader) getActivity().getApplication();
		try {
			f1readerURL = "http://www.racenews.example/news/" + f1reader.genUrl(title) + "-" + f1rurl;
		} catch (Exception e) {
			f1readerURL = "http://www.racenews.example/news/" + f1rurl;
		}
		if (dbg)
			Log.v("Alex", "f1readerURL: " + f1readerURL);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		// A zero resource value leaves the WebView's default scale.
		int defaultZoom = getResources().getInteger(R.integer.defaultCommentZoom);
		if (defaultZoom != 0)
			mWebView.setInitialScale(defaultZoom);
		String data = "<style type=\"text/css\">";
		if (F1Reader.theme != 0) {
			data += "a{color: white}body{background-color: #121416;color: white;}iframe:not([src]),iframe[src*=\"ads-iframe\"]{display: none}";
		}
		else
			data += "a{color: #000}body{background-color: #F0F0F0}iframe:not([src]),iframe[src*=\"ads-iframe\"]{display: none}";
		// The title is HTML-encoded for the heading and escaped by jsText for the single-quoted
		// script string. f1rurl is written unquoted as the identifier value.
		data += "</style>" + "<h2>" + TextUtils.htmlEncode(title)
				+ "</h2><div style=\"padding:0 0 50px\" id=\"disqus_container\"><div id=\"disqus_thread\"></div></div><script type=\"text/javascript\">var disqus_shortname = 'f1reader';var disqus_color_scheme = 'dark';var disqus_title = '"
				+ jsText(title)
				+ "';var disqus_identifier = "
				+ f1rurl
				+ ";(function() {"
				+ "var dsq = document.createElement('script'); dsq.type = 'text/javascript'; dsq.async = true;"
				+ "dsq.src = 'http://' + disqus_shortname + '.disqus.com/embed.js';"
				+ "(document.getElementsByTagName('head')[0] || document.getElementsByTagName('body')[0]).appendChild(dsq);"
				+ "})();</script>";
		data += "<a id=\"fl\" href=\"http://www.racenews.example/logout\" ";
		data += "style=\"";
		if (F1Reader.theme != 0)
			data += "color:rgba(255,255,255,.5);";
		else
			data += "color: #7f919e;";
		data += "font-weight:600;float:right;text-decoration:none;font-size:13px;margin-bottom:10px\">Force Logout</a>";
		
		// Third-party cookies let the embedded frames keep a sign-in.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptThirdPartyCookies(mWebView, true);
		mWebView.setWebViewClient(new CustomWebViewClient());
		mWebView.setWebChromeClient(new CustomWebChromeClient());
		if (dbg)
			NestedWebView.setWebContentsDebuggingEnabled(true);
		// The base URL gives the generated page the article's address as its origin. History is
		// cleared right after loading so Back finds no earlier page.
		mWebView.loadDataWithBaseURL(f1readerURL, data, "text/html; charset=utf-8", "UTF-8", null);
		mWebView.clearHistory();
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		mWebView.requestFocus();
	}

	/**
	 * Shows another article's thread using the given title and id. f1rurl and the field
	 * f1readerURL stay unchanged, so link checks still compare against the original article.
	 * Clients, zoom and history are left as they were. The stylesheet hides every iframe from the
	 * third child on.
	 */
	public void showOtherComments(String title, String f1id) {
		if (f1reader == null)
			f1reader = (F1Reader) getActivity().getApplication();
		String f1readerURL;
		try {
			f1readerURL = "http://www.racenews.example/news/" + f1reader.genUrl(title) + "-" + f1id;
		} catch (Exception e) {
			f1readerURL = "http://www.racenews.example/news/" + f1id;
		}
		String data = "<style type=\"text/css\">";
		if (F1Reader.theme != 0)
			data += "a{color: white}body{background-color: #121416;color: white;}iframe:nth-child(n+3){display: none}";
		else
			data += "a{color: #000}body{background-color: #F0F0F0}iframe:nth-child(n+3){display: none}";
		data += "</style>" + "<h2>" + TextUtils.htmlEncode(title)
				+ "</h2><div id=\"disqus_container\"><div id=\"disqus_thread\"></div></div><script type=\"text/javascript\">var disqus_shortname = 'f1reader';var disqus_title = '"
				+ jsText(title)
				+ "';var disqus_identifier = "
				+ f1id
				+ ";(function() {"
				+ "var dsq = document.createElement('script'); dsq.type = 'text/javascript'; dsq.async = true;"
				+ "dsq.src = 'http://' + disqus_shortname + '.disqus.com/embed.js';"
				+ "(document.getElementsByTagName('head')[0] || document.getElementsByTagName('body')[0]).appendChild(dsq);"
				+ "})();</script>";
		data += "<a id=\"fl\" href=\"http://www.racenews.example/logout\" ";
		data += "style=\"";
		if (F1Reader.theme != 0)
			data += "color:rgba(255,255,255,.5);";
		else
			data += "color: #7f919e;";
		data += "font-weight:600;float:right;text-decoration:none;font-size:13px;margin-bottom:10px\">Force Logout</a>";
		mWebView.loadDataWithBaseURL(f1readerURL, data, "text/html; charset=utf-8", "UTF-8", null);
	}

	private static String jsText(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\'': sb.append("\\'"); break;
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}

	public boolean isInit() {
		return init;
	}

	/**
	 * Lets the host force a rebuild, or skip one, on the next onCreateView.
	 */
	public void setInit(boolean init) {
		this.init = init;
	}
	
}
