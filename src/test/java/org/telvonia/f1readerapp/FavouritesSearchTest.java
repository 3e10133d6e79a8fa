/*
 * Robolectric tests that drive the main news screen and the article screen as a user would,
 * checking how favourites are added, listed, confirmed and removed, and how a tag search filters
 * the headlines and is stored as a search suggestion. Small static helpers wait for the list to
 * fill, find the favourites entry in the toolbar spinner, select a spinner position once the main
 * looper has settled, and click a context menu entry by its title; the tests chain them in that
 * order. Favourite state is read back through the F1Reader application object and its favourites
 * database, so each test checks both what the screen shows and what was stored.
 */
package org.telvonia.f1readerapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavouritesSearchTest extends AppTest {

	/**
	 * Waits until the adapter has items and more than one row view is laid out, since the context
	 * menu and tap helpers need real child views from getChildAt, not just adapter data.
	 */
	static ListView loadedList(NewsReaderActivity activity) throws InterruptedException {
		ListView list = activity.findViewById(android.R.id.list);
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getChildCount() > 1);
		return list;
	}

	/**
	 * Scans the spinner adapter for the "Favorites" label and returns its position, or -1 when the
	 * category is not offered, which the tests use to watch it appear and disappear.
	 */
	static int favouritesIndex(NewsReaderActivity activity) {
		Spinner spinner = activity.findViewById(R.id.toolbar_spinner);
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if ("Favorites".equals(spinner.getAdapter().getItem(i)))
				return i;
		return -1;
	}

	/** The user picks a category in the toolbar spinner, which is laid out by then. */
	static void select(Spinner spinner, int position) {
		// Idling the main looper first runs pending layout and adapter work, so the selection
		// lands on a spinner whose entries already exist.
		shadowOf(Looper.getMainLooper()).idle();
		spinner.setSelection(position);
	}

	/** A long press on row i, then a tap on the context menu entry titled title. */
	static void contextMenu(ListView list, int i, String title) {
		list.showContextMenuForChild(list.getChildAt(i));
		// The framework shows the context menu as an AlertDialog, taken here as the latest one;
		// the loop compares each entry's toString text and clicks the first match, passing k as
		// both position and id.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int k = 0; k < menu.getListView().getCount(); k++)
			if (menu.getListView().getAdapter().getItem(k).toString().equals(title)) {
				menu.getListView().performItemClick(null, k, k);
				return;
			}
		// Reached only when no entry matched, so a missing menu option fails the test and names
		// the title.
		fail("no context menu entry " + title);
	}

	@Test
	public void favouritesFromTheList() throws Exception {
		// setup() takes the activity through create, start and resume, which starts the first
		// headline load.
		NewsReaderActivity activity = Robolectric.buildActivity(NewsReaderActivity.class).setup().get();
		F1Reader f1reader = (F1Reader) activity.getApplication();
		ListView list = loadedList(activity);
		// The row's item is kept before the menu acts, so its id and title can be checked after
		// the save.
		F1ReaderListItem first = (F1ReaderListItem) list.getAdapter().getItem(0);
		contextMenu(list, 0, "Add to Favorites");
		assertEquals("Saved to Favorites", ShadowToast.getTextOfLatestToast());
		assertTrue(f1reader.isFav(first.getId()));
		// Waited for rather than asserted at once, so the test holds whether the row is redrawn
		// during the click or after it.
		Wait.until(() -> list.getChildAt(0).findViewById(R.id.favMark).getVisibility() == View.VISIBLE);

		// The favourites category appears and lists it from the database.
		Spinner spinner = activity.findViewById(R.id.toolbar_spinner);
		// The favourites entry is expected as the last spinner item, after the news categories.
		int favs = spinner.getAdapter().getCount() - 1;
		assertEquals("Favorites", spinner.getAdapter().getItem(favs));
		select(spinner, favs);
		// Exactly one row is expected, the article just saved.
		Wait.until(() -> list.getAdapter().getCount() == 1 && list.getChildCount() > 0);
		assertEquals(first.getTitle(), ((F1ReaderListItem) list.getAdapter().getItem(0)).getTitle());
		assertEquals(first.getTitle(), F1Reader.getFavDB(f1reader).listFavs().get(0).getTitle()); // the first page, newest first

		// Removing asks first (confirmRemoveFav is on by default).
		contextMenu(list, 0, "Remove from Favorites");
		// The confirmation is an AppCompat AlertDialog, a different class from the framework
		// dialog used for the context menu, so it is fetched through ShadowDialog and cast.
		androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Remove this article from Favorites?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		// The article is still a favourite while the dialog is open: asking alone changes nothing.
		assertTrue(f1reader.isFav(first.getId()));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click handler's posted work before the toast and the stored state are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Removed from Favorites", ShadowToast.getTextOfLatestToast());
		assertFalse(f1reader.isFav(first.getId()));
		// With no favourites left the first category is shown again.
		Wait.until(() -> spinner.getSelectedItemPosition() == 0 && list.getAdapter().getCount() > 1);
		// -1 shows the spinner no longer offers the favourites category once it is empty.
		assertEquals(-1, favouritesIndex(activity));
	}

	@Test
	public void favouritesFromTheArticleMenu() throws Exception {
		NewsReaderActivity main = Robolectric.buildActivity(NewsReaderActivity.class).setup().get();
		ListView list = loadedList(main);
		Intent open = NewsExtrasTest.tap(main, list, 1);
		F1ReaderListItem item = open.getBundleExtra("bundle").getParcelable("item");
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, open).setup().get();
		F1Reader f1reader = (F1Reader) article.getApplication();

		assertTrue(shadowOf(article).clickMenuItem(R.id.addFav));
		assertEquals("Saved to Favorites", ShadowToast.getTextOfLatestToast());
		assertTrue(f1reader.isFav(item.getId()));
		article.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = ((Toolbar) article.findViewById(R.id.f1ractionbar)).getMenu();
		assertTrue(menu.findItem(R.id.removeFav).isVisible());
		assertFalse(menu.findItem(R.id.addFav).isVisible());

		assertTrue(shadowOf(article).clickMenuItem(R.id.removeFav));
		assertEquals("Removed from Favorites", ShadowToast.getTextOfLatestToast());
		assertFalse(f1reader.isFav(item.getId()));
	}

	@Test
	public void favouriteLimitAndNoConfirmation() throws Exception {
		NewsReaderActivity activity = Robolectric.buildActivity(NewsReaderActivity.class).setup().get();
		F1Reader f1reader = (F1Reader) activity.getApplication();
		ListView list = loadedList(activity);
		F1ReaderListItem first = (F1ReaderListItem) list.getAdapter().getItem(0);

		// Setting the size to MAX_FAVS makes the app treat the list as full without inserting that
		// many rows.
		f1reader.setFavSize(F1Reader.MAX_FAVS);
		contextMenu(list, 0, "Add to Favorites");
		assertEquals("Cannot add any more favorites (limit reached)", ShadowToast.getTextOfLatestToast());
		assertFalse(f1reader.isFav(first.getId()));

		// With the confirmation off, a removal from the favourites list happens at once.
		f1reader.setFavSize(0);
		f1reader.setConfirmRemoveFav(false);
		contextMenu(list, 0, "Add to Favorites");
		select(activity.findViewById(R.id.toolbar_spinner), favouritesIndex(activity));
		Wait.until(() -> list.getAdapter().getCount() == 1 && list.getChildCount() > 0);
		// Clears the record of shown dialogs, so the loop below sees only what the removal opens.
		ShadowDialog.reset();
		contextMenu(list, 0, "Remove from Favorites");
		assertEquals("Removed from Favorites", ShadowToast.getTextOfLatestToast());
		assertFalse(f1reader.isFav(first.getId()));
		// The context menu's framework AlertDialog is not an AppCompat AlertDialog, so this only
		// fails if a confirmation dialog was shown.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown instanceof androidx.appcompat.app.AlertDialog);
	}

	@Test
	public void searchByTag() throws Exception {
		// The controller is kept so the first instance can be paused before the search instance
		// starts.
		ActivityController<NewsReaderActivity> main = Robolectric.buildActivity(NewsReaderActivity.class).setup();
		loadedList(main.get());
		// The search view's query comes as ACTION_SEARCH to a new instance, whose first load follows
		// the sticky connectivity broadcast that its receiver gets after onCreate, as on a device.
		main.pause();
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Hartley");
		NewsReaderActivity activity = Robolectric.buildActivity(NewsReaderActivity.class, search).setup().get();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ListView list = loadedList(activity);
		assertEquals("Tag: Hartley", activity.getSupportActionBar().getTitle());
		List<String> titles = new ArrayList<>();
		// Footer views are left out of the count, so only article rows are cast to
		// F1ReaderListItem.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			titles.add(((F1ReaderListItem) list.getAdapter().getItem(i)).getTitle());
		assertTrue(titles.contains("Owen Hartley takes pole for the United States GP"));
		assertFalse(titles.contains("Marco Bellandi wins the United States GP"));

		// The query comes back as a suggestion for what the user types next.
		Uri suggest = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		Wait.until(() -> {
			// The selection " ?" with "hart" as its argument passes the typed prefix as the search
			// framework does; the wait repeats until the first row's query column is the saved
			// "Hartley".
			try (Cursor c = activity.getContentResolver().query(suggest, null, " ?", new String[] {"hart"}, null)) {
				return c != null && c.moveToFirst() && "Hartley".equals(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
			}
		});
	}
}
