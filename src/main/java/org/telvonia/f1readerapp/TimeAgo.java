package org.telvonia.f1readerapp;

import android.content.Context;

/**
 * The age text of a headline row, e.g. "5 minutes ago".
 */
public class TimeAgo {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * The texts are plain English built in code, so nothing is taken from the context.
	 */
	public TimeAgo(Context context) {
	}

	/**
	 * "just now" under a minute (and for times ahead of the clock), then "1 minute ago", "N
	 * minutes ago", "1 hour ago", "N hours ago", "1 day ago", "N days ago".
	 */
	public String timeAgo(long millis) {
		long diff = System.currentTimeMillis() - millis;
		if (diff < MINUTE)
			return "just now";
		if (diff < HOUR)
			return plural(diff / MINUTE, "minute");
		if (diff < DAY)
			return plural(diff / HOUR, "hour");
		return plural(diff / DAY, "day");
	}

	private static String plural(long n, String unit) {
		return n + " " + unit + (n == 1 ? "" : "s") + " ago";
	}
}
