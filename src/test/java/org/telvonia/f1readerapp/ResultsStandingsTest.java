/*
 * Tests ResultsActivity and StandingsActivity under Robolectric, reached from the calendar or
 * built straight from intent extras. Results come in several forms, checked by what each shows: a
 * table of rows, a headline and table added to a scrollable root, a practice table, or an HTML
 * page loaded into a WebView. Loading happens off the main thread, so each check waits for its
 * view first. The helpers results() and cells() build a results screen from a session key and
 * flatten a table row to text for comparison.
 */
package org.telvonia.f1readerapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultsStandingsTest extends AppTest {

	@Before
	public void setUp() {
		F1Reader.calendarLastUpdate = System.currentTimeMillis(); // the bundled calendar, no update check
	}

	/** A tap on a finished race in the calendar opens its results: the race web page as a table with points. */
	@Test
	public void finishedRaceOpensResults() throws Exception {
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		ListView list = calendar.findViewById(R.id.calendarList);
		// Row 29 is a finished race, so a tap starts ResultsActivity rather than refusing; the row
		// view, position and id are all passed as 29.
		list.performItemClick(CalendarTest.row(list, 29), 29, 29);
		Intent intent = shadowOf(calendar).getNextStartedActivity();
		assertEquals(ResultsActivity.class.getName(), intent.getComponent().getClassName());

		ResultsActivity a = Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
		TextView headline = a.findViewById(R.id.raceHeadline);
		// The headline becomes visible only once the results have loaded, so it marks the moment
		// the table is filled.
		Wait.until(() -> headline.getVisibility() == View.VISIBLE);
		assertEquals("Abu Dhabi GP - Race", a.getSupportActionBar().getTitle());
		assertEquals("Abu Dhabi GP 2026 Race Results", headline.getText().toString());
		TableLayout table = a.findViewById(R.id.TableRace);
		// The race table has no header row; its 20 children are finishing positions 1 to 20, with
		// points in the third column.
		assertEquals(20, table.getChildCount());
		assertEquals("1|Marco Bellandi|25|1:24:33.120", cells(table.getChildAt(0)));
		assertEquals("2|Owen Hartley|18|+5.724", cells(table.getChildAt(1)));
		assertEquals("20|Pietro Gallo|0|DNF", cells(table.getChildAt(19)));
	}

	/** The other forms: JSON columns (qualifying), live-timing text (practice), a ready page in JSON (sprint); none yet. */
	@Test
	public void resultsInEachFormOrNotYet() throws Exception {
		ResultsActivity q = results("984/2/2026", "Abu Dhabi GP", "Qualifying");
		ViewGroup root = q.findViewById(R.id.resultsRootScrollable);
		// The waited-for count of 9 means the header is child 7 and the table is child 8.
		Wait.until(() -> root.getChildCount() == 9); // the layout's 7 views, then a header and a table
		assertEquals("Abu Dhabi GP Qualifying Results", ((TextView) root.getChildAt(7)).getText().toString());
		TableLayout table = (TableLayout) root.getChildAt(8);
		// Unlike the race table, this table begins with a header row, so the first driver is child
		// 1.
		assertEquals("Pos.|No.|Driver|Team|Time", cells(table.getChildAt(0)));
		assertEquals("1|33|Niels Verhagen|Toro|1:24.927", cells(table.getChildAt(1)));

		ResultsActivity p = results("984/5/2026", "Abu Dhabi GP", "Practice 1");
		TextView headline = p.findViewById(R.id.raceHeadline);
		Wait.until(() -> headline.getVisibility() == View.VISIBLE);
		assertEquals("Abu Dhabi GP 2026 Practice 1 Results", headline.getText().toString());
		// The practice table holds position, a three-letter code and a time, starting straight
		// with the first driver.
		assertEquals("1|HAR|1:25.895", cells(((TableLayout) p.findViewById(R.id.TablePractice)).getChildAt(0)));

		ResultsActivity s = results("983/7/2026", "United States GP", "Sprint Race");
		ViewGroup page = s.findViewById(R.id.resultsRoot);
		Wait.until(() -> page.getChildAt(0) instanceof WebView);
		// The sprint page is loaded into the WebView as data with a base URL, and the shadow keeps
		// the last such load so its HTML can be searched.
		String html = shadowOf((WebView) page.getChildAt(0)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h1 class=\"headline\">United States GP 2026 Sprint Race Results</h1>"));
		assertTrue(html.contains("<tr><td>1</td><td>5</td><td>Marco Bellandi</td><td>Rossa</td><td>29:13.501</td><td>8</td></tr>"));

		// A future session has no results, so the screen shows a toast and finishes.
		ResultsActivity none = results("985/1/2026", "Qatari GP", "Race");
		Wait.until(none::isFinishing);
		assertEquals("Results not (yet) available", ShadowToast.getTextOfLatestToast());
	}

	/** Standings from the calendar, results and main menus: the drivers' table with the year in its headline. */
	@Test
	public void standingsFromMenus() throws Exception {
		Activity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		Activity results = results("984/1/2026", "Abu Dhabi GP", "Race");
		Activity main = Robolectric.buildActivity(NewsReaderActivity.class).setup().get();
		// Each of the three menus must start StandingsActivity from its own standings item.
		for (Activity from : new Activity[] {calendar, results, main}) {
			shadowOf(from).clickMenuItem(R.id.standings);
			Intent intent = shadowOf(from).getNextStartedActivity();
			assertEquals(StandingsActivity.class.getName(), intent.getComponent().getClassName());
		}
		Intent open = shadowOf(calendar).getNextStartedActivity();
		// opened again while the server's standings are unchanged (it answers not-modified): the same table
		for (int i = 0; i < 2; i++) {
			// Built twice from the same intent: the second run gets not-modified from the server
			// and must still show the same table.
			StandingsActivity a = Robolectric.buildActivity(StandingsActivity.class, open).setup().get();
			ViewGroup root = a.findViewById(R.id.standingsRoot);
			Wait.until(() -> root.getChildAt(0) instanceof WebView);
			String html = shadowOf((WebView) root.getChildAt(0)).getLastLoadDataWithBaseURL().data;
			assertTrue(html.contains("<h1 class=\"headline\">2026 Drivers Standings</h1>"));
			assertTrue(html.contains("<tr><td>1</td><td>Owen Hartley <span class=\"tla\">HAR</span></td><td>Argento</td><td>111</td></tr>"));
		}
	}

	/** Standings when the server can't be reached. */
	@Test
	public void standingsNotAvailable() throws Exception {
		CalendarTest.withOutage(() -> {
			StandingsActivity a = Robolectric.buildActivity(StandingsActivity.class).setup().get();
			Wait.until(a::isFinishing);
			assertEquals("Standings not available at the moment", ShadowToast.getTextOfLatestToast());
		});
	}

	// ---- helpers

	/** ResultsActivity as the calendar opens it for a session. */
	static ResultsActivity results(String url, String location, String event) {
		// Carries the same three extras the calendar puts on a results intent: the session key,
		// the event and the session name.
		Intent intent = new Intent().putExtra("url", url).putExtra("location", location).putExtra("event", event);
		return Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
	}

	/** A table row's cell texts joined with |. */
	static String cells(View row) {
		// Joins the text of each cell in order, so cells "1", "HAR" and "1:25.895" give
		// "1|HAR|1:25.895"; a cell that is not a TextView throws ClassCastException.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ((TableRow) row).getChildCount(); i++)
			sb.append(i > 0 ? "|" : "").append(((TextView) ((TableRow) row).getChildAt(i)).getText());
		return sb.toString();
	}
}
