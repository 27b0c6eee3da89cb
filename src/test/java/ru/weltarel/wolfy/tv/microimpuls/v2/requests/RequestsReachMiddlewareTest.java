package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.testing.AppRule;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.network.LoginRequest;

@RunWith(RobolectricTestRunner.class)
public class RequestsReachMiddlewareTest {
    @Rule
    public final AppRule app = new AppRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> loginCodes = new ArrayList<>();

    @Subscribe
    public void onEvent(OnLoadedLoginEvent event) {
        loginCodes.add(event.getLoginErrorCode());
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    private void login(String abonement, String password) throws Exception {
        int before = loginCodes.size();
        new LoginRequest(context, abonement, password)
                .executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getLoginUrl(false));
        AppRule.await(() -> loginCodes.size() > before);
    }

    @Test
    public void loginReportsTheMiddlewareAnswer() throws Exception {
        login("1001", "wrong");
        assertEquals(Integer.valueOf(1), loginCodes.get(0));

        login("1001", "1234");
        assertEquals(Integer.valueOf(0), loginCodes.get(1));
        assertEquals(11, AppVariables.getAccountId());
        assertEquals("0000", AppVariables.getParentCode());
    }

    @Test
    public void parentPinSetterStoresTheNewCodeAtTheMiddleware() throws Exception {
        login("1001", "1234");

        new ParentPinSetter(context).executeOnExecutor(AppVariables.getAppExecutor(),
                AppVariables.getSettingsSaveUrl(), "4321");
        AppRule.await(() -> "4321".equals(AppVariables.getParentCode()));

        assertTrue(app.stub().getRequests().stream()
                .anyMatch(call -> call.startsWith("/tvmiddleware/api/settings/save/") && call.contains("parent_code=4321")));
    }
}
