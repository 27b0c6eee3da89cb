/*
 * Drives LoginActivity against the StubMiddleware and bound TvService that AppRule sets up,
 * through saved and typed credentials, autoregistration, child-client selection, and the error
 * dialogs. Requests are counted by path prefix on the middleware's recorded list. Started screens
 * are not opened by Robolectric, so awaitNextScreen pops each started intent and builds that
 * activity, walking the screens in start order. The client id stored in prefs decides the portal's
 * behaviour in each test: 2 has child clients, 3 an empty client list, 4 refuses the device.
 * Login-complete events are counted only in tests that register this object on EventBus.
 */
package ru.weltarel.wolfy.tv.microimpuls.impuls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ChildClientSelectorActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.testing.AppRule;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnHandledLoginCompleteEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleLogin;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * Prefixes are matched with startsWith against recorded request lines; a query string follows
     * the path, which is why contains checks such as client_id=21 can read parameters.
     */
    private static final String LOGIN = "/tvmiddleware/api/login/";
    private static final String REGISTER = "/tvmiddleware/api/account/register/";

    /**
     * Before each test it clears the default EventBus and AppVariables, starts StubMiddleware and
     * binds TvService; afterwards it stops them.
     */
    @Rule
    public final AppRule app = new AppRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Kept as a field so the lambda in awaitNextScreen can assign it, since a lambda cannot write
     * a local.
     */
    private Activity opened;
    /**
     * Raised by onEvent only after a test registers itself; AppRule drops the default bus before
     * each test, so registrations never carry over.
     */
    private int loginsCompleted;

    @Subscribe
    public void onEvent(OnHandledLoginCompleteEvent event) {
        loginsCompleted++;
    }

    /**
     * Polls with the main looper running until an activity has been started, then returns it built
     * through setup(); each call consumes one started intent.
     */
    private Activity awaitNextScreen() throws Exception {
        opened = null;
        AppRule.await(() -> (opened = AppRule.followStartedActivity()) != null);
        return opened;
    }

    private void type(LoginActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.editTextLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
    }

    /**
     * True only when the latest dialog is still showing and its standard message view holds
     * exactly the given text; a dialog behind a newer one is not seen.
     */
    private static boolean dialogShown(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        // Dialogs without android.R.id.message, such as a bare ProgressDialog, yield null here and
        // so false.
        TextView text = dialog.findViewById(android.R.id.message);
        return text != null && message.equals(text.getText().toString());
    }

    @Test
    public void savedCredentialsLogInAndOpenTheMainScreen() throws Exception {
        // With saved credentials LoginActivity logs in by itself, without a click.
        AppUtils.storeLoginAndPassword(context, "1001", "1234");
        EventBus.getDefault().register(this);

        LoginActivity activity = AppRule.launch(LoginActivity.class);

        assertTrue(awaitNextScreen() instanceof MainActivity);
        // Exactly one event, so a second login run would fail here.
        assertEquals(1, loginsCompleted);
        // getShownDialogs keeps every dialog shown so far, so the progress dialog counts even if
        // it is no longer showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        assertEquals("Welcome to Micro TV", ((TextView) activity.findViewById(R.id.textViewLink)).getText().toString());
        // Awaited rather than counted at once, since the logo request may still be in flight when
        // the main screen appears.
        AppRule.await(() -> app.calls("/icons/logo.png") > 0);
        // Logging in records the credentials as the last login, stores a time offset, clears the
        // first-run flag and sets account id 11 for login 1001.
        assertEquals("1001", prefs.getString("userLastLogin", ""));
        assertEquals("1234", prefs.getString("userLastPassword", ""));
        assertTrue(prefs.contains("deviceTimeOffset"));
        assertFalse(AppUtils.isAppFirstRun(context));
        assertEquals(11, AppVariables.getAccountId());
    }

    @Test
    public void typedLoginIsCheckedBeforeItIsSentAndAWrongPasswordWaitsForInput() throws Exception {
        // With autoregistration turned off, startup waits for typed input instead of registering
        // the device.
        AppUtils.setTemporarlyDisableAutoregistrationFlag(context, true);
        LoginActivity activity = AppRule.launch(LoginActivity.class);
        // The settings list request shows startup has got past the portal check; settle then gives
        // any unwanted follow-up time to show.
        AppRule.await(() -> app.calls("/tvmiddleware/api/portal/settings/list/") > 0);
        AppRule.settle();

        // Both fields are empty, and the login check comes first, so the toast names the login
        // field.
        activity.findViewById(R.id.button).performClick();
        AppRule.settle();
        assertEquals(context.getString(R.string.loginFieldAreEmpty), AppRule.latestToast());

        type(activity, "1001", "");
        activity.findViewById(R.id.button).performClick();
        AppRule.settle();
        assertEquals(context.getString(R.string.passwordIsEmpty), AppRule.latestToast());
        // Neither empty-field case reaches the network: no login and no register request was
        // recorded.
        assertEquals(0, app.calls(LOGIN));
        assertEquals(0, app.calls(REGISTER));

        type(activity, "1001", "wrong");
        activity.findViewById(R.id.button).performClick();
        // The wrong password does reach the server, whose refusal becomes the LoginError1 toast;
        // no screen starts and the same activity takes the next attempt.
        AppRule.await(() -> context.getString(R.string.LoginError1).equals(AppRule.latestToast()));
        AppRule.settle();
        assertNull(AppRule.followStartedActivity());

        type(activity, "1001", "1234");
        activity.findViewById(R.id.button).performClick();
        assertTrue(awaitNextScreen() instanceof MainActivity);
    }

    @Test
    public void autoregistrationRegistersThisDeviceAndLogsIn() throws Exception {
        // No saved login and no disable flag: the app registers this device, fills the login field
        // with the returned login auto1 and logs in.
        LoginActivity activity = AppRule.launch(LoginActivity.class);

        assertTrue(awaitNextScreen() instanceof MainActivity);
        assertEquals(1, app.calls(REGISTER));
        // Autoregistration sends the register request without any phone parameter.
        assertFalse(app.stub().getRequests().stream().anyMatch(call -> call.startsWith(REGISTER) && call.contains("phone=")));
        assertEquals("auto1", ((EditText) activity.findViewById(R.id.editTextLogin)).getText().toString());
        assertEquals("auto1", prefs.getString("userLastLogin", ""));
    }

    @Test
    public void autoregistrationStaysOffAfterALogout() throws Exception {
        // With the flag set, startup reaches the settings request but neither registers nor moves
        // to another screen.
        AppUtils.setTemporarlyDisableAutoregistrationFlag(context, true);

        AppRule.launch(LoginActivity.class);
        AppRule.await(() -> app.calls("/tvmiddleware/api/portal/settings/list/") > 0);
        AppRule.settle();

        assertEquals(0, app.calls(REGISTER));
        assertNull(AppRule.followStartedActivity());
    }

    @Test
    public void aPortalWithChildClientsLetsTheUserPickOne() throws Exception {
        // Client id 2 gets a portal with child clients, which the selector lists by name in the
        // order North, South.
        AppUtils.setClientIdPrefs(context, "2");
        AppUtils.storeLoginAndPassword(context, "2101", "4321");

        AppRule.launch(LoginActivity.class);
        Activity selector = awaitNextScreen();
        assertTrue(selector instanceof ChildClientSelectorActivity);
        ListView clients = ((ChildClientSelectorActivity) selector).getListView();
        assertEquals("North", clients.getAdapter().getItem(0));
        assertEquals("South", clients.getAdapter().getItem(1));

        // Picking row 0 stores its id 21 as the client id and starts LoginActivity again, which
        // then logs in with client_id=21.
        clients.performItemClick(null, 0, 0);
        assertEquals("21", AppVariables.getClientId(context));
        // The first next screen is the restarted LoginActivity and the second is the MainActivity
        // that it opens.
        LoginActivity login = (LoginActivity) awaitNextScreen();

        assertTrue(awaitNextScreen() instanceof MainActivity);
        assertEquals("Micro TV North", ((TextView) login.findViewById(R.id.textViewLink)).getText().toString());
        assertTrue(app.stub().getRequests().stream().anyMatch(call -> call.startsWith(LOGIN) && call.contains("client_id=21")));
    }

    @Test
    public void anEmptyChildClientListOffersARetry() throws Exception {
        // Client id 3 gets an empty child client list, which the app shows as an error dialog with
        // a retry button.
        AppUtils.setClientIdPrefs(context, "3");

        AppRule.launch(LoginActivity.class);
        String message = context.getString(R.string.dialogMessageChildClientsGettingError);
        AppRule.await(() -> dialogShown(message));
        // One list request so far, so the dialog comes from the first failure, not after silent
        // retries.
        assertEquals(1, app.calls("/tvmiddleware/api/portal/client/list/"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button repeats the request, raising the count to 2, and the empty list
        // shows the same dialog again.
        AppRule.await(() -> app.calls("/tvmiddleware/api/portal/client/list/") == 2);
        AppRule.await(() -> dialogShown(message));

        // A retry while offline raises the network dialog, which the model keeps.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRule.await(() -> dialogShown(context.getString(R.string.noConnection)));
        // The login module's dialog type reads NETWORK_UNREACHABLE once the no-connection dialog
        // is up.
        assertEquals(ServiceModuleLogin.DialogType.NETWORK_UNREACHABLE, app.service().getLoginModule(null).getDialogType());
    }

    @Test
    public void noNetworkShowsTheNetworkDialogWhoseOkRetries() throws Exception {
        AppUtils.storeLoginAndPassword(context, "1001", "1234");
        // The active network is saved before it is cleared so the same object can be put back for
        // the retry.
        org.robolectric.shadows.ShadowConnectivityManager connectivity = org.robolectric.Shadows.shadowOf(
                (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        android.net.NetworkInfo network = ((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);

        AppRule.launch(LoginActivity.class);
        AppRule.await(() -> dialogShown(context.getString(R.string.noConnection)));
        // Offline, startup sends nothing at all, not even the portal settings request.
        assertEquals(0, app.stub().getRequests().size());

        connectivity.setActiveNetworkInfo(network);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK on the network dialog retries startup, and the saved credentials then carry it to the
        // main screen.
        assertTrue(awaitNextScreen() instanceof MainActivity);
    }

    @Test
    public void aPortalThatRefusesTheDeviceSaysSo() throws Exception {
        // Client id 4 gets a portal that refuses this device; the app shows the unsupported-device
        // dialog and never sends a login.
        AppUtils.setClientIdPrefs(context, "4");

        AppRule.launch(LoginActivity.class);

        AppRule.await(() -> dialogShown(context.getString(R.string.deviceNotSupportedByOperator)));
        assertEquals(0, app.calls(LOGIN));
    }
}
