/*
 * Robolectric tests that drive ArticleActivity and the article pane of NewsReaderActivity against
 * the served test pages. They cover opening from the list in one and two panes, reloading tabs by
 * long press, switching between the rewritten and the downloaded page, following links and images,
 * font size, sharing, decoding and the dark theme. The static helpers open an activity and wait
 * for the article fragment to leave EMPTY and show HTML. They then read back the last
 * loadDataWithBaseURL call recorded by the WebView's shadow. Reflection helpers reach into
 * appcompat and View internals for state that Robolectric does not expose.
 */
package org.telvonia.f1readerapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Articles opened from the list (issue 6, jobs 5-8). */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends AppTest {

	/**
	 * The title and link of the article that most tests open; its served page is expected to show
	 * this title as its h1.
	 */
	static final String BELLANDI = "Marco Bellandi wins the United States GP";
	static final String BELLANDI_URL = "http://newsapp.example/news/1002.html";

	/** ArticleActivity as NewsReaderActivity.openArticle starts it for a list item. */
	static ArticleActivity open(int id, String title, String url) throws InterruptedException {
		// Only the id, title and URL are set, and the rest of the item keeps its defaults. The
		// item travels as a Parcelable under "item" inside a Bundle, which is the "bundle" extra.
		F1ReaderListItem item = new F1ReaderListItem();
		item.setId(id);
		item.setTitle(title);
		item.setUrl(url);
		Bundle bundle = new Bundle();
		bundle.putParcelable("item", item);
		return open(new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("bundle", bundle));
	}

	static ArticleActivity open(Intent intent) throws InterruptedException {
		// setup() runs create, start and resume. The wait covers loading that finishes after setup
		// returns: the fragment must leave EMPTY and its WebView must have received HTML.
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
		Wait.until(() -> article.articleFragment.state != ArticleFragment.State.EMPTY && shown(article.articleFragment) != null);
		return article;
	}

	static ShadowWebView.LoadDataWithBaseURL shown(ArticleFragment fragment) {
		// Returns null while the fragment has no WebView or nothing has been loaded yet, so the
		// wait in open can poll it without failing.
		return fragment.mWebView == null ? null : shadowOf(fragment.mWebView).getLastLoadDataWithBaseURL();
	}

	static String data(ArticleFragment fragment) {
		// Throws NullPointerException when nothing has been shown, so call it only after open or a
		// wait.
		return shown(fragment).data;
	}

	static MenuItem menu(Activity activity, int id) {
		// Looks the item up in the toolbar's own menu and returns null when no item has that id.
		return ((Toolbar) activity.findViewById(R.id.f1ractionbar)).getMenu().findItem(id);
	}

	/** A text sharing app, so that the app's isIntentSafe check finds one. */
	static void canShareText(Activity activity) throws Exception {
		// A made-up activity registered in the shadow package manager with an ACTION_SEND filter
		// for text/plain, so resolving a plain-text share finds exactly one match.
		ComponentName share = new ComponentName("com.example.share", "com.example.share.Share");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);
	}

	/** The intent a ShareActionProvider offers (kept in appcompat's package-private ActivityChooserModel). */
	static Intent offeredShareIntent(Context context) throws Exception {
		// ActivityChooserModel.get(context, historyFile) returns the model bound to the default
		// share history file, and getIntent returns the intent last given to a ShareActionProvider
		// using that file. This fails if appcompat renames these members.
		Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
		Method get = model.getDeclaredMethod("get", Context.class, String.class);
		get.setAccessible(true);
		Method intent = model.getDeclaredMethod("getIntent");
		intent.setAccessible(true);
		return (Intent) intent.invoke(get.invoke(null, context, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
	}

	/** The Back key as View.dispatchKeyEvent hands it to the WebView's key listener (Robolectric's WebView doesn't). */
	static void pressBack(View view) throws Exception {
		// Reads View.mListenerInfo and then its mOnKeyListener, the listener set by
		// setOnKeyListener, and calls it with a Back key-down. It throws a NullPointerException
		// when no key listener was set.
		Field info = View.class.getDeclaredField("mListenerInfo");
		info.setAccessible(true);
		Object listeners = info.get(view);
		Field key = listeners.getClass().getDeclaredField("mOnKeyListener");
		key.setAccessible(true);
		((View.OnKeyListener) key.get(listeners)).onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void openArticleSinglePaneAndSwitchView() throws Exception {
		NewsReaderActivity main = HeadlinesTest.start();
		ListView list = main.findViewById(android.R.id.list);
		// In the single-pane layout, clicking the first row starts ArticleActivity instead of
		// showing the article beside the list. The intent started here is fed to open.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
		ArticleActivity article = open(intent);
		ArticleFragment fragment = article.articleFragment;
		assertEquals(ArticleFragment.State.LOADED, fragment.state);
		assertTrue(data(fragment).startsWith("<html><head><style")); // the smart view
		assertTrue(data(fragment).contains("<h1>" + HeadlinesTest.NEWEST + "</h1>"));
		assertTrue(data(fragment).contains("<p>Liam Carver says Nordic cannot afford to relax"));
		TabLayout tabs = article.findViewById(R.id.tabs);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Article", tabs.getTabAt(0).getText());
		assertEquals("Comments", tabs.getTabAt(1).getText());

		// a long press on the selected tab reloads its page
		AsyncTask<?, ?, ?> download = fragment.currentTask;
		assertTrue(tab(tabs, 0).performLongClick());
		// A different task object proves that the long press started a fresh download instead of
		// keeping the old one.
		assertNotSame(download, fragment.currentTask);
		Wait.until(() -> fragment.currentTask.getStatus() == AsyncTask.Status.FINISHED);
		WebView comments = NewsExtrasTest.comments(article).mWebView;
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(comments).getLastLoadDataWithBaseURL();
		assertTrue(tab(tabs, 1).performLongClick());
		// For the comments tab, a reload shows up as a new LoadDataWithBaseURL record on the
		// comments WebView.
		assertNotSame(page, shadowOf(comments).getLastLoadDataWithBaseURL());
		((ViewPager) article.findViewById(R.id.viewpager)).setCurrentItem(0);

		MenuItem switchView = menu(article, R.id.menu_switch);
		// The switch item toggles. The first press shows the page as downloaded, with its site as
		// base URL, and retitles the item to offer the smart view. The second press restores the
		// rewritten page and the old title.
		article.onOptionsItemSelected(switchView);
		assertTrue(data(fragment).startsWith("<!DOCTYPE html>")); // the page as it came
		assertEquals("http://www.f1.com", shown(fragment).baseUrl);
		assertEquals("Smart View", switchView.getTitle().toString());
		article.onOptionsItemSelected(switchView);
		assertTrue(data(fragment).startsWith("<html><head><style"));
		assertEquals("Web View", switchView.getTitle().toString());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void openArticleDualPane() throws Exception {
		NewsReaderActivity main = HeadlinesTest.start();
		// With the large-land qualifier, the main activity is dual pane and loads the first
		// headline into its own ArticleFragment.
		assertTrue(main.mIsDualPane);
		// the first headline opens beside the list
		Wait.until(() -> main.mArticleFragment.state == ArticleFragment.State.LOADED);
		assertTrue(data(main.mArticleFragment).contains("<h1>" + HeadlinesTest.NEWEST + "</h1>"));

		ListView list = main.findViewById(android.R.id.list);
		// The item at position 2 is read from the adapter before the click, so its title and URL
		// can be compared with the pane and the share text.
		F1ReaderListItem third = main.mHeadlinesFragment.categoryList.getItem(2);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		Wait.until(() -> data(main.mArticleFragment).contains("<h1>" + third.getTitle() + "</h1>"));
		// No activity is started in dual pane; the click only swaps the article shown in the pane.
		assertNull(shadowOf(main).getNextStartedActivity());
		Intent share = offeredShareIntent(main);
		// The share text is the title, the URL and a fixed trailer, separated by newlines and
		// ending with a space.
		assertEquals(third.getTitle() + "\n" + third.getUrl() + "\n(via Freader1 http://www.newsreader.example/app) #F1 ", share.getStringExtra(Intent.EXTRA_TEXT));

		MenuItem switchView = menu(main, R.id.menu_switch);
		assertTrue(switchView.isVisible());
		main.onOptionsItemSelected(switchView);
		assertTrue(data(main.mArticleFragment).startsWith("<!DOCTYPE html>"));

		// a long press on the selected article tab reloads the article
		AsyncTask<?, ?, ?> download = main.mArticleFragment.currentTask;
		// The tab strip is looked up on the main activity, since the dual-pane layout holds the
		// tabs beside the list.
		assertTrue(tab(main.findViewById(R.id.tabs), 0).performLongClick());
		assertNotSame(download, main.mArticleFragment.currentTask);
		Wait.until(() -> main.mArticleFragment.currentTask.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(data(main.mArticleFragment).contains("<h1>" + third.getTitle() + "</h1>"));
	}

	@Test
	public void websiteDownAndBackWithoutStoredArticle() throws Exception {
		// an item without a URL (as a push without one gives): nothing to download, nothing to go back to
		ArticleActivity article = open(0, "No link", "");
		// An empty URL gives the fallback text instead of a page.
		assertEquals("Web website appears to be down", data(article.articleFragment));
		WebView web = article.articleFragment.mWebView;
		// A link followed through the WebViewClient loads that article in place, even when the
		// fragment had nothing to show before.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.telvonia.org/news/1002.html");
		Wait.until(() -> data(article.articleFragment).contains("<h1>" + BELLANDI + "</h1>"));
		pressBack(web);
		// With no earlier page to return to, Back finishes the activity.
		assertTrue(article.isFinishing());

		ArticleActivity missing = open(9999, "Missing", "http://newsapp.example/news/9999.html");
		// A URL the server does not have gives the same fallback text as no URL.
		assertEquals("Web website appears to be down", data(missing.articleFragment));
		// A NewsArticle built from null HTML and a null URL returns that text from getModified as
		// well.
		assertEquals("Web website appears to be down", new NewsArticle(null, null, false).getModified());
	}

	@Test
	public void linksInAnArticle() throws Exception {
		ArticleActivity article = open(1002, BELLANDI, BELLANDI_URL);
		WebView web = article.articleFragment.mWebView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The first link ending in .png is treated as an image. shouldOverrideUrlLoading returns
		// true and starts ImageActivity with the URL under "url".
		Matcher image = Pattern.compile("<a href=\"([^\"]+\\.png)\">").matcher(data(article.articleFragment));
		assertTrue(image.find());
		assertTrue(client.shouldOverrideUrlLoading(web, image.group(1)));
		Intent intent = shadowOf(article).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(image.group(1), intent.getStringExtra("url"));
		ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		ImageView enlarged = viewer.findViewById(R.id.enlarged_image);
		// The viewer counts as done once its progress view is no longer visible. Success leaves a
		// BitmapDrawable and keeps the error text hidden.
		Wait.until(() -> viewer.findViewById(R.id.imageprogress).getVisibility() != View.VISIBLE);
		assertTrue(enlarged.getDrawable() instanceof BitmapDrawable);
		assertNotEquals(View.VISIBLE, viewer.findViewById(R.id.imageloadertext).getVisibility()); // no error text
		// one that can't be had, already at the size a retry asks for: the error text
		ImageActivity failed = Robolectric.buildActivity(ImageActivity.class, new Intent(intent).putExtra("url", "http://motorsport.com/images/s7/1.jpg")).setup().get();
		// Failure is seen only through the error text becoming visible.
		Wait.until(() -> failed.findViewById(R.id.imageloadertext).getVisibility() == View.VISIBLE);

		// an allowed article link loads in place, and Back returns to the article
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.telvonia.org/news/1003.html"));
		// No activity was started, because the article link was handled inside the same WebView.
		assertNull(shadowOf(article).getNextStartedActivity());
		Wait.until(() -> data(article.articleFragment).contains("<h1>Nordic confirm Liam Carver for next season</h1>"));
		pressBack(web);
		Wait.until(() -> data(article.articleFragment).contains("<h1>" + BELLANDI + "</h1>"));
		// This time Back returns to the earlier article and the activity keeps running, unlike the
		// case with no history.
		assertFalse(article.isFinishing());
	}

	@Test
	public void fontSizeAndGoToSource() throws Exception {
		ArticleActivity article = open(1002, BELLANDI, BELLANDI_URL);
		WebView web = article.articleFragment.mWebView;
		article.onOptionsItemSelected(menu(article, R.id.fontsize_1));
		// fontsize_1 maps to a default font size of 12 and fontsize_5 to 20. The last choice is
		// stored as the string "5" under fontSize, and the article stays shown.
		assertEquals(12, web.getSettings().getDefaultFontSize());
		article.onOptionsItemSelected(menu(article, R.id.fontsize_5));
		assertEquals(20, web.getSettings().getDefaultFontSize());
		assertEquals("5", PreferenceManager.getDefaultSharedPreferences(article).getString("fontSize", null));
		assertTrue(data(article.articleFragment).contains("<h1>" + BELLANDI + "</h1>"));

		article.onOptionsItemSelected(menu(article, R.id.menu_gotoSource));
		Intent browser = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Go to source opens ACTION_VIEW on the article's own URL, not on the rewritten page.
		assertEquals(BELLANDI_URL, browser.getDataString());
	}

	@Test
	public void shareTheArticleAndTheApp() throws Exception {
		ArticleActivity article = open(1002, BELLANDI, BELLANDI_URL);
		// The share intent is in place as soon as the article opens. The subject is a fixed prefix
		// plus the title, and the text's trailer link differs from the one in the dual-pane test.
		Intent share = offeredShareIntent(article);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Freader1: " + BELLANDI, share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(BELLANDI + "\n" + BELLANDI_URL + "\n(via Freader1 http://goo.gl/oMf3op) #F1 ", share.getStringExtra(Intent.EXTRA_TEXT));

		NewsReaderActivity main = HeadlinesTest.start();
		canShareText(main);
		main.onOptionsItemSelected(menu(main, R.id.menu_shareapp));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// Sharing the app goes through a chooser titled "Share via", whose wrapped intent carries
		// the promotional text.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("Check out Freader1 app for Android ! Your daily F1 news fix ! http://www.newsreader.example/app - #F1 #Android #F1news",
			((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The page is decoded as a whole: characters that straddle a read chunk stay whole. */
	@Test
	public void multiByteCharactersSurviveTheDownload() throws Exception {
		ArticleActivity article = open(1000, HeadlinesTest.OLDEST, "http://newsapp.example/news/1000.html");
		String data = data(article.articleFragment);
		// That page holds multi-byte characters, CJK and accented Latin, so no U+FFFD replacement
		// character may appear.
		assertFalse(data.contains("\uFFFD"));
		assertTrue(data.contains("\u300cルロワ、スプーンで一番速い男。来年はチャンピオンに\u300d"));
		assertTrue(data.contains("Søren from Århus"));
	}

	/** The dark theme's smart view: a dark background under the white text. */
	@Test
	public void darkThemeArticle() throws Exception {
		((F1Reader) RuntimeEnvironment.getApplication()).setTheme(1);
		ArticleActivity article = open(1002, BELLANDI, BELLANDI_URL);
		// With theme 1 set before opening, the smart view's CSS forces a black background and
		// white text on every element except images.
		assertTrue(data(article.articleFragment).contains("*:not(img){background:black!important;color:white!important}"));
	}

	static View tab(TabLayout tabs, int i) {
		// Assumes the TabLayout's first child is the strip holding one view per tab, in order;
		// long presses on these views trigger the reloads.
		return ((LinearLayout) tabs.getChildAt(0)).getChildAt(i);
	}

	/** A cut that ends at a pattern keeps everything up to it (site rules for ids 22-26). */
	@Test
	public void regexEndCutKeepsTheTextBeforeTheEnd() {
		// The URL selects the site rule.
		NewsArticle article = new NewsArticle("<html><body><div>menu</div><h1>Title</h1><p>Body text</p><footer>links</footer></body></html>",
			"https://f1i.com/news/1-title.html", false);
		// The kept text must run straight from the paragraph to </body>, so the footer is gone
		// while everything before it stays. On failure, the assertion message prints the whole
		// result.
		assertTrue(article.getModified(), article.getModified().contains("<h1>Title</h1><p>Body text</p></body>"));
	}
}
