package ru.weltarel.wolfy.tv.microimpuls.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;

import middleware.StubMiddleware;
import ru.weltarel.wolfy.tv.microimpuls.ClientIdHelper;

/**
 * Runs the stand-in middleware on the port the app's setting names, fresh for each test.
 */
public class Middleware extends ExternalResource {
    private StubMiddleware stub;

    @Override
    protected void before() throws Throwable {
        stub = new StubMiddleware(URI.create(ClientIdHelper.getBaseUrl()).getPort());
        stub.start();
    }

    @Override
    protected void after() {
        stub.stop();
    }

    public StubMiddleware stub() {
        return stub;
    }

    /** Idles the main looper (the app's requests finish on other threads) until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            looper.idleFor(Duration.ofMillis(250));
        }
    }
}
