/*
 * Tests the channel list on MainActivity after AppRule logs in with a saved login and waits until
 * channels and categories are loaded. It covers grouping under category headers, filtering by the
 * category spinner, the name-sort preference, starting playback with its statistics service, the
 * parent code check, and the long-click menu for favourites and program info. Helpers find
 * channels by name and read rows by building views from the adapter, so the checks hold even for
 * rows off screen. Play and favourites events land in one shared list, but only in tests that
 * register this object on EventBus.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.AccountingService;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramInfoViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.testing.AppRule;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnFavoritesListModifyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnPlayActionStartEvent;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTabTest {
    @Rule
    public final AppRule app = new AppRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Events in arrival order; filled only after the test registers, so its size counts events
     * since then.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(OnPlayActionStartEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(OnFavoritesListModifyEvent event) {
        events.add(event);
    }

    /**
     * The sticky list wraps a plain ListView: its own adapter also gives header views, while
     * getWrappedList is the inner list that takes item clicks.
     */
    private static StickyListHeadersListView list(MainActivity activity) {
        return activity.findViewById(R.id.listChannels);
    }

    /**
     * Builds a new row view with no view to recycle and reads one TextView from it, so it works
     * for rows not on screen.
     */
    private static String row(MainActivity activity, int position, int field) {
        StickyListHeadersListView list = list(activity);
        View view = list.getAdapter().getView(position, null, list.getWrappedList());
        return ((TextView) view.findViewById(field)).getText().toString();
    }

    /**
     * Linear scan that returns the first row whose name matches and fails the test with an
     * AssertionError when none does.
     */
    private static int positionOf(MainActivity activity, String channelName) {
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            if (channelName.equals(row(activity, i, R.id.channelName))) {
                return i;
            }
        }
        throw new AssertionError(channelName + " is not listed");
    }

    /**
     * The spinner's selection reaches its listener through the looper, so settle lets the list
     * refill before it is read.
     */
    private static void choose(MainActivity activity, int categoryPosition) throws Exception {
        ((Spinner) activity.findViewById(R.id.categoriesSpinner)).setSelection(categoryPosition);
        AppRule.settle();
    }

    private static void click(MainActivity activity, String channelName) throws Exception {
        int position = positionOf(activity, channelName);
        // The click goes to the wrapped list with a null view, reaching its item click listener
        // with the row's position.
        list(activity).getWrappedList().performItemClick(null, position, 0);
        AppRule.settle();
    }

    /**
     * Skips started activities that are not ACTION_VIEW and returns the first player intent, or
     * null once the queue is empty; skipped intents are consumed.
     */
    private static Intent nextPlayer(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && !Intent.ACTION_VIEW.equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void allShowsEveryVisibleChannelUnderItsCategoryAndACategoryOnlyItsOwn() throws Exception {
        MainActivity activity = app.loginToMainScreen("1001", "1234");

        // The wrapped adapter counts only channel rows, so 6 is every visible channel; the header
        // of row 0 is News and the header of row 2 is Movies.
        ListAdapter all = list(activity).getWrappedList().getAdapter();
        assertEquals(6, all.getCount());
        assertEquals("News", ((TextView) list(activity).getAdapter().getHeaderView(0, null, list(activity))
                .findViewById(R.id.list_header_title)).getText().toString());
        assertEquals("Movies", ((TextView) list(activity).getAdapter().getHeaderView(2, null, list(activity))
                .findViewById(R.id.list_header_title)).getText().toString());
        // A row's program line is start time, end time and title; a channel with no current
        // program shows an empty line.
        assertTrue(row(activity, 0, R.id.programName).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d - .+"));
        assertEquals("", row(activity, positionOf(activity, "Quiet Channel"), R.id.programName));

        // Spinner position 2 selects a single category, and the list shrinks to just its two
        // channels.
        choose(activity, 2);
        assertEquals(2, list(activity).getAdapter().getCount());
        assertEquals("Cinema One", row(activity, 0, R.id.channelName));
        assertEquals("Late Show", row(activity, 1, R.id.channelName));
    }

    @Test
    public void theOrderPreferenceSortsTheChannelsByName() throws Exception {
        // Written before login so the list reads it when first built; ASC sorts rows by name,
        // putting Business Today first.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.preferenceKeyChannelsNameSortType), "ASC").apply();
        MainActivity activity = app.loginToMainScreen("1001", "1234");

        assertEquals("Business Today", row(activity, 0, R.id.channelName));
        assertEquals("World News", row(activity, 1, R.id.channelName));
    }

    @Test
    public void aChannelClickPlaysItsStreamAndReportsStatistics() throws Exception {
        MainActivity activity = app.loginToMainScreen("1001", "1234");
        EventBus.getDefault().register(this);

        click(activity, "World News");

        Intent player = nextPlayer(activity);
        assertEquals("http://127.0.0.1:" + app.stub().getPort() + "/live/101.m3u8", player.getData().toString());
        assertEquals("video/*", player.getType());
        assertEquals(1, events.size());
        // Started services are queued in start order; the loop skips others until
        // AccountingService, which gets channel id 101 as an extra.
        Intent accounting = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!AccountingService.class.getName().equals(accounting.getComponent().getClassName())) {
            accounting = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(101, accounting.getIntExtra("channelId", -1));

        // Counts scheduled-executor threads before the service runs, as the baseline for the check
        // after it ends.
        long idleCollectors = scheduledWorkers();
        // The recorded intent only lists the start, so the service is built from it and driven by
        // hand through create and startCommand.
        ServiceController<AccountingService> service = Robolectric.buildService(AccountingService.class, accounting).create();
        service.startCommand(0, 1);
        // A statistics push carrying channel_id=101 shows the collector has run.
        AppRule.await(() -> app.stub().getRequests().stream()
                .anyMatch(call -> call.startsWith("/reports/api/stat/push/") && call.contains("channel_id=101")));

        // A second start (the next channel) and the end of the service leave no collector thread.
        service.startCommand(0, 2);
        service.destroy();
        // Comparing with the baseline rather than zero allows for executor threads the app started
        // elsewhere.
        AppRule.await(() -> scheduledWorkers() == idleCollectors);
    }

    /**
     * Counts live threads with a DelayedWorkQueue frame on their stack, which are
     * scheduled-executor workers waiting for their next task.
     */
    private static long scheduledWorkers() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue"))).count();
    }

    @Test
    public void aParentControlledChannelPlaysOnlyWithTheParentCode() throws Exception {
        MainActivity activity = app.loginToMainScreen("1001", "1234");
        choose(activity, 2);

        // The channel asks for a code in an AlertDialog whose view is the EditText; 9999 is
        // refused, starting no player and showing the wrongParentCode toast.
        click(activity, "Late Show");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("9999");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRule.settle();
        assertNull(nextPlayer(activity));
        assertEquals(context.getString(R.string.wrongParentCode), AppRule.latestToast());

        click(activity, "Late Show");
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("0000");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRule.settle();
        assertTrue(nextPlayer(activity).getData().toString().endsWith("/live/202.m3u8"));
    }

    /**
     * Calls the wrapped list's long-click listener directly with a null view and returns the
     * shadow of the menu dialog it opens, so its items can be read and clicked.
     */
    private static ShadowAlertDialog longClick(MainActivity activity, String channelName) throws Exception {
        int position = positionOf(activity, channelName);
        list(activity).getWrappedList().getOnItemLongClickListener()
                .onItemLongClick(list(activity).getWrappedList(), null, position, 0);
        AppRule.settle();
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
    }

    @Test
    public void theChannelMenuTogglesTheFavouriteAndShowsTheChannelInfo() throws Exception {
        MainActivity activity = app.loginToMainScreen("1001", "1234");
        EventBus.getDefault().register(this);

        ShadowAlertDialog menu = longClick(activity, "Cinema One");
        // Item 0 reads add or remove by the current favourite state; each toggle writes the
        // database and posts one event.
        assertEquals(context.getString(R.string.addToFavorites), menu.getItems()[0].toString());
        menu.clickOnItem(0);
        AppRule.settle();
        assertTrue(DBHelper.getInstance().isChannelInFavorites(201));
        assertEquals(1, events.size());

        menu = longClick(activity, "Cinema One");
        assertEquals(context.getString(R.string.removeFromFavorites), menu.getItems()[0].toString());
        menu.clickOnItem(0);
        AppRule.settle();
        assertFalse(DBHelper.getInstance().isChannelInFavorites(201));
        assertEquals(2, events.size());

        // Item 1 opens the program info fragment in contentFrame for that channel, with a
        // non-empty program name.
        longClick(activity, "Cinema One").clickOnItem(1);
        AppRule.settle();
        ProgramInfoViewFragment info = (ProgramInfoViewFragment) activity.getFragmentManager().findFragmentById(R.id.contentFrame);
        assertEquals("Cinema One", ((TextView) info.getView().findViewById(R.id.channelNameTextViewCh)).getText().toString());
        assertFalse(((TextView) info.getView().findViewById(R.id.programName)).getText().toString().isEmpty());

        // The TV button removes the fragment and shows the full list of six channels again.
        activity.findViewById(MainActivity.BUTTON_TV).performClick();
        AppRule.settle();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.contentFrame));
        assertEquals(6, list(activity).getAdapter().getCount());
    }
}
