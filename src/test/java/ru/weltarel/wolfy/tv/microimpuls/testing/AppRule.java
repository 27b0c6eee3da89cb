package ru.weltarel.wolfy.tv.microimpuls.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import middleware.StubMiddleware;
import ru.weltarel.wolfy.tv.microimpuls.ClientIdHelper;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.impuls.LoginActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.ProgramPresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

/**
 * Plays Android's part for a test: a fresh stand-in middleware on the port of the app's setting,
 * TvService bound for the screens, and the app's process-wide state (bus, AppVariables, the
 * guide's day) reset as in a new process.
 */
public class AppRule extends ExternalResource {
    private StubMiddleware stub;
    private ServiceController<TvService> service;

    @Override
    protected void before() throws Throwable {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        AppVariables.setAppVariablesBundle(new Bundle());
        Field programDate = ProgramPresenter.class.getDeclaredField("selectedDate");
        programDate.setAccessible(true);
        programDate.set(null, Calendar.getInstance());
        stub = new StubMiddleware(URI.create(ClientIdHelper.getBaseUrl()).getPort());
        stub.start();
        Application application = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(TvService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, TvService.class), service.get().onBind(null));
    }

    @Override
    protected void after() {
        AppUtils.stopAccountCheckFunction();
        service.destroy();
        stub.stop();
    }

    public StubMiddleware stub() {
        return stub;
    }

    public TvService service() {
        return service.get();
    }

    public long calls(String path) {
        return stub.getRequests().stream().filter(call -> call.startsWith(path)).count();
    }

    /** Logs in through the login screen with a saved login and waits for the loaded main screen. */
    public MainActivity loginToMainScreen(String login, String password) throws Exception {
        AppUtils.storeLoginAndPassword(RuntimeEnvironment.getApplication(), login, password);
        launch(LoginActivity.class);
        Activity[] main = new Activity[1];
        await(() -> (main[0] = followStartedActivity()) instanceof MainActivity);
        await(() -> service().getCommonModule(null).getChannelsAndCategoriesStatus() == ServiceModuleCommon.State.ACTIVE);
        settle();
        return (MainActivity) main[0];
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Opens the screen the app started last, as Android would; null when it started none. */
    public static Activity followStartedActivity() throws ClassNotFoundException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The text of the last toast, also of the app's own toast layout. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        return view != null ? ((TextView) view.findViewById(R.id.text)).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper (requests finish on other threads) until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** Runs the main looper for a while, for what must not happen. */
    public static void settle() throws Exception {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }
}
