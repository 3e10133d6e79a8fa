/*
 * Shows the race calendar: loads the event list, finds the session that is running or due next,
 * counts down to it and lists every session with its status, flag, date and reminder icon.
 * displayCalendar builds this from getCalendar and fills the shared fields ce, next, nextEvent,
 * selected, margin and nextTime, which MyCount and CalendarAdapter then read.
 * checkForCalendarUpdate may replace the cached calendar file in the background and call
 * displayCalendar again. Row taps and the reset menu item move the selection and restart the
 * countdown. Context-menu toggles change reminders keyed by event URL, and updateStatusDisplay
 * then shows the next reminder.
 */
package org.telvonia.f1readerapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.acra.ACRA;
import org.json.JSONObject;

public class CalendarActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Adapter over ce, rebuilt on every displayCalendar call; notifyDataSetChanged is called
	 * whenever live, finished, selected or reminders change, so the row statuses are redrawn.
	 */
	CalendarAdapter mListAdapter;
	/**
	 * Session the countdown targets by default: the first future session, or the previous one
	 * while it may still be running.
	 */
	CalendarEvent nextEvent;
	/**
	 * Row the user picked, or nextEvent after displayCalendar or a reset; used for the countdown
	 * label and the results intent.
	 */
	CalendarEvent selectedEvent;
	/**
	 * Cached in onCreateOptionsMenu so that onItemClick and the reset action can show or hide it.
	 */
	MenuItem resetItem;
	
	  HttpURLConnection conn;

	WebView mWebView;
	NewsArticle article = null;
	String urlString;
	String smartviewData;
	String originalData;
	AsyncTask<String, Integer, String> currentTask = null;
	/**
	 * Index of the highlighted row; CalendarAdapter compares it with each position.
	 */
	private int selected = 0;
	/**
	 * Index of nextEvent in ce, set by displayCalendar.
	 */
	int next;
	/**
	 * Set by MyCount.onFinish; turns the nextEvent row status into "Live".
	 */
	private boolean live = false;
	/**
	 * Set by MyCount.onFinish once the session is past its margin; enables opening results from
	 * the nextEvent row and shows "Finished".
	 */
	private boolean finished = false;
	private boolean dbg = false;
	State state = State.EMPTY;
	public boolean smartview = false;

	F1Reader f1reader;
	MyCount counter;
	private ListView listview;

	ProgressDialog progressDialog = null;
	/**
	 * Expected session length in milliseconds, replaced by getSessionDuration in displayCalendar;
	 * MyCount.onFinish compares the negative countdown start with it.
	 */
	private int margin = 90 * 60 * 1000;

	AlarmReceiver alarm = new AlarmReceiver();

	/**
	 * Creation time; onDestroy uses it to skip the interstitial ad for short visits.
	 */
	private long createTime = System.currentTimeMillis();

	private SharedPreferences sharedPrefs;
	private AdView adView;

	/**
	 * Timestamp in seconds of nextEvent; CalendarAdapter highlights the selected row when it is
	 * non-zero and row 0 otherwise.
	 */
	private int nextTime;

	private AdRequest adRequest = F1Reader.buildAdRequest();

	private boolean showAds = true;

	ArrayList<CalendarEvent> ce;

	/**
	 * Consumed once by displayCalendar, which passes it to setNextReminder and then clears it.
	 */
	static boolean forceRefreshAlarms = false;
	/**
	 * Checked and cleared in onResume, which then recomputes the next reminder.
	 */
	static boolean reminderChanged = false;

	public void handleMessage(Message msg) {
	}

	/**
	 * Countdown for the label under R.id.timer. It keeps its starting duration, so onFinish can
	 * tell how long ago the target session began when the timer was created with a negative
	 * duration.
	 */
	public class MyCount extends CountDownTimer {

		private long millisInFuture;

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.millisInFuture = millisInFuture;
		}

		@Override
		public void onFinish() {

			TextView ev = (TextView) findViewById(R.id.timer);
			final String eventName = nextEvent.getSession();

			// millisInFuture is negative when the session had already started, and then the timer
			// finishes at once. Example: Qualifying margin is 3,600,000 ms; started 30 minutes ago
			// gives -1,800,000, which is not below the margin, so the session is shown live;
			// started 70 minutes ago gives -4,200,000, so it is finished.
			if (millisInFuture < (-margin)) {

				finished = true;

				// A race keeps its live state for 10 extra minutes: with the 5,400,000 ms margin,
				// a race started 95 minutes ago (-5,700,000) is marked finished, but live and the
				// label change only below -6,000,000.
				if (nextEvent.getSession().equals("Race")) {
					if (millisInFuture < (-margin - 10 * 60 * 1000)) { // 10min
                                                            // margin
						live = false;
						ev.setText(eventName + " Finished");
					}
				} else {
					live = false;
					ev.setText(eventName + " Finished");
				}
				mListAdapter.notifyDataSetChanged();

			} else {
				live = true;

				ev.setText(eventName + " is Live");
				mListAdapter.notifyDataSetChanged();

			}
		}

		@Override
		public void onTick(long millisUntilFinished) {

			TextView ev = (TextView) findViewById(R.id.timer);

			// Splits the remaining time into days, hours, minutes and seconds. Example: 93,784,000
			// ms gives 93784 s, so d=1, h=26%24=2, m=1563%60=3, s=4, shown as "  1days  2h  3m
			// 4s".
			int diff = (int) (millisUntilFinished / 1000);
			int d = diff / (60 * 60 * 24);
			int h = (diff / (60 * 60)) % 24;
			int m = (diff / 60) % 60;
			int s = (diff) % 60;

			// single-digit values are padded with a space
			StringBuilder sb = new StringBuilder().append(" ")

			.append(d >= 10 ? d : " " + d).append("days ") //
					.append(h >= 10 ? h : " " + h).append("h ") //
					.append(m >= 10 ? m : " " + m).append("m ") //
					.append(s >= 10 ? s : " " + s).append("s");

			ev.setText(sb.toString());

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		F1Reader.setTheme(this);

		// Assigned before the update check, whose background task reads it.
		f1reader = ((F1Reader) this.getApplication());

		// Checks the server for a newer calendar at most once every 30 minutes, timed by the
		// shared F1Reader.calendarLastUpdate.
		if ((F1Reader.calendarLastUpdate + 30 * 60 * 1000) < System
				.currentTimeMillis()) {
			F1Reader.calendarLastUpdate = System.currentTimeMillis();
			checkForCalendarUpdate();
		}

		setContentView(R.layout.calendar);

		dbg = f1reader.isDbg();

		showAds = f1reader.showAds();

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		listview = (ListView) findViewById(R.id.calendarList);
		// Registers for long presses so onCreateContextMenu can offer the reminder toggle.
		listview.setOnCreateContextMenuListener(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.f1ractionbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			// Enabling the up button
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Runs after setContentView and the f1reader lookup, because it reads views and reminder
		// state.
		displayCalendar();

		if (showAds) {
			createAdView();
			displayAds();
		}

	}

	/**
	 * Builds the whole screen state from the stored calendar. ce.get(0) and ce.get(next) need at
	 * least one event. It picks the target session, resets the adapter and countdown, and
	 * refreshes the reminders.
	 */
	private void displayCalendar() {

		ce = getCalendar(this);

		Date dt = new Date();
		int nowSec = (int) (dt.getTime() / 1000);

		// findNext returns the count of past events, which is the index of the first future event
		// when ce is sorted by time. If every event is past, the count equals size and is clamped
		// to the last event.
		this.next = findNext(ce, nowSec);
		if (next > (ce.size() - 1))
			next = ce.size() - 1;

		nextEvent = ce.get(next);

		Calendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.setTimeInMillis((long) (1000) * ce.get(0).getTimestamp());
		int year = cal.get(Calendar.YEAR);
		TextView calHeader = (TextView) findViewById(R.id.calendarHeader);
		calHeader.setText("Calendar " + year);

		// the previous session is still shown while it may be running
		if (next > 0) {
			// The margin here is the previous session's length. Example: a Race that started 60
			// minutes ago ends 90 minutes after its start, which is still in the future, so next
			// steps back and the race stays the target.
			margin = getSessionDuration(ce.get(next - 1).getSession());

			if (dbg)
				Log.d("Tomasz", "" + ((long) (1000) * ce.get(next - 1).getTimestamp()) + " "
						+ margin + " " + (nowSec * 1000l));

			if (((long) (1000) * ce.get(next - 1).getTimestamp() + margin) > (dt.getTime())) {
				next--;
				nextEvent = ce.get(next);
			}

		}

		nextTime = nextEvent.getTimestamp();
		selectedEvent = nextEvent;
		selected = next;

		mListAdapter = new CalendarAdapter(CalendarActivity.this, ce);

		listview.setAdapter(mListAdapter);
		// Scrolls so that two rows above the target session stay visible.
		listview.setSelection(next - 2);
		listview.setDividerHeight(4);
		listview.setOnItemClickListener(this);

		// Milliseconds until the target session; negative when it has already started, which makes
		// MyCount finish at once and decide between live and finished.
		long d = (long) (1000) * ce.get(this.next).getTimestamp() - dt.getTime();

		// Reset to the target session's own length, which MyCount.onFinish compares with.
		margin = getSessionDuration(nextEvent.getSession());

		TextView ev = (TextView) findViewById(R.id.nextEvent);

		ev.setText(nextEvent.getEvent() + " - "
				+ nextEvent.getSession() + ":");

		// Cancels any earlier countdown, so a redisplay after a calendar update leaves only one
		// timer writing the label, and clears its live and finished state.
		if (counter != null)
			counter.cancel();
		live = finished = false;
		counter = new MyCount(d, (long) 1000);
		counter.start();

		f1reader.setNextReminder(ce, forceRefreshAlarms);

		if (forceRefreshAlarms)
			forceRefreshAlarms = false;

		updateStatusDisplay();

	}

	/**
	 * Asks the server for the current calendar version and, only when it is newer than the stored
	 * one, downloads the calendar. The download is written to the private calendar.xml only if it
	 * is wrapped in <cal> tags; then reminders are rebuilt.
	 */
	private void checkForCalendarUpdate() {

		final Context context = this;
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				int version;
				try {

					// check version
					String str = Utils
							.loadFromNetwork("https://racing-app.example/static/app.json");
					JSONObject jobj = new JSONObject(str);
					version = jobj.getInt("calendar");

					if (version > f1reader.getCalendarVersion()) {

						// download calendar
						str = Utils.loadFromNetwork("https://racing-app.example/freerss/xml");

						// check if calendar
						if (str.startsWith("<cal>") && str.endsWith("</cal>")) {
							try {
								FileOutputStream fos = openFileOutput(
										"calendar.xml", Context.MODE_PRIVATE);
								fos.write(str.getBytes());
								fos.close();
							} catch (Exception e) {
								return false;
							}

							// Reminder state is rebuilt after the file changes; passing null with
							// true leaves loading the new calendar to F1Reader.
							f1reader.setNextReminder(null, true);

						} else {
							return false;
						}

					} else {
						return false;
					}

				} catch (IOException e) {
					e.printStackTrace();
					Log.i("Tomasz",
							context.getString(R.string.connection_error));
					return false;
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("Tomasz", "Updating Calendar Error");
					return false;
				}

				// Reached only once a new calendar is saved; an equal or older version, a body
				// that is not a calendar or a failed write returns false first, so the stored
				// version is not touched.
				f1reader.setCalendarVersion(version);
				return true;

			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// The toast appears only for a real update while the app is in front, but the
				// calendar is redrawn either way.
				if (result && Utils.isInForeground(context))
					Toast.makeText(context.getApplicationContext(),
							"Calendar Updated", Toast.LENGTH_SHORT).show();

				displayCalendar();
				cancel(true);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Creates the banner once and appends it to the calendar layout. Its size is a fixed banner
	 * for F1Reader tablets, a full banner when the isTablet resource is set, and otherwise an
	 * adaptive banner. The view stays invisible until an ad loads and ads are still enabled.
	 */
	private void createAdView() {

		if (adView == null) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.calendarLayout);

			adView = new AdView(this);
			if (F1Reader.isTablet())
				adView.setAdSize(AdSize.BANNER);
			else {
				if (getResources().getBoolean(R.bool.isTablet)) {
					adView.setAdSize(AdSize.FULL_BANNER);
				} else {
					final AdSize adSize = getAdSize();
					adView.setAdSize(adSize);
				}

			}
			adView.setAdUnitId(getString(R.string.admob2_id));
			ll.addView(adView);

			if (adView != null) {
				adView.setVisibility(AdView.INVISIBLE);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						if (showAds)
							adView.setVisibility(View.VISIBLE);
						super.onAdLoaded();
					}
				});
			}
		}
	}

	/**
	 * Converts the screen width from pixels to density-independent units for the adaptive banner.
	 * Example: 1080 px at density 2.625 gives a width of 411.
	 */
	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad
		// width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
				adWidth);
	}

	private void displayAds() {

		// Phones load the banner only when showOnePaneAd allows it; tablets always do.
		if ((!F1Reader.isTablet() && f1reader.showOnePaneAd()) || (F1Reader
				.isTablet())) {

			try {

				final Handler handler = new Handler();
				// Delays the load by 100 ms on the main thread and skips it if the banner is
				// already on screen.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						if (adView != null && !adView.isShown())
							adView.loadAd(adRequest);

					}
				}, 100);

			} catch (Exception ex) {
				ACRA.getErrorReporter().putCustomData("adloaded", "false");
				ACRA.getErrorReporter().handleSilentException(ex);
			}
		}
	}

	/**
	 * Expected length of a session in milliseconds, matched on the exact session name. Sprint
	 * Qualifying is 44 minutes, Sprint Race 30 and Race 90. Any other name, including the practice
	 * and qualifying names listed, gets 60 minutes.
	 */
	private int getSessionDuration(String session) {

		if (session.equals("Race"))
			return 90 * 60 * 1000;
		else if (session.equals("Qualifying"))
			return 60 * 60 * 1000;
		else if (session.equals("Third Practice"))
			return 60 * 60 * 1000;
		else if (session.equals("Second Practice"))
			return 60 * 60 * 1000;
		else if (session.equals("First Practice"))
			return 60 * 60 * 1000;
		else if (session.equals("Practice 3"))
			return 60 * 60 * 1000;
		else if (session.equals("Practice 2"))
			return 60 * 60 * 1000;
		else if (session.equals("Practice 1"))
			return 60 * 60 * 1000;
		else if (session.equals("Sprint Qualifying"))
			return 44 * 60 * 1000;
		else if (session.equals("Sprint Race"))
			return 30 * 60 * 1000;
		return 60 * 60 * 1000;

	}

	/**
	 * Counts events whose start in seconds is before nowSec. For a list sorted by time this is the
	 * index of the first event not yet started, e.g. two past events give 2.
	 */
	private int findNext(ArrayList<CalendarEvent> events, int nowSec) {

		int count = 0;
		for (CalendarEvent event : events) {
			if (nowSec > event.getTimestamp())
				count++;
		}

		return count;

	}

	/**
	 * Reads the cached calendar.xml from app storage and parses it when it is wrapped in <cal>
	 * tags. Otherwise, or if it can't be read, it copies the bundled calendar.xml asset over the
	 * cache and parses that.
	 */
	static ArrayList<CalendarEvent> getCalendar(Context context) {

		String str = "";

		try {

			FileInputStream fis = context.openFileInput("calendar.xml");

			StringBuffer fileContent = new StringBuffer("");

			byte[] buffer = new byte[2048];

			int n = 0;

			while ((n = fis.read(buffer)) != -1) {
				fileContent.append(new String(buffer, 0, n));
			}

			fis.close();

			String fileStr = fileContent.toString();

			if (fileStr.startsWith("<cal>") && fileStr.endsWith("</cal>"))
				return Utils.generateCalendarEventList(fileStr);


		} catch (Exception e) {
			e.printStackTrace();
		}

        // fall back to the bundled calendar
        try {
            InputStream stream;
            stream = context.getAssets().open("calendar.xml");

            // available() sizes the buffer for the whole asset, and the asset is read in a single
            // call.
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();

            str = new String(buffer);
        } catch (Exception e) {}

        try {
            FileOutputStream fos = context.openFileOutput("calendar.xml", Context.MODE_PRIVATE);
            fos.write(str.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Utils.generateCalendarEventList(str);

    }


	/**
	 * Shows both standings tables and closes the loading dialog if one was created.
	 */
	public void displayCalendar(String result) {

		if (dbg)
			Log.d("Tomasz", "displayArticle");

		smartview = f1reader.isSmartView();

		findViewById(R.id.TableConstructors).setVisibility(View.VISIBLE);
		findViewById(R.id.TableDrivers).setVisibility(View.VISIBLE);

		if (progressDialog != null)
			progressDialog.dismiss();

		if (dbg)
			Log.d("Tomasz", "displayArticle - OK");

	}

	/**
	 * Shows the loading dialog and remembers the URL for later loading.
	 */
	public void getStandings(String url, Context context) {

		showProgressDialog(context);

		this.urlString = url;

		if (dbg)
			Log.d("Tomasz", "downladArticle - url:" + urlString);

	}

	/**
	 * Creates a spinner dialog on the given context, which must be an Activity because of the
	 * cast. Cancelling it cancels currentTask and closes this screen. It is not shown if that
	 * activity is finishing.
	 */
	public void showProgressDialog(Context context) {

		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (dbg)
					Log.d("Cancel", "Progress Dialog cancelled");
				currentTask.cancel(true);
				CalendarActivity.this.finish();
			}
		});
		progressDialog.setMessage("Loading...");
		if (!((Activity) context).isFinishing()) {
			progressDialog.show();
		}
	}

	/**
	 * Dismisses only a dialog that is showing; errors from dismissing are ignored.
	 */
	public void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {
			}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissDialog();
		if (counter != null)
			counter.cancel();
		// The interstitial ad is shown only when Utils.running reports more than 5000 ms since
		// createTime.
		if (Utils.running(createTime) > 5000)
			f1reader.showInterstitialAd(this);
	}

	/**
	 * commit writes synchronously; the key pairs with loadETag.
	 */
	public void storeETag(String etag) {
		sharedPrefs.edit().putString("standings_eTag", etag).commit();
	}

	/**
	 * Pairs with loadLastModified; both return null when nothing has been stored yet.
	 */
	public void storeLastModified(String lastModified) {
		sharedPrefs.edit().putString("standings_lastModified", lastModified)
				.commit();
	}

	public String loadLastModified() {
		return sharedPrefs.getString("standings_lastModified", null);
	}

	public String loadETag() {
		return sharedPrefs.getString("standings_eTag", null);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		// Moves the selection back to the target session, restarts the countdown towards it,
		// scrolls to it and hides the reset item again. It does nothing when that row is already
		// selected.
		case R.id.menu_reset_event: {

			if (selected != next) {
				selected = next;
				selectedEvent = nextEvent;
				counter.cancel();
				TextView ev = (TextView) findViewById(R.id.nextEvent);
				ev.setText(selectedEvent.getEvent() + " - "
						+ selectedEvent.getSession() + ":");
				counter = new MyCount(selectedEvent.getTimestamp() * (long) 1000
						- System.currentTimeMillis(), (long) 1000);
				counter.start();
				mListAdapter.notifyDataSetChanged();
				listview.smoothScrollToPosition(next);

				mListAdapter.notifyDataSetChanged();

				item.setVisible(false);

			}

			return true;
		}
		case R.id.reminders:
			startActivity(new Intent(getBaseContext(), RemindersSettings.class));
			return true;
		case R.id.standings:
			startActivity(new Intent(getBaseContext(), StandingsActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Formats epoch milliseconds in the device time zone with US month names, e.g. "3 March
	 * (15:00)".
	 */
	private String usingDateFormatterWithTimeZone(long time) {

		Date date = new Date(time);
		Calendar cal = new GregorianCalendar(TimeZone.getDefault());

		SimpleDateFormat df = new SimpleDateFormat("d MMMM (H:mm)", Locale.US);

		df.setCalendar(cal);
		cal.setTime(date);

		return df.format(date);

	}

	/**
	 * Selects the tapped row and restarts the countdown. Rows at or after the target count down to
	 * themselves; the target row opens results once it is finished. Earlier rows keep the
	 * countdown on nextEvent and open the tapped session's results. The reset item is shown only
	 * while the selection differs from next.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (dbg)
			Log.d("Tomasz", "onItemClick" + position);

        // Uses the adapter's list, which is the ce passed in by displayCalendar, so the position
        // indexes the same events.
        selectedEvent = mListAdapter.eventList.get(position);

		counter.cancel();
		TextView ev = (TextView) findViewById(R.id.nextEvent);
		selected = position;
        if (position != next)
            resetItem.setVisible(true);
        else
            resetItem.setVisible(false);

		if (position >= next) {
			ev.setText(selectedEvent.getEvent() + " - "
					+ selectedEvent.getSession() + ":");
			counter = new MyCount(selectedEvent.getTimestamp() * (long) 1000
					- System.currentTimeMillis(), (long) 1000);
			counter.start();

			// The target session links to results only after MyCount has marked it finished.
			if (position == next && finished) {
								Intent myIntent = new Intent(
										getBaseContext(),
										ResultsActivity.class);
								myIntent.putExtra("url", selectedEvent.getUrl());
								myIntent.putExtra("location",
										selectedEvent.getEvent());
								myIntent.putExtra("time",
										selectedEvent.getTimestamp());
								myIntent.putExtra("event",
										selectedEvent.getSession());

								CalendarActivity.this.startActivity(myIntent);

			}

		}
		else {
			ev.setText(nextEvent.getEvent() + " - "
					+ nextEvent.getSession() + ":");
			counter = new MyCount(nextEvent.getTimestamp() * (long) 1000
					- System.currentTimeMillis(), (long) 1000);
			counter.start();

			// The results screen gets the tapped event's URL, location, start time in seconds and
			// session name.
			Intent myIntent = new Intent(getBaseContext(),
					ResultsActivity.class);
			myIntent.putExtra("url", selectedEvent.getUrl());
			myIntent.putExtra("location", selectedEvent.getEvent());
			myIntent.putExtra("time", selectedEvent.getTimestamp());
			myIntent.putExtra("event", selectedEvent.getSession());

			CalendarActivity.this.startActivity(myIntent);

		}

		mListAdapter.notifyDataSetChanged();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.calendarmenu, menu);
		resetItem = menu.findItem(R.id.menu_reset_event);
		resetItem.setCheckable(false);
		return true;
	}

	/**
	 * Picks dark or light icons for the reminders and standings items, as
	 * NewsReaderActivity.showDefaultIcon decides for each item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem remindersItem = menu.findItem(R.id.reminders);
		remindersItem.setIcon(NewsReaderActivity
				.showDefaultIcon(remindersItem) ? R.drawable.ic_notifications_black_36dp
				: R.drawable.ic_notifications_white_36dp);

		MenuItem standingsItem = menu.findItem(R.id.standings);
		standingsItem.setIcon(NewsReaderActivity.showDefaultIcon(standingsItem) ? R.drawable.ic_standings_black_36dp
				: R.drawable.ic_standings_white_36dp);

		return super.onPrepareOptionsMenu(menu);
	}

	enum State {
		EMPTY, LOADED, FAILED
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Offers the calendar context menu only for long presses on the event list.
		if (v.getId() == listview.getId()) {

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.calendarcontextmenu, menu);
		}
	}

	/**
	 * Toggles the reminder for the long-pressed event, keyed by its URL. A new reminder is allowed
	 * only while now is before the event start minus the reminder lead time. Example: a 30-minute
	 * lead for an event at 10:00 needs a request before 9:30.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.set:

			if (!f1reader
					.isAlarmSet(((CalendarEvent) mListAdapter.getItem(info.position))
							.getUrl())) {
				// Compares in seconds: getTimestamp is in seconds and getReminderTime in minutes,
				// so the minutes are multiplied by 60.
				long t = System.currentTimeMillis() / 1000;
				if ((t < ((CalendarEvent) mListAdapter
						.getItem(info.position)).getTimestamp()
						- f1reader.getReminderTime() * 60)) {
					f1reader.addAlarm(((CalendarEvent) mListAdapter.getItem(info.position))
							.getUrl(), true);
				} else {
					Toast.makeText(this, "Can't set reminder for past events !", Toast.LENGTH_SHORT)
							.show();
				}

			} else {

				f1reader.removeAlarm(((CalendarEvent) mListAdapter.getItem(info.position))
						.getUrl(), true);
			}

			mListAdapter.notifyDataSetChanged();

			// Recomputes which reminder fires next, then refreshes the label that shows it.
			f1reader.setNextReminder(ce);
			updateStatusDisplay();

			return true;

		default:
			return false;
		}

	}

	/**
	 * Fills the next-reminder label only while it is visible. It finds the event whose URL matches
	 * getNextAlarm and shows its start minus the reminder lead. Example: a session at 14:00 with a
	 * 15-minute lead shows "at 13:45". If several events match, the last one wins; any error
	 * leaves the label unchanged.
	 */
	public void updateStatusDisplay() {
		try {
			TextView nextReminder = ((TextView) findViewById(R.id.nextReminder));
			if (nextReminder.getVisibility() == View.VISIBLE) {

                if (ce==null)
                    ce = getCalendar(this);

				if (!f1reader.getNextAlarm().isEmpty()) {

					int count=ce.size();
					for (int li = 0; li < count; li++) {
                        if (f1reader.getNextAlarm().equals(ce.get(li).getUrl())) {
                            // reminder time is given in minutes
                            Date date = new Date(
                                    ((long) (1000) * ce.get(li).getTimestamp())
                                            - ((long) (60000) * f1reader
                                            .getReminderTime()));
                            Calendar cal = new GregorianCalendar(
                                    TimeZone.getDefault());

                            SimpleDateFormat df = new SimpleDateFormat("d MMM 'at' H:mm", Locale.getDefault());
                            df.setCalendar(cal);

                            nextReminder
                                    .setText("Next reminder: "
                                            + ce.get(li).getEvent()
                                            + " "
                                            + ce.get(li).getSession()
                                            + " ("
                                            + df.format(date)
                                            + ")");

                        }
                    }
				} else {
					nextReminder.setText("No reminders set");
				}
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Another screen may have changed reminder settings; the flag is consumed once and the
		// next reminder is recomputed from ce, loading it if needed.
		if (reminderChanged) {
			if (f1reader==null)
				f1reader = ((F1Reader) this.getApplication());
			if (ce==null)
				ce = getCalendar(this);

			f1reader.setNextReminder(ce);
			reminderChanged = false;
		}

		// Redraws the rows because reminders may have been set or removed elsewhere.
		mListAdapter.notifyDataSetChanged();

		updateStatusDisplay();
	}

	/**
	 * On a menu of class MenuBuilder, calls its hidden setOptionalIconsVisible by reflection so
	 * that overflow items show their icons; a failure is only logged.
	 */
	@Override
	protected boolean onPrepareOptionsPanel(View view, Menu menu) {

		if (menu != null) {

			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					final Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (final Exception e) {
					Log.e(getClass().getSimpleName(),
							"onMenuOpened...unable to set icons for overflow menu",
							e);
				}
			}

		}

		return super.onPrepareOptionsPanel(view, menu);

	}

	/**
	 * Row adapter over the calendar list. It reads the activity's selected, nextTime, nextEvent,
	 * live and finished fields to pick highlight and status. Rendering can also remove reminders
	 * for past events.
	 */
	private class CalendarAdapter extends BaseAdapter {

		private Activity activity;
		ArrayList<CalendarEvent> eventList;

		private LayoutInflater inflater = null;

		public CalendarAdapter(Activity a, ArrayList<CalendarEvent> eventListIn) {
			activity = a;
			this.eventList = eventListIn;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
            return eventList.size();
		}

		@Override
		public Object getItem(int position) {
            return eventList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Maps an event name to a flag drawable by exact match, or by substring for Azerbaijan;
		 * any other name gets flag_italy.
		 */
		public int getFlag(String s) {
			Log.d("FLAGS",s);
			if (s.equals("Australian GP")) return R.drawable.flag_australia;
			else if (s.equals("Malaysian GP")) return R.drawable.flag_malaysia;
			else if (s.equals("Chinese GP")) return R.drawable.flag_china;
			else if (s.equals("Bahrain GP")) return R.drawable.flag_bahrain;
			else if (s.equals("Dutch GP")) return R.drawable.flag_netherlands;
			else if (s.equals("Vietnamese GP")) return R.drawable.flag_vietnam;
			else if (s.equals("Spanish GP")) return R.drawable.flag_spain;
			else if (s.equals("Monaco GP")) return R.drawable.flag_monaco;
			else if (s.equals("Canadian GP")) return R.drawable.flag_canada;
			else if (s.equals("Mexican GP")) return R.drawable.flag_mexico;
			else if (s.equals("Abu Dhabi GP")) return R.drawable.flag_uae;
			else if (s.equals("Austrian GP")) return R.drawable.flag_austria;
			else if (s.equals("Qatari GP")) return R.drawable.flag_qatar;
			else if (s.equals("Belgian GP")) return R.drawable.flag_belgium;
			else if (s.equals("Brazilian GP")) return R.drawable.flag_brazil;
			else if (s.equals("French GP")) return R.drawable.flag_france;
			else if (s.equals("British GP")) return R.drawable.flag_uk;
			else if (s.equals("German GP")) return R.drawable.flag_germany;
			else if (s.equals("Hungarian GP")) return R.drawable.flag_hungary;
			else if (s.equals("Italian GP")) return R.drawable.flag_italy;
			else if (s.equals("Russian GP")) return R.drawable.flag_russia;
			else if (s.equals("Japanese GP")) return R.drawable.flag_japan;
			else if (s.equals("Singapore GP")) return R.drawable.flag_singapore;
			else if (s.equals("Portuguese GP")) return R.drawable.flag_portugal;
			else if (s.contains("Azerbaijan")) return R.drawable.flag_azerbaijan;
			else if (s.equals("United States GP")) return R.drawable.flag_usa;
			else if (s.equals("Saudi Arabian GP")) return R.drawable.flag_saudi_arabia;
			else return R.drawable.flag_italy;
		}

		/**
		 * Looks up a drawable named "flag_" plus the geo code; flag_italy is returned when there is
		 * no such drawable.
		 */
		public int getCountryFlag(String s) {

			int flag = R.drawable.flag_italy, id;
			try {
				id = getResources().getIdentifier("flag_" + s,
						"drawable", getPackageName());
				if (id != 0)
					return id;
			} catch (Exception ex) {
			}
			return flag;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

             CalendarEvent event = eventList.get(position);

			int time = event.getTimestamp();

			View vi = convertView;
			if (convertView == null)
				vi = inflater.inflate(R.layout.calendar_item, null);
            // Clamps the position to the list size; the event for the row was already fetched
            // above.
            if (position>eventList.size())
                position=eventList.size();

            // Before a target time is known (nextTime of 0) the first row is highlighted;
            // otherwise the selected row is highlighted.
            if (nextTime != 0 ? selected == (position) : position == 0) {
				vi.setSelected(true);
				vi.setBackgroundColor(Color.parseColor("#aa33b5e5"));
			} else {
				vi.setSelected(false);
				vi.setBackgroundColor(Color.parseColor("#00000000"));
			}

            ImageView flag = (ImageView) vi.findViewById(R.id.eventImage);
            // Uses the geo code when the event has one, and falls back to matching the event name.
            if (!event.getGeo().isEmpty())
                flag.setImageResource(getCountryFlag(event.getGeo()));
            else
                flag.setImageResource(getFlag(event.getEvent()));
            flag.setBackgroundColor(Color.BLACK);

            TextView eventName = (TextView) vi.findViewById(R.id.eventName);
            eventName.setText(event.getEvent());

            TextView eventSession = (TextView) vi
                    .findViewById(R.id.eventSession);
            eventSession.setText(event.getSession());

            TextView eventStatus = (TextView) vi.findViewById(R.id.eventStatus);

            int statusColor;
            String statusText;
            ImageView alarmIcon = (ImageView) vi.findViewById(R.id.alarmIcon);
            if (F1Reader.theme == 1)
                alarmIcon.setImageResource(R.drawable.alarm_dark);
            else
                alarmIcon.setImageResource(R.drawable.alarm);

            // The alarm icon shows only for future events with a reminder. Drawing a started event
            // with a reminder set removes that reminder.
            if (f1reader.isAlarmSet(event.getUrl())
                    && (System.currentTimeMillis() / 1000) < event.getTimestamp()) {
                alarmIcon.setVisibility(View.VISIBLE);
            } else {
                alarmIcon.setVisibility(View.GONE);
                if (f1reader.isAlarmSet(event.getUrl()))
                    f1reader.removeAlarm(event.getUrl(), true);
            }

            // Rows are matched to the target session by start time, so any row with the same
            // timestamp gets its Live, Next or Finished status. Future rows keep an invisible
            // "scheduled" label, and past rows show "Finished".
            if (nextEvent.getTimestamp() == time) {

                if (live) {
                    statusColor = Color.parseColor("#006633");
                    statusText = "Live";
                } else {

                    if (F1Reader.theme == 0)
                        statusColor = Color.parseColor("#000000");
                    else
                        statusColor = Color.parseColor("#284A8D");

                    if (finished) {
                        statusText = "Finished";
                        statusColor = Color.parseColor("#CC0000");
                    } else
                        statusText = "Next";
                }
                eventStatus.setVisibility(View.VISIBLE);

            } else if (time * (long) 1000 > System.currentTimeMillis()) {
                statusText = "scheduled";
                statusColor = Color.parseColor("#CC0000");
                eventStatus.setVisibility(View.INVISIBLE);
            } else {
                statusText = "Finished";
                statusColor = Color.parseColor("#CC0000");
                eventStatus.setVisibility(View.VISIBLE);
            }

            eventStatus.setText(statusText);
            eventStatus.setBackgroundColor(statusColor);


            TextView eventDate = (TextView) vi.findViewById(R.id.eventDate);

            // getTimestamp is in seconds, so it is multiplied by 1000 for the formatter.
            eventDate.setText(""
					+ usingDateFormatterWithTimeZone(event.getTimestamp()
							* (long) (1000)));

			return vi;
		}

	}
}
