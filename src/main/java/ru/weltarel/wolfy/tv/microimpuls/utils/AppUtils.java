/*
 * Static helpers that keep login, password, client id, device id, first-run and autoregistration
 * values in the default SharedPreferences. They also build the common API request parameters, turn
 * channel-list clicks into bus events, show a custom-layout toast on the main thread and run a
 * repeating account status check. Every preference write here goes through an editor and apply(),
 * so later reads see it at once while the disk write happens in the background. The account check
 * shares one Handler in a static field: scheduleAccountCheck replaces it, AccountCheckHandler
 * queues its own next message after each check, and stopAccountCheckFunction empties its queue to
 * end the chain.
 */
package ru.weltarel.wolfy.tv.microimpuls.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import ru.weltarel.wolfy.tv.microimpuls.ClientIdHelper;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnCallChannelContextMenuEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestStartPlayerEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.AccountStatusLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.network.PortalSettingsRequest;

public class AppUtils {
    /**
     * The handler of the running check chain, or null when none is scheduled; it is replaced on
     * each schedule and cleared on stop, so starting twice does not leave two chains running.
     */
    private static Handler accountCheckHandler;

    private static void scheduleAccountCheck(Context ctx, int delay) {
        // Cancelling the old handler first drops its pending message; otherwise both chains would
        // keep rescheduling themselves and checks would double.
        stopAccountCheckFunction();
        // The handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        accountCheckHandler  = new AccountCheckHandler(ctx);
        accountCheckHandler.sendMessageDelayed(accountCheckHandler.obtainMessage(), delay);
    }

    /**
     * Writes an empty string rather than removing the key, so restoreLogin and updateLogin read ""
     * just as when nothing was ever stored.
     */
    static public void clearLogin(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ctx.getString(R.string.preferenceKeyUserLastLogin), "");
        editor.apply();
    }

    /**
     * Same as clearLogin but for the saved password, which restorePassword then reads as "".
     */
    static public void clearPassword(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ctx.getString(R.string.preferenceKeyUserLastPassword), "");
        editor.apply();
    }

    /**
     * Returns a new map on each call, keyed by parameter names from string resources, so callers
     * can add their own entries without affecting other requests.
     */
    static public Map<String, String> getBasicApiGetRequestParams(Context ctx) {
        Map<String, String> params = new HashMap<>();
        params.put(ctx.getString(R.string.authkey), AppVariables.getAuthKey());
        params.put(ctx.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        params.put(ctx.getString(R.string.clientIdParamName), AppVariables.getClientId(ctx));
        params.put(ctx.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
        return params;
    }

    /**
     * Looks up the client id preference prefix plus the given id, falling back to the id itself.
     * Since setClientIdPrefs writes under the default client id, passing the default id returns
     * the stored value, or the default id when nothing is stored.
     */
    static public String getClientIdPrefs(Context ctx, @NonNull String clientId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(ctx.getString(R.string.preferenceKeyClientId) + clientId, clientId);
    }

    /**
     * A missing key counts as first run, so a fresh install returns true until setAppNotFirstRun
     * writes false.
     */
    static public boolean isAppFirstRun(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getBoolean(ctx.getString(R.string.firstRunSharedPrefs), true);
    }

    /**
     * The key carries the default client id as suffix, matching
     * setTemporarlyDisableAutoregistrationFlag; with no stored value autoregistration counts as
     * enabled.
     */
    static public boolean isAutoregistrationTemporarlyDisabled(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return  prefs.getBoolean(ctx.getString(R.string.preferenceKeyAutoregistrationDisabled) + ClientIdHelper.getDefaultClientId(), false);
    }

    public static void loadPortalSettings(Context ctx) {
        ExecutorService executor = AppVariables.getAppExecutor();
        String url = AppVariables.getPortalSettingsUrl();
        // With a null context nothing is sent; the application context is passed so the request
        // does not hold an activity while it runs on the shared executor.
        if (null != ctx) {
            new PortalSettingsRequest(ctx.getApplicationContext())
                    .executeOnExecutor(executor, url);
        }
    }

    /**
     * Does nothing unless the adapter item at pos is a Cursor. Reads the url, channelId,
     * parentControl and programName columns by name, closes the cursor and then posts a
     * RequestStartPlayerEvent on the default bus.
     */
    static public void onChannelsListViewItemClick(AdapterView<?> parent, int pos) {
        if (parent.getItemAtPosition(pos) instanceof Cursor) {
            Cursor cursor = (Cursor) parent.getItemAtPosition(pos);
            if (null != cursor) {
                cursor.moveToFirst();
                String url = cursor.getString(cursor.getColumnIndex("url"));
                int channelId = cursor.getInt(cursor.getColumnIndex("channelId"));
                int parentControl = cursor.getInt(cursor.getColumnIndex("parentControl"));
                String programName = cursor.getString(cursor.getColumnIndex("programName"));
                // All values are copied into locals before close, since a closed cursor can no
                // longer be read.
                cursor.close();
                BusProvider.postDefault(new RequestStartPlayerEvent(parentControl, channelId,
                        url, programName));
            }
        }
    }

    /**
     * Same cursor handling as the click handler, but only channelId is read and an
     * OnCallChannelContextMenuEvent is posted.
     */
    static public void onChannelsListViewItemLongClick(AdapterView<?> parent, int pos) {
        if (parent.getItemAtPosition(pos) instanceof Cursor) {
            Cursor cursor = (Cursor) parent.getItemAtPosition(pos);
            if (null != cursor) {
                cursor.moveToFirst();
                int channelId = cursor.getInt(cursor.getColumnIndex("channelId"));
                cursor.close();
                BusProvider.postDefault(new OnCallChannelContextMenuEvent(channelId));
            }
        }
    }

    /**
     * Stores the default id under its own key, so getClientIdPrefs with the default id then
     * returns the default itself.
     */
    static public void resetClientIdPrefs(Context ctx) {
        setClientIdPrefs(ctx, ClientIdHelper.getDefaultClientId());
    }

    /**
     * Returns "" when nothing is stored or after clearLogin; the caller supplies the preferences
     * instead of this method opening them.
     */
    static public String restoreLogin(Context ctx, SharedPreferences prefs) {
        return prefs.getString(ctx.getString(R.string.preferenceKeyUserLastLogin), "");
    }

    static public String restorePassword(Context ctx, SharedPreferences prefs) {
        return prefs.getString(ctx.getString(R.string.preferenceKeyUserLastPassword), "");
    }

    /**
     * The check makes the write happen only once; calls after the first run do nothing.
     */
    static public void setAppNotFirstRun(Context ctx) {
        if (isAppFirstRun(ctx)) {
            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            prefsEditor.putBoolean(ctx.getString(R.string.firstRunSharedPrefs), false);
            prefsEditor.apply();
        }
    }

    // The stored value is keyed by the default client id
    static public void setClientIdPrefs(Context ctx, @NonNull String clientId) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        prefsEditor.putString(ctx.getString(R.string.preferenceKeyClientId) + ClientIdHelper.getDefaultClientId(), clientId);
        prefsEditor.apply();
    }

    static public void setDeviceId(Context ctx, String deviceId) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        prefsEditor.putString(ctx.getString(R.string.preferenceKeyDeviceId), deviceId);
        prefsEditor.apply();
    }

    static public void setTemporarlyDisableAutoregistrationFlag(Context ctx, boolean value) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        prefsEditor.putBoolean(ctx.getString(R.string.preferenceKeyAutoregistrationDisabled) + ClientIdHelper.getDefaultClientId(), value);
        prefsEditor.apply();
    }

    /**
     * Only vertical centring is requested, with zero x and y offsets.
     */
    static public void showImpulseToastCenterLong(Context ctx, final String message) {
        showMainLoopToast(ctx, message, Toast.LENGTH_LONG, Gravity.CENTER_VERTICAL);
    }

    /**
     * Passes null gravity so the toast keeps the platform's default position.
     */
    static public void showImpulseToastLong(Context ctx, final String message) {
        showMainLoopToast(ctx, message, Toast.LENGTH_LONG, null);
    }

    /**
     * Can be called from any thread, because inflation and show are posted to the main Looper. The
     * application context is taken before posting so the queued task does not hold the caller's
     * activity.
     */
    static public void showMainLoopToast(Context ctx, final String message, final int toastDuration, @Nullable final Integer gravity) {
        final Context appContext = ctx.getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(appContext);
                // Inflated without a parent because the toast owns the view; the layout must
                // contain a TextView with id text, or setText below fails on null.
                View view = inflater.inflate(R.layout.custom_toast, null);
                TextView textView = (TextView) view.findViewById(R.id.text);
                textView.setText(message);
                Toast toast = new Toast(appContext);
                if (null != gravity) {
                    toast.setGravity(gravity, 0, 0);
                }
                toast.setDuration(toastDuration);
                toast.setView(view);
                toast.show();
            }
        });
    }

    static public void startAccountCheckFunction(Context ctx) {
        // The first check runs after one minute.
        scheduleAccountCheck(ctx, AppVariables.ACCOUNT_CHECK_PERIOD_MILLISECONDS);
    }

    /**
     * Starts the chain after 500 ms instead of a full period; after the first check the handler's
     * own random delay takes over.
     */
    static public void startAccountCheckFunctionImmediately(Context ctx) {
        scheduleAccountCheck(ctx, 500);
    }

    /**
     * Removing all callbacks and messages drops the pending check, and since only handleMessage
     * queues the next one, the chain ends; with nothing scheduled it just leaves the field null.
     */
    static public void stopAccountCheckFunction() {
        if (null != accountCheckHandler) {
            accountCheckHandler.removeCallbacksAndMessages(null);
        }
        accountCheckHandler = null;
    }

    /**
     * A null login or password removes that key, since SharedPreferences treats putString with
     * null as remove; restoreLogin and restorePassword then return "".
     */
    static public void storeLoginAndPassword(@NonNull Context ctx, @Nullable String login, @Nullable String password) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ctx.getString(R.string.preferenceKeyUserLastLogin), login);
        editor.putString(ctx.getString(R.string.preferenceKeyUserLastPassword), password);
        editor.apply();
    }

    /**
     * Writes only when the value differs from the stored one. savedLogin falls back to "" and so
     * is never null here; a null login never equals it and therefore removes the key.
     */
    static public void updateLogin(@NonNull Context ctx, @Nullable String login) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());

        String savedLogin = prefs.getString(ctx.getString(R.string.preferenceKeyUserLastLogin), "");
        if (!savedLogin.equals(login)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(ctx.getString(R.string.preferenceKeyUserLastLogin), login);
            editor.apply();
        }
    }

    /**
     * Each message starts one account status request and then queues the next message on this same
     * handler, which forms the repeating chain.
     */
    private static class AccountCheckHandler extends Handler {
        private final java.lang.ref.WeakReference<Context> contextRef;

        AccountCheckHandler(Context ctx) {
            // Only a weak reference to the application context is kept, so a pending message does
            // not keep the context alive.
            contextRef = new java.lang.ref.WeakReference<>(ctx.getApplicationContext());
        }

        @Override
        public void handleMessage(Message msg) {
            Context appContext = contextRef.get();
            // If the context has been collected, no next message is sent and the chain stops
            // quietly.
            if (null != appContext) {
                String url = AppVariables.getAccountStatusUrl();
                ExecutorService executor = AppVariables.getAppExecutor();
                new AccountStatusLoader(appContext, false)
                        .executeOnExecutor(executor, url);
                // Next check in a random interval between one and two minutes
                long nextCheck = (long) (AppVariables.ACCOUNT_CHECK_PERIOD_MILLISECONDS * (1.0 + Math.random()));
                sendMessageDelayed(obtainMessage(), nextCheck);
            }
        }
    }
}
