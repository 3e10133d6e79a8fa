package org.telvonia.f1readerapp;

/**
 * One session of the race calendar, as read from calendar.xml by
 * Utils.generateCalendarEventList.
 */
public class CalendarEvent {

	private final String event;
	private final String session;
	private final int timestamp;
	private final String url;
	private final String geo;

	/**
	 * timestamp is the start in Unix seconds, url is "id/sid/year" and geo the suffix of a
	 * flag_ drawable, or "" when the entry has none.
	 */
	public CalendarEvent(String event, String session, int timestamp, String url, String geo) {
		this.event = event;
		this.session = session;
		this.timestamp = timestamp;
		this.url = url;
		this.geo = geo;
	}

	public String getEvent() {
		return event;
	}

	public String getSession() {
		return session;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public String getUrl() {
		return url;
	}

	public String getGeo() {
		return geo;
	}
}
