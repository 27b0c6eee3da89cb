package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void aConnectivityChangeReloadsCategoriesAndChannels() throws Exception {
        MainActivity activity = app.loginToMainScreen("1001", "1234");
        AppVariables appVariables = ((ImpulsAppContext) activity.getApplication()).getAppVariables();
        Core core = new Core(activity, appVariables);
        BusProvider.register(core);

        BusProvider.postDefault(new ConnectivityStatusChangeEvent());

        AppRule.await(() -> appVariables.getListsLoadedStatus() == AppVariables.DATABASE_UPDATED);
        assertEquals(2, app.calls("/tvmiddleware/api/categories/list/"));
        assertEquals(2, app.calls("/tvmiddleware/api/channels/list/"));

        // Channels that load while the categories are not loaded start no second full reload.
        appVariables.setCategoriesListLoaded(false);
        BusProvider.postDefault(new RequestLoadChannelsListEvent());
        AppRule.await(() -> app.calls("/tvmiddleware/api/channels/list/") == 3);
        AppRule.settle();
        assertEquals(2, app.calls("/tvmiddleware/api/categories/list/"));
        assertEquals(3, app.calls("/tvmiddleware/api/channels/list/"));
        BusProvider.unregister(core);
    }
}
