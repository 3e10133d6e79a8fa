/*
 * Shows one news article in a NestedWebView and downloads its HTML on a background AsyncTask while
 * a horizontal ProgressDialog tracks progress. downloadArticle cancels any running task and starts
 * a DownloadTask, which fetches and decompresses the page; onPostExecute wraps the text in a
 * NewsArticle and hands it to displayArticle. displayArticle and reloadWebView render either the
 * modified smart-view HTML or the original, with JavaScript, margins, layout and font size taken
 * from the F1Reader application settings. CustomWebViewClient intercepts every link and sends it
 * to an external app, to ImageActivity, or back through downloadArticle into this same fragment,
 * setting canGoBack for the Back key.
 */
package org.telvonia.f1readerapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

/**
 * Cloneable lets cloneFragment use Object.clone, which makes a shallow copy that shares the
 * WebView, article, task and dialog references with this instance.
 */
public class ArticleFragment  extends Fragment implements Cloneable  {
    /**
     * Assigned in onAttach, onCreateView, onResume and downloadArticle, and set to null in
     * onDestroy, so CustomWebViewClient fetches the Activity again when it finds null.
     */
    Activity context;
    /**
     * Connection of the latest download, written by downloadUrl on the background thread.
     */
    HttpURLConnection conn;
    /**
     * Created once and reused, so the loaded page survives when the fragment's view is recreated.
     */
    NestedWebView mWebView;
    private Intent shareIntent;
    F1Reader f1reader;
    /**
     * Also read by onPostExecute to build the NewsArticle, by CustomWebViewClient for the site
     * check, and by the Back key handler for its "#1" suffix test.
     */
    String urlString = "";     // for last url to close offline if opened
    /**
     * The last displayed article; displayArticle(null) and reloadWebView render this one again.
     */
    NewsArticle article = null;
    /**
     * True only after a link was followed inside the WebView; the Back key handler uses it once
     * and resets it.
     */
    boolean canGoBack = false;
    AsyncTask<String, Integer, String> currentTask = null;            // allow canceling if task is still running
    private boolean dbg = false;
    private long imageFullScreenTime = 0; // to avoid opening an image twice in quick succession
    /**
     * Starts EMPTY; the download task sets LOADED, FAILED or CANCELLED.
     */
    State state = State.EMPTY;
    /**
     * True renders article.getModified() as UTF-8 in single-column layout; false renders
     * article.getOriginal() in the article's own encoding.
     */
    public boolean smartview = false;
    /**
     * Replaced on each showProgressDialog call, updated by onProgressUpdate and closed only
     * through dismissDialog.
     */
    ProgressDialog progressDialog = null;

    /**
     * One client shared by every load; created lazily in onCreate or setWebViewClient.
     */
    private CustomWebViewClient mWebViewClient;

    enum State{IDLE, EMPTY, LOADED, FAILED, CANCELLED}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if(dbg) Log.d("Kuba", "ArticleFragment() onActivityCreated");

        // Touch focus stays off until shouldOverrideUrlLoading follows a link and turns it on.
        if (mWebView != null)
            mWebView.setFocusableInTouchMode(false);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application object provides the view settings, the debug flag and the last article
        // arguments used throughout this class.
        f1reader = (F1Reader) getActivity().getApplication();
        dbg = f1reader.isDbg();
        if(dbg) Log.d("Kuba", "ArticleFragment() onCreate");
        // An existing client is kept, so a reused instance does not get a second one.
        if (mWebViewClient == null)
            mWebViewClient = new CustomWebViewClient();
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(dbg) Log.d("Kuba", "ArticleFragment() onCreateView");

        context = getActivity();

        // Built only on the first call; later calls detach the existing WebView from its old
        // parent and return it again.
        if(mWebView == null) {
            mWebView = new NestedWebView(context);
            // Any nonzero theme value gives a black page background.
            if ((F1Reader.theme != 0))
                mWebView.setBackgroundColor(Color.BLACK);
            mWebView.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only Back presses that come after an in-article link are consumed here; any
                    // other key, or Back with canGoBack false, returns false so the Activity
                    // handles it.
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && canGoBack) {
                        // Reset first so the next Back press falls through to the Activity.
                        canGoBack = false;
                        String urlReturn = null;
                        if(f1reader.getLastArticleArgs() != null) urlReturn = f1reader.getLastArticleArgs().getString("url");
                        if((urlReturn == null) || (urlReturn.length() == 0) || urlString.endsWith("#1")) {
                            context.onBackPressed();
                        }
                        else downloadArticle(urlReturn, context);
                        return true;
                    }
                    return false;
                }
            });
            // A fragment that already holds an article redraws it into the new WebView.
            if (this.article != null) {
                displayArticle(null);
            }
        }
        else {
            // A view that still has a parent cannot be added to a new container, so the old parent
            // is emptied before the WebView is returned.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if(parent != null)
                if(parent.getChildCount()>0)
                    parent.removeAllViews();            // clear WebView from $container
        }
        return mWebView;
    }

    @Override
    public void onStart() {
        if(dbg) Log.d("Kuba", "onStart ArticleFragments");

        super.onStart();
    }

    /**
     * Shows the dialog first, then stores urlString, which onPostExecute and CustomWebViewClient
     * read later.
     */
    public void downloadArticle(String urlString, Activity activity) { // read News Article from url
        context = activity;
        showProgressDialog(context);

        this.urlString = urlString;
        if(dbg) Log.d("Kuba", "downladArticle - url:" + urlString);

        // cancel(true) also interrupts the old task's thread, and its read loop stops at the next
        // isCancelled check.
        if (currentTask != null) {
            if(dbg) Log.d("Cancel", currentTask.hashCode() + "currentTaskCANCEL ");
            currentTask.cancel(true);
        }
        // A fresh task is needed each time because an AsyncTask can execute only once.
        currentTask = new DownloadTask();
        currentTask.execute(urlString);
    }

    public void clearArticle() {
        if(dbg) Log.d("Kuba", "clearArticle");
        // Only the view is emptied; the stored article is kept for later redisplay.
        if(mWebView != null)
            mWebView.loadUrl("about:blank");
    }

    public void setWebViewClient() {
        if(mWebView != null) {
            if (mWebViewClient == null)
                mWebViewClient = new CustomWebViewClient();
            mWebView.setWebViewClient(mWebViewClient);
        }
    }

    /**
     * A null argument redisplays the stored article, so it needs mWebView, and also a non-null
     * article in that case; a non-null argument replaces the stored article.
     */
    public void displayArticle(final NewsArticle newOne) { // show Article in WebView
        if(dbg) Log.d("Kuba", "displayArticle");
        smartview = f1reader.isSmartView();

        // null means redisplay the stored article
        NewsArticle art = newOne;
        if(newOne == null) art = article;
        else article = newOne;

        // The old page is blanked before the new settings and content apply.
        mWebView.loadUrl("about:blank");
        // Set properties for WebView setting - smartview is stored locally
        final WebSettings webSetting = mWebView.getSettings();

        // JavaScript runs only when both smart view and NewsArticle.js are on.
        webSetting.setJavaScriptEnabled(smartview && NewsArticle.js); // don't use JS on original view
        // 16 is only a fallback; setFont overrides it when the stored index is between 1 and 5.
        webSetting.setDefaultFontSize(16);
        webSetting.setDomStorageEnabled(true);

        mWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        mWebView.clearSslPreferences();

        webSetting.setLoadsImagesAutomatically(f1reader.showImages());
        mWebView.setWebViewClient(mWebViewClient);

        try {
            // Remote WebView debugging is enabled only for debuggable builds, and any exception is
            // ignored so display goes on.
            int flags = getActivity().getApplicationInfo().flags;
            if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                NestedWebView.setWebContentsDebuggingEnabled(true);
        } catch (Exception e) {}

        // Add margins if set in preferences
        if(smartview) {
            // The hasIncMargins check means decMargins is called only on an article that was
            // widened earlier.
            if(f1reader.incMargins()) art.incMargins();
            else if(art.hasIncMargins()) art.decMargins();
        }
        // Load url or html into WebView
        mWebView.loadDataWithBaseURL(art.getBaseUrl(), smartview ? art.getModified() : art.getOriginal(), "text/html", smartview ? "UTF-8" : art.getEncoding(), null);
        // Called after loading so the preference font size replaces the 16 set above.
        setFont();
        if(smartview) webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        else webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // Closes the dialog that downloadArticle opened.
        dismissDialog();
        if(dbg) Log.d("Kuba", "displayArticle - OK");
    }

    /**
     * Unlike displayArticle, this does nothing when the WebView or the article is null, and it
     * leaves the WebViewClient, the font and the previous page untouched.
     */
    public void reloadWebView(boolean sv) {   // Reload text or original view from stored article
        smartview = sv;
        if((mWebView != null) && (article != null)) {
            final WebSettings webSetting = mWebView.getSettings();
            webSetting.setLoadsImagesAutomatically(f1reader.showImages());
            webSetting.setJavaScriptEnabled(smartview && NewsArticle.js); // don't use JS on original view

            // Apply margin preference in smart view
            if(smartview) {
                if(f1reader.incMargins()) article.incMargins();
                else if(article.hasIncMargins()) article.decMargins();
            }
            // Original HTML keeps the article's own encoding; smart-view HTML is always passed as
            // UTF-8.
            mWebView.loadDataWithBaseURL(article.getBaseUrl(), smartview ? article.getModified() : article.getOriginal(), "text/html", smartview ? "UTF-8" : article.getEncoding(), null);

            if(smartview) mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            else mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        }
    }

    /**
     * Renders a small page with the title and a linked play icon whose background is a thumbnail;
     * the link goes back through CustomWebViewClient.
     */
    public void displayVideo(String urlString, String title, Context context)
    {
        if(dbg) Log.d("Kuba", "displayVideo - " + title);
        String style = "style=\"padding: 58px 88px; ";
        // Takes the 11 characters from index 31 of the URL, so a URL shorter than 42 characters
        // throws StringIndexOutOfBoundsException.
        String bgStyle = "background:url(http://i3.ytimg.com/vi/" + urlString.substring(31, 42) + "/0.jpg);"+
             "background-size:240px 180px;background-repeat:no-repeat;\"";

        String html = "<h1>" + title + "</h1><br/>" +
                "<center><a href=\"" + urlString + "\"><img " + style + bgStyle +" src=\"ic_media_play.png\" /></a></center>";

        // A WebView created here is not attached to any layout.
        if(mWebView == null)
            mWebView = new NestedWebView(context);

        dismissDialog();
        // The asset base URL lets the relative play-icon source load from the app's assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    // set font size
    private void setFont() {
        // The preference is stored as a string index, "3" by default; each step moves the size by
        // 2 around R.integer.defaultFont. Index 5 gives defaultFont + 4, index 1 gives defaultFont
        // - 4, other numbers leave the size unchanged, and non-numeric text throws
        // NumberFormatException.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "fontSize";

        int index = Integer.valueOf(sharedPref.getString(key, "3"));
        switch (index) {
            case 5: mWebView.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.defaultFont) + 4); break;
            case 4: mWebView.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.defaultFont) + 2); break;
            case 3: mWebView.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.defaultFont)); break;
            case 2: mWebView.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.defaultFont) - 2); break;
            case 1: mWebView.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.defaultFont) - 4); break;
        }
    }

    /**
     * The context is cast to Activity, so passing any other Context throws ClassCastException.
     */
    public void showProgressDialog(Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The listener does nothing, so cancelling the dialog with Back leaves the download
        // running.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
            }
        });
        progressDialog.setMessage("Loading...");
        // For a finishing Activity the dialog is created and stored but never shown.
        if (!((Activity) context).isFinishing()) {
            progressDialog.show();
            // With the default maximum of 100, a progress of 42 reads "42%".
            progressDialog.setProgressNumberFormat("%1d%%");// % character is not allowed unless this format is used
        }
    }

    /**
     * If cloning fails, this same instance is returned, so callers always get a usable fragment.
     */
    public ArticleFragment cloneFragment() {
        try {
            return (ArticleFragment) super.clone();
        } catch (CloneNotSupportedException e) {
            Log.e("Kuba", "Cloning not allowed.");
            return this;
        }
    }

    /*  Android life cycle handling
    *   Notes:
    *   When Activity starts, order is: OnAttach/onCreate/onCreateView/onViewCreated/onActivityCreated (Fragment)
    *                             then onCreate/onStart/onResume (Activity)
    *   */



    @Override
    public void onPause()
    {
        if(dbg) Log.d("Kuba", "onPause ArticleFragment");
        super.onPause();
        // The WebView is paused after the fragment and resumed in onResume.
        if(mWebView != null) mWebView.onPause();
    }

    @Override
    public void onResume()
    {
        this.context = getActivity();       // needed in case context is null for WebView
        super.onResume();
        if (mWebView != null)
            mWebView.onResume();
    }

    @Override
    public void onStop()
    {
        if(dbg) Log.d("Kuba", "onStop ArticleFragment");
        // Removes any child views the WebView holds when the fragment stops.
        if (mWebView != null)
            mWebView.removeAllViews();
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        if(dbg) Log.d("Kuba", "onDestroy ArticleFragment" + this.toString());
        // Any page load in progress is stopped, the Activity reference is dropped and the dialog
        // is closed before the fragment is destroyed.
        if (mWebView != null) {
            mWebView.destroyDrawingCache();
            mWebView.stopLoading();
        }
        context = null;
        dismissDialog();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        if(dbg) Log.d("Kuba", "onAttach ArticleFragment");
        this.context = (Activity) context;   // make sure context is not null for WebViewClient!
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        if(dbg) Log.d("Kuba", "onDetach ArticleFragment");
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if(dbg) Log.d("Kuba", "onSaveInstanceState ArticleFragment");
        super.onSaveInstanceState(outState);
        // WebView state is saved only on tablets.
        if(F1Reader.isTablet() && mWebView != null) {
            mWebView.saveState(outState);
            outState.putString("a", "a");                    // needed to return not EMPTY in restoreState
        }
    }

    /**
     * The result is the page HTML, a title for video URLs, or null on failure. contentLength holds
     * the expected byte count for percentages; downloadUrl sets it from the response, and
     * DownloadWebsite guesses it when it is missing.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * -1 from getContentLength means no header; gzip responses are scaled up to approximate
         * the decompressed size.
         */
        private int contentLength;

        @Override
        protected String doInBackground(String... urls) {
            // Only closing the stream can throw IOException here; other failures are caught inside
            // and give null.
            try {
                return DownloadWebsite(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Updates are dropped when no dialog is showing.
            if ((progressDialog != null) && progressDialog.isShowing())
                progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (!this.isCancelled()) {                               // don't finish if task cancelled
                if (dbg)
                    Log.d("Kuba", "onPostExecute - urlString: " + urlString);

                // getResources needs an attached fragment; when it is detached, the result is
                // discarded and the state becomes FAILED.
                if (isAdded()) {
                    // A NewsArticle is built even from a null result, but the state becomes LOADED
                    // only for non-null text; otherwise it keeps what the download set.
                    final NewsArticle art = new NewsArticle(result, urlString, getResources().getBoolean(R.bool.isTablet));
                    displayArticle(art);
                    if (result != null) state = State.LOADED;
                    f1reader.setArticleFragment(ArticleFragment.this);  //  Store reference to ArticleFragment, after recreate or orientationChange
                }
                else {          //  fragment not added - only close the dialog and mark as failed
                    dismissDialog();
                    if (dbg)
                        Log.d("Kuba", "onPostExecute failed because ArticleFragment was not Added " + ArticleFragment.this.toString());
                    state = State.FAILED;
                }
            }
            else {
                dismissDialog();  //Only remove the dialog if one is showing
                if (dbg) Log.d("Kuba", hashCode() + "TaskFinished but cancelled");
            }
        }

        /**
         * This function executes when the task is cancelled
         */
        @Override
        protected void onCancelled() {
            if (dbg) Log.d("Kuba", hashCode() + "onCancelled");
            // Runs on the UI thread after cancel; it marks the state and closes the dialog instead
            // of displaying anything.
            state = State.CANCELLED;
            dismissDialog();  //Only remove the dialog if one is showing
            super.onCancelled();
        }


        private String DownloadWebsite(String strFromUrl) throws IOException {
            InputStream is = null;
            String ret = null;

            // YouTube handled on separate view, display simple screen with video still as thunbnail and click to open in Youtube
            if (strFromUrl.startsWith("http://www.youtube.com")) {
                try {
                    if(!isAdded()) {
                        // Waits 100 ms, then another 200 ms if needed, so up to 300 ms, for the
                        // fragment to be added; an interrupt skips both the wait and the progress
                        // update.
                        Thread.sleep(100);                          // in case ArticleFragment not yet added, pause for 100ms or 200ms
                        if(!isAdded()) Thread.sleep(200);
                    }
                    publishProgress(100);
                }
                catch (InterruptedException ex) {}
                // set FeedFragment title first, on tablet f1reader can be null!
                if(f1reader == null) f1reader = (F1Reader) context.getApplication();
                // getLastArticleArgs must be non-null here; the stored title becomes the result
                // text, with "YouTube Video" as fallback.
                if(f1reader.getLastArticleArgs().getString("title") != null)
                    return f1reader.getLastArticleArgs().getString("title");
                return "YouTube Video";
            }

            // The whole body is buffered in memory before decoding.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = 0, totalLength = 0;

            try {
                is = downloadUrl(strFromUrl);
                // Example: with no Content-Length on an unlisted host the guess is 110000, so
                // after 55000 bytes the bar shows 50.
                if(this.contentLength < 0) {  // if Content-Length is not set, try to take a best guess on size
                    if(strFromUrl.contains("pitpass.com")) this.contentLength = 40000;
                    else if(strFromUrl.contains("times.co")) this.contentLength = 14000;
                    else if(strFromUrl.contains("f1technical.net")) this.contentLength = 36000;
                    else if(strFromUrl.contains("crash.net")) this.contentLength = 105000;
                    else if(strFromUrl.contains("motorsportweek.com")) this.contentLength = 150000;
                    else if(strFromUrl.contains("espn.co")) this.contentLength = 130000;
                    else if(strFromUrl.contains("thecheckeredflag.co")) this.contentLength = 115000;
                    else this.contentLength = 110000;
                }

                // Convert the InputStream into a string
                if (is != null) {
                    // The charset is chosen by host name, not from the Content-Type header; two
                    // listed hosts use ISO-8859-1.
                    final String encode;
                    if (strFromUrl.contains("times.co") || strFromUrl.contains("pitpass.com"))
                        encode = "ISO-8859-1";
                    else encode = "UTF-8";
                    // Closing this reader closes the wrapped stream, although the loop reads the
                    // raw stream directly.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, encode), 1024);

                    // Read from the stream in bytes
                    while ((length = is.read(buffer)) > 0) {
                        // downloadArticle cancels this task when it starts a new one, which stops
                        // this loop at its next read.
                        if(isCancelled()) break;        // handle cancelling
                        // The bytes are kept and decoded as a whole at the end, so a multi-byte
                        // character split across two chunks is joined again.
                        bytes.write(buffer, 0, length);
                        // Counts bytes after decompression, so gzip sizes are scaled in
                        // downloadUrl.
                        totalLength += length;
                        // Example: with contentLength 40000 and 10240 bytes read, 10240 × 0.0025 =
                        // 25.6 gives 25; an underestimated size can push the value past 100.
                        publishProgress((int) ((totalLength * (100.0 / this.contentLength))));
                    }
                    reader.close();
                    // Decoding the whole buffer at once uses the charset chosen above.
                    ret = bytes.toString(encode);
                }
            } catch (Exception e) {
                // Any read failure marks the state FAILED and returns null; the finally block
                // still closes the stream.
                state = State.FAILED;
                e.printStackTrace();
                return null;
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            // Logs the decoded size in thousands of characters, or a marker when nothing was read.
            if(dbg) Log.d("Data", ((ret != null)?(ret.length() / 1024.0):"out == null") + " - " + strFromUrl);

            return ret;
        }

        /**
         * Returns a stream positioned at the decompressed body, or null on 304 or on any
         * exception, which also sets the state to FAILED.
         */
        private InputStream downloadUrl(String urlString) {
            URL url;
            InputStream inputStream = null;

            try {
                url = new URL(urlString);
                int sdkInt = android.os.Build.VERSION.SDK_INT;

                // Replaces the process-wide default SSL socket factory, so every later
                // HttpsURLConnection uses it too.
                if(sdkInt <= Build.VERSION_CODES.LOLLIPOP && urlString.contains("skysports"))        // certificate workaround, only for 21 and less
                    useDefaultTlsContext();

                conn = (HttpURLConnection) url.openConnection();

                // mobileConnected is a static flag of NewsReaderActivity, read here on the
                // background thread.
                if(NewsReaderActivity.mobileConnected) {                // increase reading timeout if not on WiFi
                    conn.setReadTimeout(60000);
                    conn.setConnectTimeout(60000);
                }
                else {
                    conn.setReadTimeout(15000);                         // add some timeouts to avoid hanging
                    conn.setConnectTimeout(15000);
                }
                // This is a static setting that applies to every HttpURLConnection in the process.
                HttpURLConnection.setFollowRedirects(true);
                conn.setUseCaches(false);
                // Compressed bodies are accepted; the branches below unwrap them according to
                // Content-Encoding.
                conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

                // Every host except those containing "gpupdate" gets a fixed browser User-Agent.
                if(!urlString.contains("gpupdate")) conn.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.124 Safari/537.36");

                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                // require to check if URL contains POST elements
                if(urlString.contains("pitpass.com") && urlString.contains("fes_page=")) {
                    // Pulls the page number out of the URL, e.g. "…?fes_page=2#1" gives "2", and
                    // sends it as a form body in a POST.
                    String page = urlString.replaceFirst("(?sim)^.*?fes_page=([0-9]*?)(#1)?$", "$1");
                    conn.setRequestMethod("POST");
                    //e.g. /2710/2500-20140827-x?fes_page=2#31

                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.writeBytes("fes_page=" + page);
                    wr.flush();
                    wr.close();
                }
                conn.connect();

                String enc = conn.getContentEncoding();
                String type = conn.getContentType();
                // For compressed responses this is the compressed size.
                this.contentLength = conn.getContentLength();
                if(dbg) Log.d("Data", this.contentLength + " <- contentLength");

                // A 304 response gives null without marking the state FAILED.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {			// for Not Modified - return null and cancel
                    conn.disconnect();
                    return null;
                }

                // The loop counts decompressed bytes, so the compressed length is scaled: 20000
                // becomes 80000 for one host and 100000 for others. A missing length of -1 stays
                // negative, so the size guess still applies.
                if (enc != null && enc.equalsIgnoreCase("gzip")) {
                    if(dbg) Log.d("Data", type +  "gzipped");
                    inputStream = new GZIPInputStream(conn.getInputStream());
                    if(urlString.contains("bbc.co"))
                        this.contentLength *= 4;
                    else
						this.contentLength *= 5;
                }
                else if(enc != null && enc.equalsIgnoreCase("deflate")) {
                    if(dbg) Log.d("Data", type +  "deflated");
                    // HTTP deflate is zlib-wrapped, which the default Inflater expects.
                    inputStream = new InflaterInputStream(conn.getInputStream());
                }
                else {
                    if(dbg) Log.d("Data", type +  "not compressed");
                    // getInputStream throws for a 404, so for that host the error page body is
                    // read instead.
                    if(urlString.contains("forumula1.com") && (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND))  // don't throw exception if URL does not work
                        inputStream = conn.getErrorStream();
                    else inputStream = conn.getInputStream();
                }
            } catch (Exception e) {
                state = State.FAILED;
                e.printStackTrace();
            }
            // inputStream is null if Failed
            return inputStream;
        }

        // Set up a fresh TLS context with the platform's default trust for Skysports on Android 5.0 and below

        private void useDefaultTlsContext() {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null managers select the platform default key and trust managers; a failure is
                // printed and the earlier default factory stays in place.
                context.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(
                        context.getSocketFactory());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Interrupts any running task, whose onCancelled then sets CANCELLED, and closes a showing
     * dialog.
     */
    public void cancel() {
        if(dbg) Log.d("Kuba", "cancel");
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        dismissDialog();
    }

    /**
     * Closes the dialog only while it is showing.
     */
    public void dismissDialog () { dismissDialog(true); }

    public void dismissDialog (boolean all) {
        // With all true this closes only a showing dialog; with all false it closes only a dialog
        // that exists but is not showing.
        if (progressDialog != null && progressDialog.isShowing() == all) {
            try {
                // Exceptions from dismiss are ignored, so closing never fails the caller.
                progressDialog.dismiss();
            } catch (Exception ex)  {};
        }
    }

    /**
     * shouldOverrideUrlLoading always returns true, so the WebView never navigates by itself; each
     * link opens outside, in ImageActivity, through downloadArticle, or not at all.
     */
    final class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            if (dbg) Log.v("Kuba", "Article is loading: " + urlString);

            boolean external;
            try {
                // The site check uses the current article URL, not the clicked link; any exception
                // counts as not external.
                external = NewsArticle.getSiteID(ArticleFragment.this.urlString) == 99;
            }
            catch(Exception e) {
                external = false;
            }
            if(!external) {
                // Otherwise, links go external only in original view when the force-external
                // preference is on.
                external = !f1reader.isSmartView() && f1reader.isForceExternalNormal();
            }

            if (context == null) context = getActivity();            // get Activity to fix NullPointer when installed, back pressed, reopen app

            // Open Google Play, YouTube, Twitter or Instagram URLs in external app
            if (urlString.startsWith("http://www.youtube.com") || urlString.startsWith("https://www.youtube.com") ||
                    urlString.startsWith("https://twitter.com") || urlString.startsWith("https://instagram.com")  ||
                    urlString.startsWith("https://www.instagram.com") ||
                    urlString.startsWith("https://www.twitter.com") || urlString.startsWith("market://details?id=org.telvonia.") ||
                    external) {

                Uri url = Uri.parse(urlString);
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                // The intent starts only when some activity can handle it; otherwise the click is
                // ignored, which avoids ActivityNotFoundException.
                if (context != null)
                    if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
                        context.startActivity(intent);
            }
            // Open image in ImageActivity
            else if (urlString.matches("(?i).*(jpeg|jpg|png|webp)(\\?[^/]*)?$")) {

                // The pattern matches, case-insensitively, URLs ending in jpeg, jpg, png or webp,
                // optionally followed by a query without "/"; "a.JPG?w=600" matches, "a.jpg/page"
                // does not.
                if (context != null) {
                    Intent intentWebImageBrowser = new Intent(context, ImageActivity.class);
                    Bundle urlBundle = new Bundle();
                    urlBundle.putString("url", urlString);
                    intentWebImageBrowser.putExtras(urlBundle);

                    // An image opened less than 1000 ms after the previous one is ignored.
                    if (imageFullScreenTime + 1000 < System.currentTimeMillis()) {
                        imageFullScreenTime = System.currentTimeMillis();
                        context.startActivity(intentWebImageBrowser);
                    }
                }
            }
            // Open URL in WebView
            else if(NewsArticle.allowUrl(urlString)) {
                // Links that fail allowUrl fall through and load nothing; allowed ones load in
                // place, and canGoBack lets Back return to the stored article.
                mWebView.setFocusableInTouchMode(true);
                downloadArticle(urlString, context);
                canGoBack = true;
            }
            return true;
        }
    }

    /**
     * The share intent is only stored here and handed back unchanged.
     */
    public Intent getShareIntent() { return shareIntent;}
    public void setShareIntent(Intent intent) { this.shareIntent = intent;}
}
