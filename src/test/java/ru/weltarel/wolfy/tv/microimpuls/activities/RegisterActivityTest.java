/*
 * Drives the registration screen end to end against the stubbed middleware. Each test types a
 * phone number, presses OK and reads the message of the dialog that follows. Bad numbers must get
 * their own messages without any register call. A valid number must be sent without its plus sign
 * or leading zero and close the screen on OK. A second registration of the same number must show
 * the server's error and keep the screen open.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.testing.AppRule;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * Path prefix the stub counts; app.calls(REGISTER) is the number of register requests it has
     * seen.
     */
    private static final String REGISTER = "/tvmiddleware/api/account/register/";

    @Rule
    public final AppRule app = new AppRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Sends the number and returns the message the screen then shows. */
    private static String submit(RegisterActivity activity, String phone) throws Exception {
        // Taken before the click, so the wait below ends only on a dialog this submit opened, not
        // one left from an earlier submit.
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) activity.findViewById(R.id.phoneTextField)).setText(phone);
        activity.findViewById(R.id.okButton).performClick();
        AppRule.await(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aBadNumberGetsItsMessageAndIsNotSent() throws Exception {
        RegisterActivity activity = AppRule.launch(RegisterActivity.class);

        assertEquals(context.getString(R.string.registrationScreenEmpltyPhoneFiledMessage), submit(activity, ""));
        assertEquals(context.getString(R.string.registrationScreenPhoneTooShort), submit(activity, "12"));
        assertEquals(context.getString(R.string.registrationScreenIncorrectPhoneNumberFormat), submit(activity, "12345"));
        // The three rejected numbers made no register request at all.
        assertEquals(0, app.calls(REGISTER));
    }

    @Test
    public void aValidNumberIsRegisteredAndOkClosesTheScreen() throws Exception {
        RegisterActivity activity = AppRule.launch(RegisterActivity.class);

        String answer = submit(activity, "+79991234567");

        assertTrue(answer.startsWith(context.getString(R.string.registrationCompleteSmsSended)));
        // The plus sign is not part of the phone parameter sent.
        assertTrue(app.stub().getRequests().stream().anyMatch(call -> call.startsWith(REGISTER) && call.contains("phone=79991234567")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRule.settle();
        // OK on the success dialog finishes the activity.
        assertTrue(activity.isFinishing());

        // A local number with its leading zero is a decimal number too.
        activity = AppRule.launch(RegisterActivity.class);
        assertTrue(submit(activity, "08912345678").startsWith(context.getString(R.string.registrationCompleteSmsSended)));
        assertTrue(app.stub().getRequests().stream().anyMatch(call -> call.startsWith(REGISTER) && call.contains("phone=8912345678")));
    }

    @Test
    public void aNumberAlreadyRegisteredShowsTheServerErrorAndStays() throws Exception {
        RegisterActivity activity = AppRule.launch(RegisterActivity.class);
        submit(activity, "+79991234567");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity = AppRule.launch(RegisterActivity.class);

        String answer = submit(activity, "+79991234567");

        assertEquals(context.getString(R.string.registrationErrorCode2), answer);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRule.settle();
        // Unlike success, OK on the error dialog leaves the screen open for another try.
        assertFalse(activity.isFinishing());
    }
}
