/*
 * Exercises the main screen after login against the stubbed middleware. The tests cover its
 * portal-defined tab buttons, the first list load, refresh and full reload of the lists, and the
 * no-connection dialog on an outage during login. They also cover the portal settings wait dialog,
 * the account status and operator message dialogs, and logout through Exit. The test class
 * subscribes itself to the bus only in tests that must see list updates or take the stub down at
 * login; its handlers do nothing elsewhere. Helpers read the tab labels and the message of the
 * latest showing dialog.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import static org.robolectric.Shadows.shadowOf;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.impuls.LoginActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.ChannelsViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.testing.AppRule;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestInvalidateDatabaseAndReloadChannelsList;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnHandledLoginCompleteEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String CHANNELS = "/tvmiddleware/api/channels/list/";
    private static final String CATEGORIES = "/tvmiddleware/api/categories/list/";

    @Rule
    public final AppRule app = new AppRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the test's own subscriber once it registers; empty otherwise.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(OnChannelsListDatabaseEntriesUpdatedEvent event) {
        events.add(event);
    }

    /** The middleware goes down once the login has succeeded, before the lists are asked for. */
    @Subscribe(priority = 1)
    public void onEvent(OnHandledLoginCompleteEvent event) {
        app.stub().setAvailable(false);
    }

    private static List<String> buttons(MainActivity activity) {
        List<String> labels = new ArrayList<>();
        ViewGroup container = activity.findViewById(R.id.tabButtonsContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            labels.add(((ToggleButton) container.getChildAt(i)).getTextOn().toString());
        }
        return labels;
    }

    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or only a dismissed one, so callers can wait for a message
        // to appear or check that none shows.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : null;
    }

    private static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRule.settle();
    }

    @Test
    public void theMainScreenShowsThePortalButtonsAndLoadsTheLists() throws Exception {
        MainActivity activity = app.loginToMainScreen("1001", "1234");

        List<String> labels = buttons(activity);
        // The default portal gives seven tabs from TV to Exit, with TV selected and its channel
        // list shown.
        assertEquals(7, labels.size());
        assertEquals("TV", labels.get(0));
        assertEquals("Exit", labels.get(6));
        assertTrue(((ToggleButton) activity.findViewById(MainActivity.BUTTON_TV)).isChecked());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof ChannelsViewFragment);
        assertEquals(5, DBHelper.getInstance().getCategoriesCount());
        assertEquals(7, DBHelper.getInstance().getChannelsCount());
        // The categories were asked for once, and the account check has already run at least once.
        assertEquals(1, app.calls(CATEGORIES));
        assertTrue(app.calls("/tvmiddleware/api/account/status/") > 0);
    }

    @Test
    public void aPortalWithFewerSectionsShowsFewerButtons() throws Exception {
        // Set before login, so this portal's settings are the ones loaded; the test expects five
        // buttons with neither Exit nor Categories.
        AppUtils.setClientIdPrefs(context, "21");
        MainActivity activity = app.loginToMainScreen("2101", "4321");

        assertEquals(5, buttons(activity).size());
        assertFalse(buttons(activity).contains("Exit"));
        assertFalse(buttons(activity).contains("Categories"));
    }

    @Test
    public void theListsAreRefreshedAndReloadedOnRequest() throws Exception {
        MainActivity activity = app.loginToMainScreen("1001", "1234");
        // Registered after login, so only the update events below are collected and the login-time
        // handler has no effect here.
        EventBus.getDefault().register(this);
        long channelCalls = app.calls(CHANNELS);

        BusProvider.postDefault(new RequestUpdateChannelsListEvent());
        AppRule.await(() -> !events.isEmpty());
        // One more channels request; the refreshed list shows 6 rows where the database held 7
        // after login.
        assertEquals(channelCalls + 1, app.calls(CHANNELS));
        AppRule.settle();
        StickyListHeadersListView list = activity.findViewById(R.id.listChannels);
        assertEquals(6, list.getAdapter().getCount());

        BusProvider.postDefault(new RequestInvalidateDatabaseAndReloadChannelsList());
        // The full reload asks for both lists again: categories a second time, and channels two
        // past the count taken before the refresh.
        AppRule.await(() -> app.calls(CATEGORIES) == 2 && app.calls(CHANNELS) == channelCalls + 2);
        AppRule.settle();
        // The reload brings the channel table back to 7 entries.
        assertEquals(7, DBHelper.getInstance().getChannelsCount());
    }

    @Test
    public void anOutageRightAfterLoginShowsTheNoConnectionDialogWhoseRetryReloads() throws Exception {
        // Registered before logging in, so the handler above takes the stub down at login.
        EventBus.getDefault().register(this);
        AppUtils.storeLoginAndPassword(context, "1001", "1234");
        AppRule.launch(LoginActivity.class);
        // The loads fail while the login screen is still open; the main screen then shows the
        // no-connection dialog that ServiceModuleCommon set on that failure.
        AppRule.await(() -> app.service().getCommonModule(null).getChannelsAndCategoriesStatus() == ServiceModuleCommon.State.ERROR);

        AppRule.await(() -> AppRule.followStartedActivity() instanceof MainActivity);
        AppRule.await(() -> context.getString(R.string.noConnection).equals(shownMessage()));

        app.stub().setAvailable(true);
        // With the stub back, OK retries and the lists fill.
        confirm();
        AppRule.await(() -> DBHelper.getInstance().getChannelsCount() == 7 && app.calls(CATEGORIES) >= 2);
    }

    @Test
    public void thePortalSettingsLoadWithTheirWaitDialog() throws Exception {
        MainActivity activity = app.loginToMainScreen("1001", "1234");
        // Removing the settings makes the next main screen load them again.
        AppVariables.removePortalSettings();
        long settingsCalls = app.calls("/tvmiddleware/api/portal/settings/list/");

        // Clears the recorded dialogs, so the check below sees only those of the new screen.
        ShadowDialog.reset();
        MainActivity next = AppRule.launch(MainActivity.class);
        AppRule.settle();

        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        assertEquals(settingsCalls + 1, app.calls("/tvmiddleware/api/portal/settings/list/"));
        // The wait dialog is closed once the settings arrive, and the new screen has the full
        // seven buttons.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(7, buttons(next).size());
    }

    @Test
    public void theAccountStatusShowsItsDialogs() throws Exception {
        app.loginToMainScreen("1003", "0000");
        AppRule.await(() -> context.getString(R.string.accountInactive).equals(shownMessage()));
    }

    @Test
    public void anOutdatedAccountIsTold() throws Exception {
        app.loginToMainScreen("1004", "4444");
        AppRule.await(() -> context.getString(R.string.accountOutdated).equals(shownMessage()));
    }

    @Test
    public void aMessageFromTheOperatorIsShownAndDeletedWhenConfirmed() throws Exception {
        app.loginToMainScreen("1002", "5678");
        AppRule.await(() -> "A new sports package is available".equals(shownMessage()));
        // The message is also stored as the last popup message.
        assertEquals("A new sports package is available", DBHelper.getInstance().getLastPopUpMessage()[0]);

        confirm();

        // Confirming deletes the stored message, so a new main screen shows no dialog.
        assertNull(DBHelper.getInstance().getLastPopUpMessage()[0]);
        AppRule.launch(MainActivity.class);
        AppRule.settle();
        assertNull(shownMessage());
    }

    @Test
    public void exitLogsOutAndReturnsToTheLoginScreenWithoutAutoregistration() throws Exception {
        MainActivity activity = app.loginToMainScreen("1001", "1234");

        activity.findViewById(MainActivity.BUTTON_EXIT).performClick();
        AppRule.settle();

        // Exit finishes the main screen and opens the login screen.
        assertTrue(activity.isFinishing());
        assertTrue(AppRule.followStartedActivity() instanceof LoginActivity);
        AppRule.await(() -> app.calls("/tvmiddleware/api/logout/") == 1);
        long statusCalls = app.calls("/tvmiddleware/api/account/status/");
        // Three minutes of looper time with no new account status request show that the account
        // check has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        AppRule.settle();
        assertEquals(statusCalls, app.calls("/tvmiddleware/api/account/status/"));
        // No registration call is made and the last login stays in preferences, so the login
        // screen doesn't register a new account on its own.
        assertEquals(0, app.calls("/tvmiddleware/api/account/register/"));
        assertEquals("1001", PreferenceManager.getDefaultSharedPreferences(context).getString("userLastLogin", ""));
        // No further activity is started after the login screen.
        assertNull(AppRule.followStartedActivity());
    }
}
