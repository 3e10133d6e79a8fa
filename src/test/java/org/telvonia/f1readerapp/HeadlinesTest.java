/*
 * Robolectric tests of the main screen's headline list: first page contents and row rendering,
 * switching to a backup host, loading the next page on scroll, pull and menu refresh, category
 * switching through the spinner and the drawer, and the rules for duplicates and recycled rows.
 * start() launches NewsReaderActivity and blocks on the HeadlinesFragment's state and exist(), so
 * each test begins with a loaded first page. The title and text helpers read back what the
 * fragment's categoryList holds and what a row view shows, and the tests compare against the
 * NEWEST and OLDEST titles of the loaded feed.
 */
package org.telvonia.f1readerapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The headline list of the main screen (issue 6, jobs 1-4). */
@RunWith(RobolectricTestRunner.class)
public class HeadlinesTest extends AppTest {

	/**
	 * Expected at position 0 after any load of the first category.
	 */
	static final String NEWEST = "Liam Carver: 'We have to keep pushing'";
	/**
	 * Expected as the final item once the second page has been appended.
	 */
	static final String OLDEST = "The banners of Suzuka";

	/** Launches the main screen and waits for the first page of headlines. */
	static NewsReaderActivity start() throws InterruptedException {
		NewsReaderActivity activity = Robolectric.buildActivity(NewsReaderActivity.class).setup().get();
		HeadlinesFragment headlines = activity.mHeadlinesFragment;
		// Waits for both the DONE state and exist(), so tests read categoryList only after the
		// first page has finished loading.
		Wait.until(() -> headlines.state == HeadlinesFragment.State.DONE && headlines.exist());
		return activity;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String title(HeadlinesFragment headlines, int position) {
		return headlines.categoryList.getItem(position).getTitle();
	}

	@Test
	public void headlinesOfTheFirstCategoryAtStart() throws Exception {
		NewsReaderActivity activity = start();
		ListView list = activity.findViewById(android.R.id.list);
		// A full first page holds 30 items.
		assertEquals(30, activity.mHeadlinesFragment.categoryList.getCount());
		// getView with a null convertView builds a fresh row, so its texts can be read without
		// depending on what is laid out.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(NEWEST, text(row, R.id.text));
		assertEquals("Web", text(row, R.id.site));
		// The site label's background must be a ColorDrawable in this colour for the "Web" label.
		assertEquals(Color.parseColor("#E65100"), ((ColorDrawable) row.findViewById(R.id.site).getBackground()).getColor());
		// The date is relative, so it is matched by pattern, for example "5 minutes ago"; the
		// actual text is the failure message.
		assertTrue(text(row, R.id.date), text(row, R.id.date).matches("just now|\\d+ \\w+ ago"));
		ImageView thumb = row.findViewById(R.id.image);
		// The thumbnail arrives asynchronously, so the test waits for a drawable instead of
		// asserting it at once.
		Wait.until(() -> thumb.getDrawable() != null);
		assertTrue(text(activity.getWindow().getDecorView(), R.id.lastUpdated).startsWith("Last Updated: "));
	}

	@Test
	public void backupHostWhenTheMainOneFails() throws Exception {
		ProxySelector system = ProxySelector.getDefault();
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so connections through the proxy are refused.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// requests to the main feed host go through a proxy that refuses them; all others go direct
		Proxy dead = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", closedPort));
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only requests to host feeds.example get the dead proxy; each call returns a
				// one-element list.
				return Arrays.asList("feeds.example".equals(uri.getHost()) ? dead : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			NewsReaderActivity activity = start();
			assertEquals(NEWEST, title(activity.mHeadlinesFragment, 0));
			// The prefix shows the list came from the backup host and not the main one.
			assertTrue(text(activity.getWindow().getDecorView(), R.id.lastUpdated).startsWith("(Backup Server) Last Updated: "));
		} finally {
			// Restoring in finally keeps later tests on direct connections even when an assertion
			// above fails.
			ProxySelector.setDefault(system);
		}
	}

	@Test
	public void nextPageOnScroll() throws Exception {
		NewsReaderActivity activity = start();
		HeadlinesFragment headlines = activity.mHeadlinesFragment;
		ListView list = activity.findViewById(android.R.id.list);
		// Row 29 is the last of the 30 on the first page; selecting it scrolls to the end, which
		// starts the next page load.
		list.setSelection(29);
		Wait.until(() -> headlines.categoryList.getCount() > 30 && headlines.state == HeadlinesFragment.State.DONE);
		// the second page is the last one (fewer than 30), so the loading footer goes
		assertEquals(OLDEST, title(headlines, headlines.categoryList.getCount() - 1));
		assertEquals(0, list.getFooterViewsCount());
		// Set.add returns false on a repeat, so every id across both pages must be distinct.
		Set<Integer> ids = new HashSet<>();
		for (F1ReaderListItem item : headlines.categoryList.getList())
			assertTrue(ids.add(item.getId()));
	}

	@Test
	public void refreshByPullAndByMenu() throws Exception {
		NewsReaderActivity activity = start();
		HeadlinesFragment headlines = activity.mHeadlinesFragment;
		// The reference is kept because a refresh replaces categoryList with a new object; the
		// waits below compare identity, not contents.
		CategoryList first = headlines.categoryList;
		headlines.onRefresh();
		Wait.until(() -> headlines.categoryList != first && headlines.state == HeadlinesFragment.State.DONE);
		CategoryList second = headlines.categoryList;
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.f1ractionbar)).getMenu().findItem(R.id.refresh);
		assertTrue(activity.onOptionsItemSelected(refresh));
		// The refresh item's action view is set while loading and cleared when the load is done.
		assertNotNull(refresh.getActionView()); // the progress circle while loading
		Wait.until(() -> headlines.categoryList != second && headlines.state == HeadlinesFragment.State.DONE);
		assertNull(refresh.getActionView());
		assertEquals(NEWEST, title(headlines, 0));
	}

	@Test
	public void switchCategoryAndDrawerEntries() throws Exception {
		// A favourite is seeded before launch, with a database row, its id in the app's list and a
		// size of 1, so the favourites category exists when the screen starts.
		F1Reader app = (F1Reader) RuntimeEnvironment.getApplication();
		F1ReaderListItem fav = new F1ReaderListItem();
		fav.setId(1003);
		fav.setTitle("Nordic confirm Liam Carver for next season");
		fav.setUrl("http://newsapp.example/news/1003.html");
		fav.setDate("1761667416");
		F1Reader.getFavDB(app).insertData(fav);
		app.addToFavList(1003);
		app.setFavSize(1);
		NewsReaderActivity activity = start();
		HeadlinesFragment headlines = activity.mHeadlinesFragment;

		Spinner spinner = activity.findViewById(R.id.toolbar_spinner);
		// Position 5 is expected to be Videos; the wait also requires the "Video: " prefix on the
		// first title, so it cannot pass on the list left from the previous category.
		spinner.setSelection(5);
		Wait.until(() -> "Videos".equals(spinner.getSelectedItem()) && headlines.state == HeadlinesFragment.State.DONE
			&& title(headlines, 0).startsWith("Video: "));
		assertEquals(5, headlines.categoryList.getCount()); // the Video feed

		NavigationView drawer = activity.findViewById(R.id.navigation_view);
		clickDrawer(drawer, "Favorites");
		Wait.until(() -> headlines.state == HeadlinesFragment.State.DONE && headlines.categoryList.getCount() == 1);
		assertEquals(fav.getTitle(), title(headlines, 0));
		assertEquals("Favorites", ((Spinner) activity.findViewById(R.id.toolbar_spinner)).getSelectedItem());

		clickDrawer(drawer, "Standings");
		// getNextStartedActivity removes the intent it returns, so each check sees only the start
		// caused by the latest drawer click.
		assertEquals(StandingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		clickDrawer(drawer, "Calendar/Results");
		assertEquals(CalendarActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		clickDrawer(drawer, "Settings");
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		ArticleTest.canShareText(activity);
		clickDrawer(drawer, "Share This App");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the share intent in EXTRA_INTENT; its text must start with the app's
		// share message.
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out Freader1 app"));
	}

	/**
	 * Finds the drawer entry by title and fires it through MenuBuilder.performItemAction as a tap
	 * would, which reaches the NavigationView's item listener; fails the test when no entry has
	 * that title.
	 */
	static void clickDrawer(NavigationView drawer, String title) {
		Menu menu = drawer.getMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
				return;
			}
		fail("no drawer entry " + title);
	}

	/** Paging drops items already among the last 30 shown; a recycled row shows no stale date. */
	@Test
	public void listRules() throws Exception {
		NewsReaderActivity activity = start();
		HeadlinesFragment headlines = activity.mHeadlinesFragment;
		List<F1ReaderListItem> page = new ArrayList<>();
		// Four ids: those at positions 29, 28 and 0 of the loaded page, and 4711, which is not
		// among them; removeDuplicate must keep only 4711.
		for (int id : new int[] {headlines.categoryList.getItem(29).getId(), headlines.categoryList.getItem(28).getId(), 4711, headlines.categoryList.getItem(0).getId()}) {
			F1ReaderListItem item = new F1ReaderListItem();
			item.setId(id);
			page.add(item);
		}
		List<F1ReaderListItem> left = headlines.removeDuplicate(page);
		assertEquals(1, left.size());
		assertEquals(4711, left.get(0).getId());

		ListView list = activity.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertFalse(text(row, R.id.date).isEmpty());
		// Item 1's date is blanked and bound into row 0's view, so a recycled row must clear the
		// old date rather than keep it.
		headlines.categoryList.getItem(1).setDate("");
		assertEquals("", text(list.getAdapter().getView(1, row, list), R.id.date));
	}
}
