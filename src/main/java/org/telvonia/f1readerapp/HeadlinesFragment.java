/*
 * Shows a paged list of headlines, fetched as XML over HTTP or read from the local favorites
 * database, inside a swipe-to-refresh list. setCategory and loadCategory choose the feed URL in
 * categoryUrl. loadHeadlines fetches page 1, and addHeadlines fetches the next page when the
 * scroll listener nears the end of the list; each starts a DownloadXmlTask and first cancels the
 * one already running. The task's background step goes through loadXmlFromNetwork and downloadUrl,
 * which retry and can switch to a backup host. Its UI-thread step either replaces categoryList or
 * appends deduplicated items, then marks favorites and updates the footer and state. Context menu
 * actions add or remove favorites and report each change to the host through
 * OnNewActionRequiredListener.
 */
package org.telvonia.f1readerapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Headlines fragment which displays a list of headlines that are dynamically
 * added once user scroll's to the end of the current list of headlines
 */
@SuppressWarnings("ALL")
public class HeadlinesFragment extends ListFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Number of download attempts per load in downloadUrl; for page 1, the attempt that reaches
	 * this count goes to the backup host.
	 */
	private final int MAX_RETRIES = 3;
	private final String FAV_TAG = "favs";
    /**
     * Base URL of the current category, rebuilt by setCategory; when it holds FAV_TAG, the task
     * reads the favorites database instead of the network.
     */
    private String categoryUrl = "http://feeds.example/freerss/f1r?";

    /**
     * Kept as a field so a retry and onDestroy can disconnect the most recent connection.
     */
    HttpURLConnection conn;
    OnHeadlineSelectedListener mHeadlineSelectedListener = null;
    NewsReaderActivity activity;
    F1Reader f1reader;
    LazyAdapter mListAdapter;
    CategoryList categoryList;
	/**
	 * True while the last page held at least 30 items; it controls scroll paging and whether the
	 * loading footer stays.
	 */
	private boolean hasNext = true;
    /**
     * Set by downloadUrl on each attempt and shown as a prefix in the status text.
     */
    private boolean backupServer = false;
    /**
     * Zero means no page 1 has loaded yet, so onStart leaves the status text alone.
     */
    private long lastUpdated = 0;
    /**
     * Attempt counter, reset by loadXmlFromNetwork for each load and raised once per downloadUrl
     * call.
     */
    private int retry = 0;
	View footerView = null;
	ListView listView = null;
	private String searchTag = "f1r";
	private boolean dbg = false;
	/**
	 * 1-based page number; 1 replaces the list, higher pages are appended.
	 */
	int mStart = 1;
	int mArtIndex = 0;
	private ListFragmentSwipeRefreshLayout mSwipeRefreshLayout;
	State state = State.IDLE;
	/**
	 * At most one download is tracked; every new load cancels the previous task first.
	 */
	AsyncTask<String, Void, List<F1ReaderListItem>> currentTask = null;
	/**
	 * Passed to displayArticle once page 1 arrives.
	 */
	boolean refreshArticle = true;
	@Override
	public void onRefresh() {
		// A swipe only forwards to the host activity: when loadPage(false) returns true it calls
		// doRefresh(true), and no download starts here.
		if (activity.loadPage(false))
			activity.doRefresh(true);
	}

	/**
	 * Progress of the current download: RUNNING from onPreExecute, FAILED from a failed attempt or
	 * empty response, DONE or FAILED from onPostExecute, and CANCELLED from either cancel path.
	 */
	enum State {
		IDLE,
		RUNNING,
		CANCELLED,
		FAILED,
		DONE
	}

	// The ListFragmentSwipeRefreshLayout that detects swipe gestures and
	// triggers callbacks in the OnRefreshListener
	private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
		public ListFragmentSwipeRefreshLayout(Context context) {
			super(context);
		}
	}

	/**
	 * Define a new interface OnHeadlineSelectedListener that triggers a callback in the host activity
	 */
	@SuppressWarnings({"unused"})
	public interface OnHeadlineSelectedListener {
		// Receives the adapter position of the clicked row.
		void onHeadlineSelected(int position);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The default ListFragment view is kept so that setListShown still works, but its list is
		// swapped for one wrapped in a swipe layout.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		View defaultList = v.findViewById(android.R.id.list);
		// The application object must be F1Reader, otherwise this cast throws.
		f1reader = (F1Reader) getActivity().getApplicationContext();
		dbg = f1reader.isDbg();
		// Create an empty ListView to replace the default one
		listView = new ListView(getActivity());
		// The replacement list reuses android.R.id.list so that getListView and setListShown find
		// it.
		listView.setId(android.R.id.list);
		listView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		listView.setDrawSelectorOnTop(false);

		// The default list's parent must be a FrameLayout, or this cast throws.
		FrameLayout listContainer = (FrameLayout)defaultList.getParent();
		// Remove ListView created by onCreateView()
		listContainer.removeView(defaultList);
		defaultList.setVisibility(View.GONE);
		// The context menu is registered on the new list, and onCreateContextMenu matches it by
		// id.
		registerForContextMenu(listView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last visible row is within padding rows of the end; for example,
				// with first row 20, 9 rows visible and 30 in total, 20 + 2 + 9 = 31 >= 30, so the
				// next page is requested.
				if (firstVisibleItem + padding + visibleItemCount >= totalItemCount) {
					// onScroll fires repeatedly, and requiring DONE stops a second page request
					// while one is still RUNNING.
					if (mListAdapter != null && state == State.DONE) {
						if (hasNext && totalItemCount != 0) {
							activity.doRefresh(true);
							addHeadlines();
						}
					}
				}
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
		});
		mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(getActivity());
		mSwipeRefreshLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mSwipeRefreshLayout.setOnRefreshListener(this);
		// Theme 0 uses the primary app color for the spinner, and any other theme uses black.
		mSwipeRefreshLayout.setColorSchemeColors(
				F1Reader.theme == 0
						? ContextCompat.getColor(getActivity(), R.color.color_primary)
						: Color.BLACK);

		// Add the swipe layout to FrameLayout
		listContainer.addView(mSwipeRefreshLayout, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		if (dbg)
			Log.d("F1Log", "HeadlinesFragment decide on footerView");

		// The loading footer is added only while more pages are expected; loadHeadlines adds it
		// back, and the last page or a failed download removes it.
		footerView= inflater.inflate(R.layout.item_loader, null);
		if (hasNext)
			listView.addFooterView(footerView);
		
		// Assigned last, and the scroll listener, onRefresh and the download task all depend on
		// it.
		activity = (NewsReaderActivity) getActivity();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Keeps this instance across activity recreation, so categoryList, mStart and currentTask
		// survive.
		setRetainInstance(true);
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Initialize views and display the last update time
	 */
	@Override
	public void onStart() {
		super.onStart();
		getListView().setOnItemClickListener(this);
		getListView().setFocusable(false);
		// Restores the status text after the view has been recreated.
		if (lastUpdated != 0)
			updateStatusDisplay(lastUpdated);

		if (dbg)
			Log.d("F1Log", "HeadlinesFragment onStart()");

	}

	/**
	 * Load the starting headlines
	 */
	public void loadHeadlines(boolean refreshArticle) {
		// Resets paging to page 1 and adds the footer back before downloading; the task receives
		// the URL and the page number as a string.
		activity.doRefresh(true);
		mStart = 1;
		hasNext = true;
		// The last page may have removed the footer, and adding it only when absent avoids a
		// duplicate.
		if (this.listView.getFooterViewsCount() == 0)
			this.listView.addFooterView(footerView);
		this.refreshArticle = refreshArticle;
		if (currentTask != null)
			currentTask.cancel(true);
		// Page 1 is requested without a start parameter.
		currentTask = new DownloadXmlTask().execute(categoryUrl, ""+mStart);
	}

	/**
	 * Download and add more headlines to the list of headlines
	 */
	public void addHeadlines() {
		if (currentTask != null)
			currentTask.cancel(true);
		// The page number rises before the request; loadXmlFromNetwork lowers it again when no
		// stream arrives, so the same page is retried on the next scroll. Page 2 requests
		// categoryUrl + "&start=2".
		mStart++;
		currentTask = new DownloadXmlTask().execute(categoryUrl + "&start=" + mStart, ""+mStart);
	}

	public void hideHeadlines() {
		setListShown(false);
	}

	public void showHeadlines() {
		setListShown(true);
	}

	public boolean exist() {
		// True only when an adapter exists and holds at least one item.
		if (mListAdapter == null || mListAdapter.isEmpty())
			return false;
		return true;
	}
	/**
	 * When false, onItemClick ignores taps.
	 */
	boolean clickable = true;
	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}
	void displayArticle(boolean customId) {
		// In dual-pane layout, opens the row whose id matches the stored selected id, but only
		// when asked to and the list has items.
		if (activity.mIsDualPane && customId && exist())
			activity.onHeadlineSelected(getSelected());
	}

	public int getSelected() {
		// Linear search by id; if no row matches, it falls back to position 0. categoryList must
		// already be loaded.
		int position = 0;
		for (int i = 0; i < categoryList.getCount(); i++) {
			if (categoryList.getItem(i).getId() == f1reader.getSelectedId()) {
				position = i;
				break;
			}
		}

		return position;
	}

	/**
	 * Number of rows before the end at which the scroll listener requests the next page.
	 */
	protected int padding = 2;

	public List<F1ReaderListItem> removeDuplicate(List<F1ReaderListItem> list) {
		// Compares each new item by id only against the last min(size, 30) items of the current
		// list and removes matches from the given list in place. With 45 current items, indexes 44
		// down to 15 are checked.
		final int EXISTS_IN_LIST_FOR_MORE = 30;
		boolean exists = false;
		int listSize = categoryList.getCount();
		int min = Math.min(listSize, EXISTS_IN_LIST_FOR_MORE);
		for (int index = 0, size = list.size(); index < size; index++) {
			exists = false;
			F1ReaderListItem item = list.get(index);
			// listIndex runs from 1 to min, which maps to indexes listSize-1 down to listSize-min.
			for (int listIndex = 1; listIndex <= min; listIndex++) {
				F1ReaderListItem listItem = categoryList.getItem(listSize - listIndex);
				if (listItem.getId() == item.getId()) {
					list.remove(index);
					exists = true;
					break;
				}
			}
			// After a removal, the next element has shifted into this slot, so index steps back
			// and size shrinks to check it.
			if (exists) {
				size--;
				index--;
			}
		}
		return list;
	}

	public void markFavs(List<F1ReaderListItem> list) {
		markFavs(list, false);
	}

	public void markFavs(List<F1ReaderListItem> list, boolean forceDBCheck) {
		// Ids above the highest favorited id cannot be favorites and are cleared without a lookup;
		// a value of 0 skips marking entirely unless the caller forces it.
		int maxFav = f1reader.getMaxIDFav();
		if (maxFav == 0 && !forceDBCheck)
			return;
		int size = list.size();
		F1ReaderListItem item;
		List<String> favs = new ArrayList<String>();
		int articleID;
		// String mode matches ",id," in a comma-delimited list; the delimiters stop id 3 from
		// matching inside ",34,". The other mode collects the ids for a single batch query.
		boolean useFavString = f1reader.useFavStringMethod();
		String favList = useFavString ? f1reader.getFavList() : "";
		for (int i = 0; i < size; i++) {
			item = list.get(i);
			articleID = item.getId();
			if (maxFav >= articleID) {
				if (useFavString)
					item.setFav(favList.contains("," + articleID + ","));
				else
					favs.add(String.valueOf(articleID));
			} else
				item.setFav(false);
		}

		if (!favs.isEmpty()) {
			// Casting to Integer selects remove(Object), not remove(int index); each matched id is
			// removed, so it is used once.
			List<Integer> favIDs = F1Reader.getFavDB(getActivity().getApplication()).getFaved(favs);
			for (int i = 0; i < size; i++) {
				item = list.get(i);
				if (favIDs.remove((Integer)item.getId()))
					item.setFav(true);
			}
		}
	}

	/**
	 * Download headlines from the server, switching to the backup server on the last retry
	 */
	public InputStream downloadUrl(String urlString) {
		// Each call counts one attempt and, on failure, disconnects and calls itself again while
		// retry < 3. From retry 0, attempts 1 and 2 use the given URL, and attempt 3 uses the
		// backup host for page 1; if that fails, null is returned.
		if (dbg)	Log.d("F1Log", "Download Headlines - " + urlString + (retry > 0 ? " - Retry " + retry : ""));
		InputStream stream = null;
		retry += 1;
		try {
			URL url = null;
			if (retry >= MAX_RETRIES && mStart == 1) {
				// Only the host name in the URL string is swapped.
				url = new URL(urlString.replace("feeds.example", "backup-feeds.example"));
				backupServer = true;
			}
			else {
				url = new URL(urlString);
				backupServer = false;
			}
			conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");
			// The User-Agent carries the app version and the Android SDK level.
			conn.setRequestProperty("User-Agent", "f1r " + F1Reader.getVersion() + " - " + android.os.Build.VERSION.SDK_INT);
			conn.setDoInput(true);
			conn.connect();
			
			// The body is decompressed according to Content-Encoding; Inflater(true) reads raw
			// deflate data without a zlib header.
			String encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
			   stream = new GZIPInputStream(conn.getInputStream());
			} else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
			   stream = new InflaterInputStream(conn.getInputStream(), new Inflater(true));
			} else {
			   stream = conn.getInputStream();
			}
		} catch (Exception e) {
			// FAILED is set on every failed attempt, and onPostExecute sets the final state later.
			state = State.FAILED;
			e.printStackTrace();
			if (retry < MAX_RETRIES) {
				try{
					if (conn != null)
						conn.disconnect();
				} catch (Exception ignored) {}
				return downloadUrl(urlString);
			}
			return null;
		}
		return stream;
	}

	/**
	 * Uses XmlPullParser to parse the HTTP response from the URL. XmlPullParserException to be thrown.
	 */
	private List<F1ReaderListItem> loadXmlFromNetwork(String urlString) throws XmlPullParserException,	IOException {
		// Returns parsed items, or null when no stream could be opened after all attempts. Errors
		// after the stream opens give a fixed two-item message list instead.
		F1ReaderXmlStringParser xmlParser = new F1ReaderXmlStringParser();

		InputStream stream = null;
		List<F1ReaderListItem> entries = null;
		try {
			// Resets the counter so each load gets its full set of attempts.
			retry = 0;
			stream = downloadUrl(urlString);
			if(stream == null) {
				// Undoes the increment made by addHeadlines.
				if (mStart > 1)
					mStart = mStart - 1;
				if (dbg)
					Log.e("F1LOG","stream == null");	
				// This runs on the background thread, so the footer is removed through the UI
				// thread.
				getActivity().runOnUiThread(new Runnable(){
					public void run(){
						if (footerView != null && listView != null &&  mListAdapter != null){
							try{
								listView.removeFooterView(footerView);
							} catch (Exception e){
								e.printStackTrace();
							}
						}
					}
				});
				state = State.FAILED;
				return null;
			}
	
			entries = xmlParser.parse(stream);
			if (entries.isEmpty()) {
				stream.close();
				// Setting retry to 3 makes the next call count 4, which is at least MAX_RETRIES:
				// page 1 goes to the backup host, and a failure there is not retried because 4 < 3
				// is false.
				retry = MAX_RETRIES;
				stream = downloadUrl(urlString);
				if (stream != null)
					entries = xmlParser.parse(stream);
			}
			return entries;
		}catch (Exception e) {
			// When parsing failed before any list existed, two fixed message rows are parsed
			// instead, so the user sees text rather than an empty list.
			if (entries == null)
				entries = F1ReaderXmlStringParser.readFeed("<item><title>Something went wrong! Please refresh or restart...</title></item><item><title>Contact dev at info@newsreader.example if this is all you see</title></item>");
		} finally {
			// Makes sure that the InputStream is closed after the app is finished using it.
			if (stream != null) {
				// An IOException from close propagates to doInBackground, which returns null.
				stream.close();
			}
		}
		return entries;
	}

	public State getStatus() {
		return state;
	}

	OnNewActionRequiredListener mCallback;

	/**
	 * Sets container activity and ensures that it implements the callback interface
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast with a clearer message when the host does not implement the callback.
			mCallback = (OnNewActionRequiredListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnNewActionRequiredListener");
		}
	}

	public void setOnHeadlineSelectedListener(OnHeadlineSelectedListener mHeadlineSelectedListener) {
		this.mHeadlineSelectedListener = mHeadlineSelectedListener;
	}

	public void setCategory(int position) {
		// Position 0 is the main feed with any excluded categories, 99 is the search tag, and any
		// other position is matched by display name. Except for favorites, each URL ends with
		// "&w&s=" plus the SDK level; for example, position 0 with nothing excluded gives the base
		// URL ending "?&w&s=" and the level.
		switch (position) {
			case 0:
				categoryUrl = "http://feeds.example/freerss/f1r?" + (f1reader.getExcluded().length() > 0 ? "e=" + f1reader.getExcluded() : "");
				break;
	        case 99: categoryUrl = "http://feeds.example/freerss/" + getSearchTag() + "?";
				break;
			default:
				ArrayList<String> tempList = f1reader.getDisplayCategories();
				// A name that matches none of the special names is used directly as the feed path.
				if (position < tempList.size()) {
					if (tempList.get(position).equals("Videos"))
						categoryUrl = "http://feeds.example/freerss/Video?";
					else if (tempList.get(position).equals("Popular Today"))
						categoryUrl = "http://feeds.example/freerss/popular?";
					else if (tempList.get(position).equals("This Week"))
						categoryUrl = "http://feeds.example/freerss/thisweek?";
					else if (tempList.get(position).equals("Last Week"))
						categoryUrl = "http://feeds.example/freerss/lastweek?";
					else if (tempList.get(position).equals("Last Month"))
						categoryUrl = "http://feeds.example/freerss/lastmonth?";
					else if (tempList.get(position).equals(getResources().getString(R.string.cat_favorites))) {
						// Favorites are read from the local database, no query parameters needed
						categoryUrl = FAV_TAG;
						return;
					} else
						categoryUrl = "http://feeds.example/freerss/" + tempList.get(position) + "?";
				} else {
					// A position beyond the display categories falls back to category 0. The
					// nested loadCategory call already builds and uses the full URL, so nothing
					// is appended here.
					activity.mCatIndex = 0;
					loadCategory(0);
					return;
				}
		}
		categoryUrl += "&w";
		categoryUrl += "&s=" + android.os.Build.VERSION.SDK_INT;
	}

	public void loadCategory(int position) {
		// If no adapter exists yet, only the URL changes here and nothing is downloaded.
		setCategory(position);

		if (mListAdapter != null) {
	        loadHeadlines(true);
			// The download runs asynchronously, so this redraw still shows the old rows.
			mListAdapter.notifyDataSetChanged();
			if (dbg)	Log.d("F1Log", "notifyDataSetChanged - OK");
		}
	}

	/**
	 * When headline is clicked it notifies the headline selection listener
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mHeadlineSelectedListener != null && clickable) {
			mHeadlineSelectedListener.onHeadlineSelected(position);
			if (dbg)	Log.d("F1Log", "HeadlinesFragment - onItemClick - getSelectedItemPosition: " + getListView().getSelectedItemId());
		}
	}

	public void setSelected(int selectedID) {
		// The argument is used as a list index, not as an article id.
		categoryList.getItem(selectedID).setSelected(true);
		mListAdapter.notifyDataSetChanged();
	}

	public void updateList() {
		mListAdapter.notifyDataSetChanged();
	}

	public void setSelectable(boolean isDualPane) {
		if (isDualPane) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		} else {
			getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
	}

	/**
	 * Formats as day, short month and 24-hour time in the default zone and locale, only while the
	 * view is visible; any exception, such as a missing view, leaves the text unchanged.
	 */
	public void updateStatusDisplay(long timeStamp) {
        Date date = new Date(timeStamp);
		TextView lastUpdated = null;
		try {
			lastUpdated = getActivity().findViewById(R.id.lastUpdated);
			if (lastUpdated.getVisibility() == View.VISIBLE) {
				GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
				SimpleDateFormat sdf = new SimpleDateFormat("d MMM (H:mm)", Locale.getDefault());
				sdf.setCalendar(cal);
				lastUpdated.setText((backupServer ? "(Backup Server) " : "") + "Last Updated: " + sdf.format(date));
			}
		} catch (Exception ex){
				
		}
	}

	@Override
	public void onDestroy() {
		// Stops the running task and drops the open connection before the fragment goes away.
		if (currentTask != null)
			currentTask.cancel(true);
		if (conn != null) {
			try {
				conn.disconnect();
			} catch (Exception ignored) {
			}
		}
		super.onDestroy();
	}

	/**
	 * Takes the URL and the page number as a string, and returns the items or null.
	 */
	private class DownloadXmlTask extends AsyncTask<String, Void, List<F1ReaderListItem>> {
		@Override
		protected List<F1ReaderListItem> doInBackground(String... urls) {
			try {
				// For favorites, page 1 reads from offset 0 and later pages from the current
				// adapter count.
				if (urls[0].startsWith(FAV_TAG)) {
					return (Integer.parseInt(urls[1]) == 1 ? F1Reader.getFavDB(getActivity().getApplication()).listFavs(0) : F1Reader.getFavDB(getActivity().getApplication()).listFavs(mListAdapter.getCount()));
				}
				return loadXmlFromNetwork(urls[0]);
			} catch (IOException e) {
				return null;
			} catch (XmlPullParserException e) {
				return null;
			}
		}

		protected void onPreExecute() {
			state = State.RUNNING;
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<F1ReaderListItem> result) {
			if (!isCancelled()) {
				if (result != null) {
					final int HEADLINES_PER_PAGE = 30;
					// A full page of 30 suggests that more pages exist: 30 items give true, 12
					// give false. The size is taken before removeDuplicate shrinks the list.
					hasNext = (result.size() >= HEADLINES_PER_PAGE);

					// Page 1 replaces the list with a new CategoryList tied to the current URL and
					// reuses any existing adapter.
					if (mStart == 1) {
						markFavs(result);
						categoryList = new CategoryList(categoryUrl);
						categoryList.setList(result);

						if (mListAdapter == null)
							mListAdapter = new LazyAdapter(activity, categoryList);
						else
							mListAdapter.setList(categoryList);
						setListAdapter(mListAdapter);
						displayArticle(refreshArticle);
                        lastUpdated = System.currentTimeMillis();
						updateStatusDisplay(lastUpdated);
					} else {
						// Later pages are deduplicated against the tail of the list before being
						// appended.
						List<F1ReaderListItem> newItems = removeDuplicate(result);
						markFavs(newItems);
						categoryList.appendList(newItems);
						mListAdapter.setList(categoryList);
						mListAdapter.notifyDataSetChanged();
					}
					if (hasNext == false && footerView != null && listView != null && mListAdapter != null){
						try{
							listView.removeFooterView(footerView);
						} catch (Exception e){
							e.printStackTrace();
						}
					}
					state = State.DONE;
				} else {
					// A null result means a failed download or a parser error, and the host
					// decides whether to show an error.
					state = State.FAILED;
					activity.showErrorIfNeeded(getActivity());
				}
				if (dbg)	Log.d("F1Log", "HeadlinesFragment - onPostExecute - getSelectedItemPosition: " + getListView().getSelectedItemPosition());
			} else {
				state = State.CANCELLED;
			}
			// Every path stops the swipe spinner and the activity's refresh indicator and shows
			// the list again.
			finishedRefreshing();
			activity.doRefresh(false);
			try{
				if (getListView() != null)
					setListShown(true);
			}	catch (Exception ex) {
			}
		}
		@Override
		protected void onCancelled() {
			// Shows the list again so a cancelled load does not leave the progress view up.
			state = State.CANCELLED;
			if (getView() != null) {
				if (getListView() != null)
					setListShown(true);
			}
			super.onCancelled();
		}
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public String getSearchTag() {
		return searchTag;
	}

	public void setSearchTag(String searchTag) {
		this.searchTag = searchTag;
		// Only rebuilds the URL; no download starts here.
		setCategory(99);
	}

	public void finishedRefreshing() {
		mSwipeRefreshLayout.setRefreshing(false);
	}

	private static boolean canListViewScrollUp(ListView listView) {
		// Negative direction checks whether the list can scroll further up.
		return ViewCompat.canScrollVertically(listView, -1);
	}
	
	public interface OnNewActionRequiredListener {
		/** Called by HeadlinesFragment after the favorites have changed **/
		void onNewActionRequired(int action);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Add is shown for items that are not favorites. Remove is shown for favorites outside the
		// favorites view, and hard remove for favorites inside it.
		if(v.getId() == listView.getId()) {
			getActivity().getMenuInflater().inflate(R.menu.itemcontextmenu, menu);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			final F1ReaderListItem f1rItem = (F1ReaderListItem) mListAdapter.getItem(info.position);
			boolean fav = categoryUrl.equals(FAV_TAG);
			menu.findItem(R.id.addFav).setVisible(!f1rItem.isFav());
			menu.findItem(R.id.removeFav).setVisible(f1rItem.isFav() && !fav);
			menu.findItem(R.id.hardRemoveFav).setVisible(f1rItem.isFav() && fav);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final F1ReaderListItem selectedF1rItem = (F1ReaderListItem) mListAdapter.getItem(info.position);
		final int pos;
		switch (item.getItemId()) {
		case R.id.hardRemoveFav:
		case R.id.removeFav:
			// Only a hard remove also drops the item from the displayed list
			pos = item.getItemId() == R.id.hardRemoveFav ? info.position : -1;
			// A confirmation dialog appears only in the favorites view and only when the setting
			// asks for it.
			if (categoryUrl == FAV_TAG && f1reader.confirmRemoveFav()) {
				new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.delete_fav, getString(R.string.cat_favorites)))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(true)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteFav(selectedF1rItem, pos);
					}
				}).setNegativeButton("No",null).show();
			} else
				deleteFav(selectedF1rItem, pos);
			return true;
		case R.id.addFav:
			// The row is written to the database first; the count, the callback and the star
			// change only when addToFavList reports a change. Action 1 means the first favorite
			// now exists, and action 2 means any other count.
			if (f1reader.canAddMoreFavs()) {
				F1Reader.getFavDB(getActivity().getApplication()).insertData(selectedF1rItem);
				if (f1reader.addToFavList(selectedF1rItem.getId())) {
					f1reader.setFavSize(f1reader.getFavSize() + 1);
					if (f1reader.getFavSize() == 1)
						mCallback.onNewActionRequired(1);
					else
						mCallback.onNewActionRequired(2);
					selectedF1rItem.setFav(true);
                    mListAdapter.notifyDataSetChanged();
					Toast.makeText(getActivity(), "Saved to Favorites", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "Cannot add any more favorites (limit reached)", Toast.LENGTH_LONG).show();
			}
			return true;
		default:
			// Any other menu item only shows a debug toast when its title matches, then goes to
			// the default handling.
			if (item.getTitle().equals("Send Breaking News"))
				Toast.makeText(getActivity(), "" + info.position + ": " + ((F1ReaderListItem) mListAdapter.getItem(info.position)).getTitle(),
						Toast.LENGTH_SHORT).show();
			return super.onContextItemSelected(item);
		}
	}

	private void deleteFav(F1ReaderListItem selectedF1rItem, int pos) {
		// Removes the row from the displayed list before the database entry; action 1 signals that
		// no favorites remain. The toast appears even when the fav list reports no change.
		if (pos >= 0)
			categoryList.getList().remove(pos);
		F1Reader.getFavDB(getActivity().getApplication()).removeData(selectedF1rItem);
		if (f1reader.removeFromFavList(selectedF1rItem.getId())) {
			f1reader.setFavSize(f1reader.getFavSize() - 1);
			if (f1reader.getFavSize() == 0)
				mCallback.onNewActionRequired(1);
			else
				mCallback.onNewActionRequired(2);
			selectedF1rItem.setFav(false);
			mListAdapter.notifyDataSetChanged();
		}
		Toast.makeText(getActivity(), "Removed from Favorites", Toast.LENGTH_SHORT).show();
	}
}
