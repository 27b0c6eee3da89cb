/*
 * Robolectric tests of the program guide screen, run against a recorded test middleware through
 * AppRule. Each test first logs in as account 1001. Most then open the guide with the programs
 * button. The tests drive the category and channel spinners, the day buttons and the list with
 * small helpers. They check what the list, the empty-list message and the date title show, which
 * activities start, and which middleware calls were made for each channel and day.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ChannelsSpinnerAdapter;
import ru.weltarel.wolfy.tv.microimpuls.testing.AppRule;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ProgramGuideTest {
    /**
     * Path prefix of the programs-list call; programCalls matches the recorded calls against it.
     */
    private static final String PROGRAMS = "/tvmiddleware/api/programs/list/";

    @Rule
    public final AppRule app = new AppRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    private MainActivity openGuide() throws Exception {
        activity = app.loginToMainScreen("1001", "1234");
        activity.findViewById(MainActivity.BUTTON_PROGRAMS).performClick();
        AppRule.settle();
        return activity;
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    private ListView programs() {
        return activity.findViewById(R.id.programsList);
    }

    private int programCount() {
        // Gives 0 while the list has no adapter yet, so await conditions can poll it before the
        // first load finishes.
        return programs().getAdapter() == null ? 0 : programs().getAdapter().getCount();
    }

    private int selectedChannelId() {
        // The channels spinner's selected item is a Cursor positioned on the chosen row; the
        // channel id is read from its channelId column.
        Cursor row = (Cursor) spinner(R.id.channelsSpinner).getSelectedItem();
        int channelId = row.getInt(row.getColumnIndex("channelId"));
        row.close();
        return channelId;
    }

    private String message() {
        return ((TextView) activity.findViewById(R.id.empty)).getText().toString();
    }

    private void choose(int spinnerId, int position) throws Exception {
        spinner(spinnerId).setSelection(position);
        AppRule.settle();
    }

    private void click(int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        AppRule.settle();
    }

    private long programCalls(int channelId, Calendar day) {
        // The date is formatted in dd.MM.yyyy in the default time zone, the same form the date
        // query parameter is matched against. For example, the 5th of March 2024 gives
        // "date=05.03.2024".
        String date = new SimpleDateFormat("dd.MM.yyyy").format(day.getTime());
        // Counts the recorded calls for one channel and day, so a test can tell whether revisiting
        // a day made a new request.
        return app.stub().getRequests().stream().filter(call -> call.startsWith(PROGRAMS)
                && call.contains("channel_id=" + channelId) && call.contains("date=" + date)).count();
    }

    private static Calendar day(int shift) {
        Calendar day = Calendar.getInstance();
        // Shifts the current local time by whole days: -1 is yesterday, 0 is today, 1 is tomorrow.
        day.add(Calendar.DAY_OF_YEAR, shift);
        return day;
    }

    private Intent playProgram(int position) throws Exception {
        programs().performItemClick(null, position, 0);
        // A one-element array lets the lambda below store the intent, because a lambda can only
        // capture effectively final locals.
        Intent[] player = new Intent[1];
        // getNextStartedActivity takes intents off Robolectric's queue one per poll, so intents
        // that are not ACTION_VIEW are passed over until the player intent shows up.
        AppRule.await(() -> (player[0] = shadowOf(activity).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(player[0].getAction()));
        return player[0];
    }

    @Test
    public void theGuideShowsTheCategoriesChannelsAndTodaysProgramsOfTheCurrentChannel() throws Exception {
        openGuide();

        // The categories spinner must hold 5 entries.
        assertEquals(5, spinner(R.id.categoriesSpinner).getAdapter().getCount());
        assertTrue(spinner(R.id.channelsSpinner).getAdapter() instanceof ChannelsSpinnerAdapter);
        assertEquals(101, selectedChannelId());
        assertEquals(4, programCount());
        // "EEEEEEE" gives the full weekday name. Only its first letter is upper-cased, so "monday,
        // 05 march" is expected as "Monday, 05 march".
        String today = new SimpleDateFormat("EEEEEEE, dd MMMM").format(new Date());
        assertEquals(today.substring(0, 1).toUpperCase() + today.substring(1),
                ((TextView) activity.findViewById(R.id.dateTitle)).getText().toString());
    }

    @Test
    public void categoriesChannelsAndDaysChooseWhatIsShownAndCachedDaysComeFromTheDatabase() throws Exception {
        openGuide();

        // Category position 2 leaves 2 channels, and the first of them is channel 201, which has 5
        // programs a day.
        choose(R.id.categoriesSpinner, 2);
        assertEquals(2, spinner(R.id.channelsSpinner).getAdapter().getCount());
        choose(R.id.channelsSpinner, 0);
        assertEquals(201, selectedChannelId());
        AppRule.await(() -> programCount() == 5);
        assertTrue(programCalls(201, day(0)) >= 1);

        click(R.id.nextDayButton);
        // Exactly one call for tomorrow: the next-day button fetched that day once.
        AppRule.await(() -> programCalls(201, day(1)) == 1 && programCount() == 5);
        click(R.id.prevDayButton);
        // Two steps back from tomorrow land on yesterday.
        click(R.id.prevDayButton);
        AppRule.await(() -> programCalls(201, day(-1)) == 1 && programCount() == 5);
        click(R.id.nextDayButton);
        click(R.id.nextDayButton);
        // Going forward twice passes today and returns to tomorrow. The count still being 1 shows
        // tomorrow was shown again without a second programs call.
        assertEquals(1, programCalls(201, day(1)));
        assertEquals(5, programCount());

        // Tapping the date title must bring the guide back to today, so the title ends with
        // today's "dd MMMM".
        click(R.id.dateTitle);
        String today = new SimpleDateFormat("dd MMMM").format(new Date());
        assertTrue(((TextView) activity.findViewById(R.id.dateTitle)).getText().toString().endsWith(today));
        assertEquals(5, programCount());
    }

    @Test
    public void theArchiveIconOfAChannelOpensTheGuideOnIt() throws Exception {
        activity = app.loginToMainScreen("1001", "1234");
        StickyListHeadersListView channels = activity.findViewById(R.id.listChannels);
        // Builds the view of row 2 of the channel list straight from its adapter, so its archive
        // icon can be clicked without scrolling.
        View row = channels.getAdapter().getView(2, null, channels.getWrappedList());

        row.findViewById(R.id.hasArchiveIcon).performClick();
        AppRule.settle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof ProgramsFragment);
        AppRule.await(() -> selectedChannelId() == 201 && programCount() == 5);
    }

    @Test
    public void theAiringProgramPlaysTheChannelAndARecordedOneItsArchive() throws Exception {
        openGuide();
        AppRule.await(() -> programCount() == 4);
        int airing = -1;
        // Seconds, the same unit as the programBeginTime and programEndTime columns.
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < programCount(); i++) {
            Cursor program = (Cursor) programs().getAdapter().getItem(i);
            // Begin is inclusive and end exclusive, so only the program covering this second
            // matches. If none matches, airing stays -1.
            if (program.getLong(program.getColumnIndex("programBeginTime")) <= now
                    && now < program.getLong(program.getColumnIndex("programEndTime"))) {
                airing = i;
            }
        }
        assertTrue(playProgram(airing).getData().toString().endsWith("/live/101.m3u8"));
        // Playing the airing program must open the channel's live stream without asking the
        // middleware for a program URL.
        assertEquals(0, app.calls("/tvmiddleware/api/program/url/"));

        click(R.id.prevDayButton);
        AppRule.await(() -> programCalls(101, day(-1)) == 1 && programCount() == 4);
        Intent archive = playProgram(0);
        // A program from yesterday is played from the archive. Its address comes from exactly one
        // program-URL call and points at the loopback server's /archive/101/ path.
        assertTrue(archive.getData().toString().matches("http://127\\.0\\.0\\.1:\\d+/archive/101/\\d+\\.m3u8"));
        assertEquals(1, app.calls("/tvmiddleware/api/program/url/"));
    }

    @Test
    public void aDayWithoutProgramsSaysSoAndAFailedLoadOffersARetry() throws Exception {
        openGuide();
        // Category position 4 leads to a channel with no programs, so the empty-list text must
        // carry the channelHasNoProgram message.
        choose(R.id.categoriesSpinner, 4);
        AppRule.await(() -> context.getString(R.string.channelHasNoProgram).equals(message()));

        choose(R.id.categoriesSpinner, 1);
        // With the middleware switched off, loading the next day fails. A dialog must then show,
        // and the empty-list text must become unableToLoadChannelProgram.
        app.stub().setAvailable(false);
        click(R.id.nextDayButton);
        AppRule.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(context.getString(R.string.unableToLoadChannelProgram), message());

        app.stub().setAvailable(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the middleware is back, the dialog's positive button retries the load, which must
        // yield the 4 programs.
        AppRule.await(() -> programCount() == 4);
    }
}
