/*
 * Runs the whole app inside one Robolectric JUnit test. The middleware server starts first, on the
 * port the app will call. TvService's binder is registered with the shadow application before any
 * activity exists, so when the app calls bindService for TvService it receives that binder. A
 * polling loop then advances the main looper and switches to whichever activity the current one
 * starts, keeping only the latest in screen. The server is stopped in a finally block.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;

import middleware.StubMiddleware;
import ru.weltarel.wolfy.tv.microimpuls.ClientIdHelper;
import ru.weltarel.wolfy.tv.microimpuls.impuls.LoginActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * The start: plays Android's part and nothing more. It starts the stand-in middleware on the port
 * of the app's setting, creates the application and its TvService, launches LoginActivity, follows
 * the screens the app opens, printing the texts of each, and saves the screen it reaches as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // With the default base URL, getPort() gives 8765; a URL without an explicit port would
        // give -1.
        StubMiddleware middleware = new StubMiddleware(URI.create(ClientIdHelper.getBaseUrl()).getPort());
        middleware.start();
        try {
            Application application = RuntimeEnvironment.getApplication();
            ServiceController<TvService> service = Robolectric.buildService(TvService.class).create();
            shadowOf(application).setComponentNameAndServiceForBindService(
                    new ComponentName(application, TvService.class), service.get().onBind(null));

            Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // There are 40 steps, each sleeping 100 ms of real time and idling the main looper by
            // 300 ms of clock time, which gives the app about 4 s of wall time and 12 s of looper
            // time to reach its last screen.
            for (int step = 0; step < 40; step++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                // One recorded start is taken per step. An intent with no component, such as an
                // implicit ACTION_VIEW, is dropped and the current screen stays.
                Intent next = shadowOf(application).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    // The screen being left is printed before it is replaced; the last one is
                    // printed after the loop.
                    print(screen);
                    // asSubclass throws ClassCastException if the named class is not an Activity.
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    screen = Robolectric.buildActivity(type, next).setup().get();
                }
            }
            print(screen);
            save(screen.getWindow().getDecorView());
        } finally {
            middleware.stop();
        }
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views whose input type carries the TYPE_TEXT_VARIATION_PASSWORD bit are not printed.
        boolean password = view instanceof TextView
                && (((TextView) view).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && !password) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view) throws Exception {
        // The decor view must already be laid out, because a width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
