/*
 * Opens each main-screen tab after a login and checks what it lists and plays: favourites,
 * categorized TV on normal and large screens, search with its history, and account info. Channel
 * rows are read by building the adapter's views. Playback is seen as the next VIEW intent the
 * activity started. In these checks channel 201 is "Cinema One" and 101 is "World News", so the
 * expected stream path follows from the id.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramCategoriesViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.testing.AppRule;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    /**
     * Path of the per-category channel list request, counted to see refreshes.
     */
    private static final String CATEGORY_CHANNELS = "/tvmiddleware/api/program/category/channel/list/";

    @Rule
    public final AppRule app = new AppRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * Logs in and clicks one tab button, then settles so the tab's fragment is in place.
     */
    private void open(int button) throws Exception {
        activity = app.loginToMainScreen("1001", "1234");
        activity.findViewById(button).performClick();
        AppRule.settle();
    }

    private StickyListHeadersListView list() {
        return activity.findViewById(R.id.listChannels);
    }

    private int rows() {
        // Zero while the tab has no adapter yet, so waits on a row count can start before the list
        // is loaded.
        return list().getAdapter() == null ? 0 : list().getAdapter().getCount();
    }

    private String channelAt(int position) {
        // Builds the row view afresh from the adapter, so a name can be read even for rows not
        // laid out.
        View row = list().getAdapter().getView(position, null, list().getWrappedList());
        return ((TextView) row.findViewById(R.id.channelName)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent player() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Skips other activities the screen started and returns null if no VIEW intent is left.
        while (next != null && !Intent.ACTION_VIEW.equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** Robolectric draws no frames of its own; these let the drawer slide, as a device's would. */
    private void drawFrames() {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Thirty frames of 20 ms advance 600 ms of looper time, drawing the window after each
        // step.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            window.draw(new Canvas(bitmap));
        }
    }

    private void toggleFavourite(int channelId) throws Exception {
        // Item 0 of the channel menu adds the channel here; the same item of the favourites list
        // menu removes it below.
        activity.showChannelContextMenu(channelId);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        AppRule.settle();
    }

    @Test
    public void favouritesListTheChannelsAddedNewestFirst() throws Exception {
        open(MainActivity.BUTTON_FAVORITES);
        assertEquals(0, rows());
        assertEquals(context.getString(R.string.favoritesListIsEmpty), text(R.id.empty));

        toggleFavourite(201);
        toggleFavourite(101);
        // Newest first: 101, added last, is on top.
        assertEquals(2, rows());
        assertEquals("World News", channelAt(0));
        assertEquals("Cinema One", channelAt(1));

        // Long-pressing row 0 opens the list's menu, whose first item removes World News.
        list().getWrappedList().getOnItemLongClickListener().onItemLongClick(list().getWrappedList(), null, 0, 0);
        AppRule.settle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        AppRule.settle();
        assertEquals(1, rows());
        assertEquals("Cinema One", channelAt(0));

        list().getWrappedList().performItemClick(null, 0, 0);
        AppRule.settle();
        // Cinema One plays as channel 201's stream.
        assertTrue(player().getData().toString().endsWith("/live/201.m3u8"));
    }

    @Test
    public void categorizedTvListsTheChannelsAiringTheChosenCategory() throws Exception {
        open(MainActivity.BUTTON_CATEGORIZED);
        // Six rows show before any category is chosen.
        AppRule.await(() -> rows() == 6);
        Spinner categories = activity.findViewById(R.id.categoriesSpinner);
        assertEquals(5, categories.getAdapter().getCount());

        // Spinner position 2 is Film, with two channels; position 4 below has none.
        categories.setSelection(2);
        AppRule.await(() -> rows() == 2 && "Film".equals(text(R.id.categoryLabel)));
        assertEquals("Cinema One", channelAt(0));

        list().getWrappedList().performItemClick(null, 0, 0);
        AppRule.settle();
        assertTrue(player().getData().toString().endsWith("/live/201.m3u8"));

        long calls = app.calls(CATEGORY_CHANNELS);
        activity.findViewById(R.id.refreshButton).performClick();
        // Refresh requests the chosen category again and keeps its two rows.
        AppRule.await(() -> app.calls(CATEGORY_CHANNELS) == calls + 1 && rows() == 2);

        AppUtils.stopAccountCheckFunction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(12));
        // Twelve idle hours with the account check stopped still bring another category request.
        AppRule.await(() -> app.calls(CATEGORY_CHANNELS) > calls + 1);

        categories.setSelection(4);
        // An empty category shows its message and no rows.
        AppRule.await(() -> context.getString(R.string.categoryHasNotChannels).equals(text(R.id.empty)));
        assertEquals(0, rows());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onLargeScreensCategorizedTvShowsTheCurrentCategoryInAGrid() throws Exception {
        open(MainActivity.BUTTON_CATEGORIZED);
        // Large landscape screens get the grid fragment and a drawer of categories instead of the
        // spinner.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame)
                instanceof ProgramCategoriesViewFragment);
        GridView grid = activity.findViewById(R.id.categoriesGridView);
        AppRule.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
        // Before a choice, the label shows the all-items text in capitals, over six channels.
        assertEquals(context.getString(R.string.displayAllListItemLabel).toUpperCase(), text(R.id.categoryLabel));

        grid.performItemClick(null, 0, 0);
        AppRule.settle();
        assertTrue(player().getData().toString().contains("/live/"));

        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        ListView categories = activity.findViewById(R.id.categoriesList);
        activity.findViewById(R.id.categoryLabel).performClick();
        // The frames let the drawer's slide finish before its open state is checked.
        drawFrames();
        assertTrue(drawer.isDrawerOpen(categories));
        assertEquals(5, categories.getAdapter().getCount());
        categories.performItemClick(null, 2, 0);
        AppRule.await(() -> "FILM".equals(text(R.id.categoryLabel)) && grid.getAdapter().getCount() == 2);
        drawFrames();
        // Choosing a category also closes the drawer.
        assertFalse(drawer.isDrawerOpen(categories));
        assertEquals("Cinema One", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.channelName)).getText());
        assertEquals("Late Show", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.channelName)).getText());

        categories.performItemClick(null, 4, 0);
        AppRule.await(() -> "OPERA".equals(text(R.id.categoryLabel)) && grid.getAdapter().getCount() == 0);
        // The empty grid shows the message in its android.R.id.empty view.
        assertEquals(context.getString(R.string.categoryHasNotChannels), text(android.R.id.empty));
    }

    @Test
    public void searchFindsChannelsByNameAndKeepsTheQueries() throws Exception {
        open(MainActivity.BUTTON_SEARCH);
        SearchView search = activity.findViewById(R.id.searchField);
        GridView results = activity.findViewById(R.id.categoriesGridView);
        ListView history = activity.findViewById(R.id.listViewHistory);

        search.setQuery("news", true);
        // One channel matches "news".
        AppRule.await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        assertEquals(context.getString(R.string.searchViewSearchResultLabel), text(R.id.searchLabel));

        search.setQuery("nothing like it", true);
        AppRule.await(() -> context.getString(R.string.searchViewSearchNoResultLabel).equals(text(R.id.searchLabel)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.historyContainer).getVisibility());
        // Both queries, the failed one included, are in the history, newest first.
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("nothing like it", ((TextView) history.getAdapter().getView(0, null, history)).getText().toString());

        // Picking the older entry puts "news" back in the field and runs it again.
        history.performItemClick(null, 1, 0);
        AppRule.await(() -> context.getString(R.string.searchViewSearchResultLabel).equals(text(R.id.searchLabel)));
        assertEquals("news", search.getQuery().toString());

        search.setQuery("cinema", true);
        // Clearing the field without submitting brings the history back, while the grid still
        // holds results whose first row is World News.
        search.setQuery("", false);
        AppRule.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.historyContainer).getVisibility());
        assertEquals("World News", firstResult(results));
    }

    private static String firstResult(GridView results) {
        Cursor row = (Cursor) results.getAdapter().getItem(0);
        // Grid items are cursors over channel rows; the name is read from the channelName column.
        String name = row.getString(row.getColumnIndex("channelName"));
        row.close();
        return name;
    }

    @Test
    public void aSearchResultPlaysAndSelectsTheTvButton() throws Exception {
        open(MainActivity.BUTTON_SEARCH);
        SearchView search = activity.findViewById(R.id.searchField);
        GridView results = activity.findViewById(R.id.categoriesGridView);
        search.setQuery("cinema", true);
        AppRule.await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);

        results.performItemClick(null, 0, 0);
        AppRule.settle();

        assertTrue(player().getData().toString().endsWith("/live/201.m3u8"));
        // Playing a search result also selects the TV tab button.
        assertTrue(((ToggleButton) activity.findViewById(MainActivity.BUTTON_TV)).isChecked());
    }

    @Test
    public void infoShowsTheLoggedInAccount() throws Exception {
        open(MainActivity.BUTTON_INFO);

        assertEquals("1001", text(R.id.textViewLogin));
        assertEquals("Smirnova Anna", text(R.id.textViewFirstName));
        assertEquals("11", text(R.id.textViewAccountId));
        // Paid days show as the count followed by the short days label.
        assertEquals("30 " + context.getString(R.string.daysShort), text(R.id.textViewPayFor));
    }
}
