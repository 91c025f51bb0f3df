/*
 * Robolectric tests of the song search screen and its two result tabs, run against the local sites
 * server. They cover searching on both tabs, the action bar search box, empty and offline input,
 * next-page loading, recreation, and text handed to a tab for later. search, titles and searchView
 * are shared helpers that ResultDialogTest also uses. search opens the screen with a query extra,
 * titles blocks until a tab has finished and lists its results, and searchView inflates the
 * options menu to reach the action bar's SearchView. The counts asserted follow from the songs the
 * server holds for each query.
 */
package tr.syvitro.download.paradise.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import sites.SitesServer;
import tr.syvitro.download.paradise.BaseActivity;
import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.Wait;
import tr.syvitro.download.paradise.utils.Song;

@RunWith(RobolectricTestRunner.class)
public class SearchSongTest {

	@BeforeClass
	public static void server() {
		SitesServer.start();
	}

	@Before
	public void reset() {
		// The tab name is static and would otherwise carry one test's tab choice into the next.
		SearchSongActivity.searchSongOnTabChangeName = null;
	}

	/**
	 * The query travels in the search_song extra, the same extra the home screen's search box is
	 * expected to set.
	 */
	static SearchSongActivity search(String query) {
		Intent intent = new Intent().putExtra("search_song", query);
		return Robolectric.buildActivity(SearchSongActivity.class, intent).setup().get();
	}

	/** Waits until every engine of the tab has answered and returns its titles. */
	static String titles(final SearchExternalFragment tab) throws Exception {
		// && short-circuits, so the null checks come first and checkIfSearchFinished and the
		// spinner are only asked once the tab's fields exist. The spinner being GONE is also
		// required, so a tab whose engines are done but whose list is not yet shown does not end
		// the wait.
		Wait.until(() -> tab.songList != null && tab.searchList != null && tab.siteList != null
				&& tab.checkIfSearchFinished() && tab.progressBar.getVisibility() == View.GONE);
		StringBuilder sb = new StringBuilder();
		// Each line is "artist - title" plus a newline, for example "Northern Echo - Ocean
		// Eyes\n". An empty list gives "".
		for (Song s : tab.songList) {
			sb.append(s.getArtistName()).append(" - ").append(s.getTitle()).append("\n");
		}
		return sb.toString();
	}

	static SearchView searchView(BaseActivity activity) {
		// A fresh MenuBuilder lets onCreateOptionsMenu inflate the menu without a real action bar,
		// and the search item's action view is the SearchView.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.item_action_search));
	}

	@Test
	public void searchesOnBothTabs() throws Exception {
		SearchSongActivity activity = search("city lights");
		String internal = titles(activity.internalSearch);
		// five engines, two matching songs each, but SoundCloud keeps only remixes and covers
		assertEquals(internal, 9, activity.internalSearch.songList.size());
		assertTrue(internal, internal.contains("City Lights Remix") && !internal.contains("Summer"));
		assertEquals(View.VISIBLE, activity.internalSearch.searchList.getVisibility());
		// The adapter holds one row beyond the results, so 10 rows less 1 gives the 9 results.
		assertEquals(9, activity.internalSearch.searchList.getAdapter().getCount() - 1);

		// externalSearch is set only once that tab has been built, so the wait comes before titles
		// reads it.
		activity.goToExternalTab();
		Wait.until(() -> activity.externalSearch != null);
		String external = titles(activity.externalSearch);
		assertEquals(external, 8, activity.externalSearch.songList.size());
		assertTrue(external, external.contains("Velvet Skyline - City Lights Remix"));
		// The external tab receives the same query text.
		assertEquals("city lights", activity.externalSearch.searchText.getText().toString());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void actionBarSearchBox() throws Exception {
		StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Submitting with true fires the query listener. On the home screen this must start the
		// search screen with the text as search_song.
		searchView(home).setQuery("golden hour", true);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchSongActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("golden hour", started.getStringExtra("search_song"));

		// on the search screen, opened from its tile, the box searches in place
		SearchSongActivity activity = Robolectric.buildActivity(SearchSongActivity.class).setup().get();
		searchView(activity).setQuery("ocean eyes", true);
		String found = titles(activity.internalSearch);
		assertTrue(found, found.contains("Northern Echo - Ocean Eyes"));
		assertEquals("ocean eyes", activity.internalSearch.searchText.getText().toString());
		// No activity is started, so the results above came from the screen already open.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void emptyOfflineNothingFoundAndNextPage() throws Exception {
		SearchSongActivity activity = search("no such song");
		SearchExternalFragment tab = activity.internalSearch;
		titles(tab);
		// With no matches the empty layout shows, and a toast names the query in quotes.
		assertEquals(View.VISIBLE, tab.noResultsLayout.getVisibility());
		assertEquals("No results for \"no such song\"", ShadowToast.getTextOfLatestToast());

		tab.searchText.setText("");
		tab.mContent.findViewById(R.id.iv_start_search).performClick();
		// Empty text gives the no_input toast instead of a search.
		assertEquals(activity.getString(R.string.no_input), ShadowToast.getTextOfLatestToast());

		tab.searchText.setText("paper hearts");
		tab.mContent.findViewById(R.id.iv_start_search).performClick();
		// A new search hides the empty layout at once, before any results arrive.
		assertEquals(View.GONE, tab.noResultsLayout.getVisibility());
		titles(tab);
		assertEquals(4, tab.songList.size());
		// the last row shown asks for page 2: only Zaycev runs again and finds nothing there
		Wait.until(() -> tab.finishedList);
		// pageNumber 2 shows the next page was requested. The count stays 4 because page 2 is
		// empty.
		assertEquals(2, tab.pageNumber);
		assertEquals(4, tab.songList.size());

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as offline. The fail text must show no_connection and the
		// spinner must not stay visible.
		shadowOf(cm).setActiveNetworkInfo(null);
		tab.searchText.setText("paper hearts");
		tab.mContent.findViewById(R.id.iv_start_search).performClick();
		assertEquals(View.VISIBLE, tab.failResults.getVisibility());
		assertEquals(activity.getString(R.string.no_connection), tab.failResults.getText().toString());
		assertFalse(tab.progressBar.getVisibility() == View.VISIBLE);
	}

	@Test
	public void keyboardActionWithoutKeyEvent() {
		SearchSongActivity activity = Robolectric.buildActivity(SearchSongActivity.class).setup().get();
		// a "next" action comes without a key event and starts nothing
		activity.internalSearch.searchText.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		// No toast at all, so neither the no_input message nor a search's toast was produced.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recreatedAfterASearch() throws Exception {
		ActivityController<SearchSongActivity> screen = Robolectric.buildActivity(SearchSongActivity.class,
				new Intent().putExtra("search_song", "ocean eyes")).setup();
		titles(screen.get().internalSearch);
		// as after a rotation: the system rebuilds the shown fragment, then the screen searches again
		screen.recreate();
		String found = titles(screen.get().internalSearch);
		assertTrue(found, found.contains("Northern Echo - Ocean Eyes"));
	}

	@Test
	public void otherTabButtonRow() throws Exception {
		SearchExternalFragment tab = search("paper hearts").internalSearch;
		titles(tab);
		// scrolled to the end, the list asks for page 2, which is empty: the other-tab row shows
		tab.searchList.setSelection(4);
		Wait.until(() -> tab.finishedList);
		// Clicking the row after the results must not request another page: pageNumber stays 2.
		tab.searchList.performItemClick(null, 4, 0);
		assertEquals(2, tab.pageNumber);
		// a new search shows the spinner row again, not the other-tab row
		tab.mContent.findViewById(R.id.iv_start_search).performClick();
		// The new search emptied the list, so row 0 is the extra row, and it must be the loadMore
		// view itself.
		assertEquals(tab.loadMore, tab.searchList.getAdapter().getView(0, null, null));
	}

	@Test
	public void textHandedOverAfterNextPage() throws Exception {
		SearchSongActivity activity = search("paper hearts");
		SearchExternalFragment tab = activity.internalSearch;
		titles(tab);
		tab.searchList.setSelection(4);
		Wait.until(() -> tab.finishedList);
		// the text is searched when the tab shows again, as a new search
		tab.setString(true, "city lights");
		activity.goToExternalTab();
		Wait.until(() -> activity.externalSearch.isVisible());
		activity.supportActionBar.selectTab(SearchSongActivity.internalTab);
		Wait.until(() -> tab.isVisible());
		String found = titles(tab);
		// Nine results are the city lights results of searchesOnBothTabs, not the 4 of paper
		// hearts, so the handed-over text did run.
		assertEquals(found, 9, tab.songList.size());
	}
}
