/*
 * Checks the sources and categories screens opened from the settings and what the news screen
 * shows after a save. Each screen is reached by tapping its settings entry and building the
 * activity from the intent that tap started; rows are then ticked or dragged through the screen's
 * list fragment. A save writes the exclusions or the category order to the application, and
 * cycling the news activity through stop and restart makes it reload with them. Leaving by back
 * discards the changes, and the minimum sources and maximum categories limits refuse a tick with a
 * toast.
 */
package org.telvonia.f1readerapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.google.android.material.navigation.NavigationView;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news sources and categories screens, reached from the settings, and the headlines after them. */
@RunWith(RobolectricTestRunner.class)
public class SourcesCategoriesTest extends AppTest {

	/** Taps the settings entry with this key and opens the screen it starts. */
	static <T extends AppCompatActivity> T openFromSettings(String key, Class<T> screen) {
		// Uses the SettingsTest helpers, so the tap is the same one a user makes on the settings
		// row.
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingsTest.click(s, key);
		Intent open = shadowOf(s).getNextStartedActivity();
		// Fails if the entry started some other screen.
		assertEquals(screen.getName(), open.getComponent().getClassName());
		// The screen is built from the started intent so it gets any extras the settings passed.
		return Robolectric.buildActivity(screen, open).setup().get();
	}

	/** The list of the screen's fragment. */
	static ListView list(AppCompatActivity a) {
		// Assumes that the first fragment of the screen is its list fragment.
		return ((ListFragment) a.getSupportFragmentManager().getFragments().get(0)).getListView();
	}

	static View row(AppCompatActivity a, int position) {
		ListView list = list(a);
		// The looper is drained first so that the rows reflect the latest changes.
		SettingsTest.idle();
		// Only visible rows exist as children, so the position is offset by the first visible one;
		// with rows 3 onward shown, position 5 is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the check box of a row. */
	static void tick(AppCompatActivity a, int position, int box) {
		row(a, position).findViewById(box).performClick();
		SettingsTest.idle();
	}

	static boolean bold(View row) {
		// Compares by identity with the default bold typeface; in the test, an unticked source is
		// not bold while a ticked one is.
		return ((TextView) row.findViewById(R.id.source_name)).getTypeface() == Typeface.defaultFromStyle(Typeface.BOLD);
	}

	static List<String> colors(NewsReaderActivity news) {
		ListView list = news.findViewById(android.R.id.list);
		List<String> colors = new ArrayList<String>();
		// Null items are skipped so that only headline rows give a colour.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) != null)
				colors.add(((F1ReaderListItem) list.getAdapter().getItem(i)).getColor());
		return colors;
	}

	@Test
	public void chooseSources() throws Exception {
		F1Reader app = (F1Reader) RuntimeEnvironment.getApplication();
		ActivityController<NewsReaderActivity> news = Robolectric.buildActivity(NewsReaderActivity.class).setup();
		ListView headlines = news.get().findViewById(android.R.id.list);
		// Headlines load in the background, so the test waits until the list has rows before
		// checking the colour of one source.
		Wait.until(() -> headlines.getAdapter() != null && headlines.getAdapter().getCount() > 0);
		assertTrue(colors(news.get()).contains("#206CFF"));

		SourcesActivity sources = openFromSettings("sources", SourcesActivity.class);
		// Rows 0 and 1 are unticked, and leaving by back keeps the exclusions empty.
		tick(sources, 0, R.id.source_checkBox);
		tick(sources, 1, R.id.source_checkBox);
		assertFalse(((CheckBox) row(sources, 0).findViewById(R.id.source_checkBox)).isChecked());
		assertFalse(bold(row(sources, 0)));
		assertTrue(bold(row(sources, 2)));
		sources.onBackPressed();
		assertEquals("Changes not saved", ShadowToast.getTextOfLatestToast());
		assertEquals("", app.getExcluded());

		sources = openFromSettings("sources", SourcesActivity.class);
		// These ticks toggle rows 0 and 2 off, and select all then checks every row again.
		tick(sources, 0, R.id.source_checkBox);
		tick(sources, 2, R.id.source_checkBox);
		assertTrue(shadowOf(sources).clickMenuItem(SourcesActivity.MENU_SELECT_ALL));
		SettingsTest.idle();
		assertTrue(((CheckBox) row(sources, 0).findViewById(R.id.source_checkBox)).isChecked());
		assertTrue(((CheckBox) row(sources, 2).findViewById(R.id.source_checkBox)).isChecked());
		// Unticking rows 0 and 1 and saving stores "1,2" as the excluded sources.
		tick(sources, 0, R.id.source_checkBox);
		tick(sources, 1, R.id.source_checkBox);
		assertTrue(shadowOf(sources).clickMenuItem(SourcesActivity.MENU_SAVE));
		assertEquals("Changes saved", ShadowToast.getTextOfLatestToast());
		assertEquals("1,2", app.getExcluded());

		// The stop and restart make the news screen load again with the new exclusions, so neither
		// colour appears.
		news.pause().stop().restart().start().resume();
		SettingsTest.idle();
		NewsReaderActivity again = news.get();
		ListView reloaded = again.findViewById(android.R.id.list);
		Wait.until(() -> reloaded.getAdapter() != null && reloaded.getAdapter().getCount() > 0);
		assertFalse(colors(again).contains("#206CFF"));
		assertFalse(colors(again).contains("#E65100"));
	}

	/** A long press on the row at from, a drag to the row at to and the release, as a finger does. */
	static void drag(DragSortListView list, int from, int to) {
		// The list's screen position is read so events can carry raw screen coordinates.
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		float x = list.getWidth() / 2f;
		// from and to are child indices, so both rows must be visible; each y is the centre of its
		// row.
		float y0 = list.getChildAt(from).getTop() + list.getChildAt(from).getHeight() / 2f;
		float y1 = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(list, at, down, MotionEvent.ACTION_DOWN, x, y0);
		// Waits out the long-press timeout in 16 ms frames, with 5 more to spare; a 500 ms timeout
		// gives 31 + 5 = 36 frames.
		frames(ViewConfiguration.getLongPressTimeout() / 16 + 5);
		// Ten moves each cover a tenth of the distance, with 2 frames each so the list can follow
		// the finger.
		for (int i = 1; i <= 10; i++) {
			touch(list, at, down, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10);
			frames(2);
		}
		touch(list, at, down, MotionEvent.ACTION_UP, x, y1);
		// Frames after the release let the drop animation finish.
		frames(30);
	}

	/** Lets n frames of 16 ms pass; the list's animations post themselves again at once, so the clock moves between tasks. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			// At most 20 tasks run per frame, because a task that posts itself again would
			// otherwise keep the looper busy forever.
			for (int t = 0; t < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); t++)
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	static void touch(View v, int[] at, long down, int action, float x, float y) {
		// The event is made at screen coordinates and moved back by the list's position, so its x
		// and y are local to the view while its raw coordinates are on the screen.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + at[0], y + at[1], 0);
		e.offsetLocation(-at[0], -at[1]);
		v.dispatchTouchEvent(e);
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(list.getAdapter().getItem(i).toString());
		return names;
	}

	@Test
	public void chooseAndOrderCategories() throws Exception {
		F1Reader app = (F1Reader) RuntimeEnvironment.getApplication();
		ActivityController<NewsReaderActivity> news = Robolectric.buildActivity(NewsReaderActivity.class).setup();

		CategoriesActivity categories = openFromSettings("categories", CategoriesActivity.class);
		DragSortListView list = (DragSortListView) list(categories);
		// Ticking row 6 is refused with the maximum-categories toast and leaves it unchecked.
		tick(categories, 6, R.id.category_checkBox);
		assertEquals(categories.getString(R.string.max_categories_reached), ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBox) row(categories, 6).findViewById(R.id.category_checkBox)).isChecked());
		// Unticking row 5 frees a place, so ticking row 6 then succeeds.
		tick(categories, 5, R.id.category_checkBox);
		tick(categories, 6, R.id.category_checkBox);
		assertTrue(((CheckBox) row(categories, 6).findViewById(R.id.category_checkBox)).isChecked());
		// Dragging row 6 to row 1 gives the checked categories the order of the expected list.
		drag(list, 6, 1);
		List<String> chosen = Arrays.asList("Latest News", "Technical", "Popular Today", "This Week", "Last Week", "Last Month");
		assertEquals(chosen, names(list).subList(0, 6));
		assertTrue(shadowOf(categories).clickMenuItem(CategoriesActivity.MENU_SAVE));
		assertEquals("Changes saved", ShadowToast.getTextOfLatestToast());
		assertEquals(chosen, app.getCategories());

		// After the restart, the toolbar spinner and the drawer list the saved categories in
		// order, with Standings after them in the drawer.
		news.pause().stop().restart().start().resume();
		SettingsTest.idle();
		Spinner spinner = news.get().findViewById(R.id.toolbar_spinner);
		List<String> spun = new ArrayList<String>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			spun.add(spinner.getAdapter().getItem(i).toString());
		assertEquals(chosen, spun);
		Menu drawer = ((NavigationView) news.get().findViewById(R.id.navigation_view)).getMenu();
		for (int i = 0; i < chosen.size(); i++)
			assertEquals(chosen.get(i), drawer.getItem(i).getTitle().toString());
		assertEquals("Standings", drawer.getItem(chosen.size()).getTitle().toString());
	}

	@Test
	public void fewestSources() {
		F1Reader app = (F1Reader) RuntimeEnvironment.getApplication();
		String[] values = app.getResources().getStringArray(R.array.site_values);
		int min = app.getResources().getInteger(R.integer.minSources);
		// Excludes every source from index min onward, so exactly min sources stay chosen; with 10
		// sources and min 3, indices 3 to 9 are excluded.
		app.setExcluded(String.join(",", Arrays.asList(values).subList(min, values.length)));
		SourcesActivity sources = openFromSettings("sources", SourcesActivity.class);
		// Unticking one of the remaining sources is refused with a toast naming the minimum, and
		// the box stays checked.
		tick(sources, 0, R.id.source_checkBox);
		assertEquals(app.getString(R.string.min_sources_reached, String.valueOf(min)), ShadowToast.getTextOfLatestToast());
		assertTrue(((CheckBox) row(sources, 0).findViewById(R.id.source_checkBox)).isChecked());
		assertTrue(shadowOf(sources).clickMenuItem(SourcesActivity.MENU_SAVE));
		// Saving keeps the exclusions exactly as they were set.
		assertEquals(String.join(",", Arrays.asList(values).subList(min, values.length)), app.getExcluded());
	}
}
