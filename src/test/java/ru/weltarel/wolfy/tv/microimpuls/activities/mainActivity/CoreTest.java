/*
 * Checks that a Core registered on the bus after a normal login reloads the category and channel
 * lists when connectivity changes. It also checks that OK on the no-connection dialog repeats a
 * load that failed. The login itself requests each list once, so the counts below start from one.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.ImpulsAppContext;
import ru.weltarel.wolfy.tv.microimpuls.testing.AppRule;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.ConnectivityStatusChangeEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestLoadChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @Rule
    public final AppRule app = new AppRule();
    private AppVariables appVariables;
    private Core core;

    /** Logs in with a saved login and registers a Core on the main screen. */
    @Before
    public void registerCoreOnTheMainScreen() throws Exception {
        MainActivity activity = app.loginToMainScreen("1001", "1234");
        appVariables = ((ImpulsAppContext) activity.getApplication()).getAppVariables();
        // Built on the logged-in main screen and registered by hand, so each test's events reach
        // this Core.
        core = new Core(activity, appVariables);
        BusProvider.register(core);
    }

    @After
    public void unregisterCore() {
        // Unregistered after each test, so a Core from an earlier test doesn't also answer the
        // next test's events.
        BusProvider.unregister(core);
    }

    @Test
    public void aConnectivityChangeReloadsCategoriesAndChannels() throws Exception {
        BusProvider.postDefault(new ConnectivityStatusChangeEvent());

        // Two calls each: one per list at login, plus one from the connectivity change.
        AppRule.await(() -> appVariables.getListsLoadedStatus() == AppVariables.DATABASE_UPDATED);
        assertEquals(2, app.calls("/tvmiddleware/api/categories/list/"));
        assertEquals(2, app.calls("/tvmiddleware/api/channels/list/"));

        // Channels that load while the categories are not loaded ask for the categories alone.
        appVariables.setCategoriesListLoaded(false);
        BusProvider.postDefault(new RequestLoadChannelsListEvent());
        AppRule.await(() -> appVariables.getListsLoadedStatus() == AppVariables.DATABASE_UPDATED);
        // Settles before counting, so the counts are checked after pending work has run.
        AppRule.settle();
        assertEquals(3, app.calls("/tvmiddleware/api/categories/list/"));
        // The channel request and the categories it found missing each add one more call, making
        // three.
        assertEquals(3, app.calls("/tvmiddleware/api/channels/list/"));
    }

    @Test
    public void okAfterAnOutageReloadsCategoriesAndChannels() throws Exception {
        app.stub().setAvailable(false);
        BusProvider.postDefault(new ConnectivityStatusChangeEvent());
        // Each list is asked for a second time and fails, since the stub is unavailable.
        AppRule.await(() -> app.calls("/tvmiddleware/api/channels/list/") == 2
                && app.calls("/tvmiddleware/api/categories/list/") == 2);
        AppRule.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unable to connect to the server", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        app.stub().setAvailable(true);
        // The stub is back before OK, so the retry this click starts succeeds.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRule.await(() -> appVariables.getListsLoadedStatus() == AppVariables.DATABASE_UPDATED);
        AppRule.settle();
        assertEquals(3, app.calls("/tvmiddleware/api/categories/list/"));
        assertEquals(3, app.calls("/tvmiddleware/api/channels/list/"));
        // A successful retry leaves no dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
