package org.telvonia.f1readerapp;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.parser.Parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Static helpers shared by the activities, fragments and services.
 */
public class Utils {

	/**
	 * Decodes HTML entities, named and numeric, e.g. {@code &amp;} becomes {@code &}.
	 */
	public static String unescapeHtml(String s) {
		return Parser.unescapeEntities(s, false);
	}

	public static int convertDip2Pixels(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Sets the margins in pixels; views whose layout params carry no margins are left alone.
	 */
	public static void setMargins(View v, int l, int t, int r, int b) {
		if (v != null && v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins(l, t, r, b);
			v.requestLayout();
		}
	}

	/**
	 * Offset of the device time zone from UTC in hours, daylight saving included, e.g. 1.0 or
	 * 5.5.
	 */
	public static double getTZOffset() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
	}

	/**
	 * Milliseconds elapsed since the given time in milliseconds.
	 */
	public static long running(long since) {
		return System.currentTimeMillis() - since;
	}

	/**
	 * True for a JSON object or a JSON array.
	 */
	public static boolean isJSONValid(String s) {
		try {
			new JSONObject(s);
		} catch (JSONException e) {
			try {
				new JSONArray(s);
			} catch (JSONException e2) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows the page at url in a WebView inside a dialog with a Close button; an empty title shows
	 * none.
	 */
	public static void urlDialog(Context context, String url, String title) {
		WebView webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null && !title.isEmpty())
			builder.setTitle(title);
		builder.setView(webView);
		builder.setPositiveButton("Close", null);
		builder.show();
	}

	/**
	 * GETs url and returns the body decoded as UTF-8, exactly as sent. Any status other than 200
	 * throws an IOException, as does a connection failure.
	 */
	public static String loadFromNetwork(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + url);
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * True while this app's process is the foreground process.
	 */
	public static boolean isInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo p : processes) {
			if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& context.getPackageName().equals(p.processName))
				return true;
		}
		return false;
	}

	/**
	 * True when a TCP connection to host:port opens within 3 seconds. It blocks, so call it off the
	 * main thread.
	 */
	public static boolean hostAvailable(String host, int port) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), 3000);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Reads the calendar: {@code <cal>}, one {@code <item>} per session, {@code </cal>}. An item
	 * holds {@code <event>}, {@code <session>}, {@code <timestamp>} (Unix seconds), {@code <url>}
	 * ("id/sid/year") and {@code <geo>} (flag suffix, may be empty). Like F1ReaderXmlStringParser
	 * it searches strings; an item whose timestamp is not a number is skipped. The events come back
	 * sorted by timestamp.
	 */
	public static ArrayList<CalendarEvent> generateCalendarEventList(String xml) {
		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
		String tag = "<item>";
		String endtag = "</item>";
		int start = xml.indexOf(tag);
		while (start > -1) {
			int next = xml.indexOf(endtag, start);
			if (next < 0)
				break;
			String entry = xml.substring(start, next);
			try {
				events.add(new CalendarEvent(
						F1ReaderXmlStringParser.getTag("<event>", "</event>", entry),
						F1ReaderXmlStringParser.getTag("<session>", "</session>", entry),
						Integer.parseInt(F1ReaderXmlStringParser.getTag("<timestamp>", "</timestamp>", entry).trim()),
						F1ReaderXmlStringParser.getTag("<url>", "</url>", entry),
						F1ReaderXmlStringParser.getTag("<geo>", "</geo>", entry)));
			} catch (NumberFormatException ignored) {
			}
			start = xml.indexOf(tag, next);
		}
		Collections.sort(events, new Comparator<CalendarEvent>() {
			@Override
			public int compare(CalendarEvent a, CalendarEvent b) {
				return Integer.compare(a.getTimestamp(), b.getTimestamp());
			}
		});
		return events;
	}
}
