/*
 * Routes every call to the single default EventBus, so all callers share one set of subscribers
 * and one store of sticky events.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;

/**
 * The app's event bus (EventBus's default one). Registering an object twice, or one without
 * subscriber methods, is logged instead of thrown.
 */
public final class BusProvider {
    private BusProvider() {
    }

    public static void register(Object subscriber) {
        try {
            EventBus.getDefault().register(subscriber);
        } catch (EventBusException e) {
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.WARNING);
        }
    }

    public static void registerIfNotExists(Object subscriber) {
        // Checking first avoids a logged warning when TvService or PresenterHelper registers the
        // same object again.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        // The null check lets TvService.onDestroy pass modules it never created.
        if (subscriber != null && EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public static void postDefault(Object event) {
        EventBus.getDefault().post(event);
    }

    public static void postStickyDefault(Object event) {
        // A sticky event stays in the bus after posting and also reaches sticky subscribers that
        // register later, until removed.
        EventBus.getDefault().postSticky(event);
    }

    public static void removeStickyEvent(Object event) {
        // Removes only if the stored sticky event of this class equals the given object.
        EventBus.getDefault().removeStickyEvent(event);
    }
}
