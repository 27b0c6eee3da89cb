/*
 * Robolectric tests that send network requests to the test middleware and check the results. Login
 * results arrive as OnLoadedLoginEvent on the default EventBus, and this class subscribes to
 * collect their error codes in order. The class also checks that MiddlewareResponseParser skips
 * nested objects it does not know. Finally it checks that ParentPinSetter changes the stored
 * parent code only when the middleware accepts the call.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import org.robolectric.RuntimeEnvironment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.MiddlewareResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.testing.AppRule;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.network.LoginRequest;

@RunWith(RobolectricTestRunner.class)
public class RequestsReachMiddlewareTest {
    @Rule
    public final AppRule app = new AppRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Login codes in arrival order. The tests read them by index, so each login waits for its
     * event before the next one starts.
     */
    private final List<Integer> loginCodes = new ArrayList<>();

    @Subscribe
    public void onEvent(OnLoadedLoginEvent event) {
        loginCodes.add(event.getLoginErrorCode());
    }

    @Before
    public void register() {
        // The default EventBus is shared by the whole process. The instance is registered before
        // each test and unregistered after it, so no test receives events meant for another.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    private void login(String abonement, String password) throws Exception {
        // Remembers how many codes were already present, so the await below ends on this login's
        // own event rather than an earlier one.
        int before = loginCodes.size();
        new LoginRequest(context, abonement, password)
                .executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getLoginUrl(false));
        AppRule.await(() -> loginCodes.size() > before);
    }

    @Test
    public void loginReportsTheMiddlewareAnswer() throws Exception {
        login("1001", "wrong");
        // A wrong password must give code 1. The right one gives code 0 and fills the account id
        // and parent code.
        assertEquals(Integer.valueOf(1), loginCodes.get(0));

        login("1001", "1234");
        assertEquals(Integer.valueOf(0), loginCodes.get(1));
        assertEquals(11, AppVariables.getAccountId());
        assertEquals("0000", AppVariables.getParentCode());

        // An empty answer ends the parse with no login code.
        HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system choose a free port. A length of -1 in sendResponseHeaders means
        // the 200 answer has no body at all.
        silent.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        silent.start();
        new LoginRequest(context, "1001", "1234").executeOnExecutor(AppVariables.getAppExecutor(),
                "http://127.0.0.1:" + silent.getAddress().getPort() + "/tvmiddleware/api/login/");
        AppRule.await(() -> loginCodes.size() > 2);
        silent.stop(0);
        // The third event, from the bodyless answer, must carry -1.
        assertEquals(Integer.valueOf(-1), loginCodes.get(2));
    }

    @Test
    public void unknownNestedFieldsAreSkippedWhole() throws Exception {
        // The status field comes after an object holding another object and an array. It can only
        // be read as 1 if that whole nested value is skipped.
        assertEquals(1, MiddlewareResponseParser.parseAccountStatus(new ByteArrayInputStream(
                "{\"tariff\": {\"limits\": {\"streams\": [2]}}, \"status\": 1}".getBytes(StandardCharsets.UTF_8))).getStatus());
    }

    @Test
    public void parentPinSetterStoresTheNewCodeAtTheMiddleware() throws Exception {
        login("1001", "1234");
        app.stub().setAvailable(false);
        ParentPinSetter failed = new ParentPinSetter(context);
        failed.executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getSettingsSaveUrl(), "4321");
        // Waits for the task to finish, not for a change of code, because a failed save never
        // changes the code.
        AppRule.await(() -> failed.getStatus() == AsyncTask.Status.FINISHED);
        // A save that fails must leave the code from login, "0000", in place.
        assertEquals("0000", AppVariables.getParentCode());
        app.stub().setAvailable(true);

        new ParentPinSetter(context).executeOnExecutor(AppVariables.getAppExecutor(),
                AppVariables.getSettingsSaveUrl(), "4321");
        AppRule.await(() -> "4321".equals(AppVariables.getParentCode()));

        // The new code must also have reached the middleware as the parent_code parameter of a
        // settings-save call.
        assertTrue(app.stub().getRequests().stream()
                .anyMatch(call -> call.startsWith("/tvmiddleware/api/settings/save/") && call.contains("parent_code=4321")));
    }
}
