/*
 * Collects a phone number, checks it locally and starts a registration request whose response
 * arrives as an event-bus event. onOkButtonPress rejects empty, too short or badly formatted input
 * with a dialog. Otherwise it parses the text to a Long and runs a RegisterLoader on the shared
 * app executor. onEvent shows the response text in the same kind of dialog. The activity is
 * registered with the bus only between onStart and onStop, so it handles responses only while it
 * is started.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnRegisterResponseEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.RegisterLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class RegisterActivity extends Activity {
    private EditText phoneField;
    private Button okButton;

    /**
     * backFlag chooses what the OK button does: true calls the superclass onBackPressed and leaves
     * the screen, false moves focus back to the phone field so the user can correct the input.
     */
    private void showMessageDialog(String message, boolean backFlag){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(message);
        adb.setPositiveButton(android.R.string.ok,
                backFlag ?
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                RegisterActivity.super.onBackPressed();
                            }
                        }
                        :
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                phoneField.requestFocus();
                            }
                        });
        AlertDialog alertDialog = adb.show();
        try {
            // findViewById can return null when the dialog has no such view, and the cast fails if
            // the view is not a TextView; either error throws and is caught below.
            TextView view = (TextView) alertDialog.findViewById(android.R.id.message);
            view.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            // keep the default gravity if the message view is unavailable
        }
        alertDialog.show();
    }

    /**
     * The pattern must match the whole string: an optional leading '+' then 10 to 13 digits. For
     * example "+12345678901" (11 digits) passes, while "12345" (5 digits) and "123-4567890"
     * (contains a dash) fail.
     */
    private boolean isValidPhoneNumber(String str){
        Pattern pattern = Pattern.compile("^[+]?[0-9]{10,13}$");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    private void showMessage(String message){
        showMessageDialog(message, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register);

        phoneField = (EditText) findViewById(R.id.phoneTextField);
        okButton = (Button) findViewById(R.id.okButton);

        // Enter, numpad Enter and D-pad centre only move focus to the OK button; they do not
        // submit. Those keys are consumed so the EditText does not also act on them, and every
        // other key returns false and reaches the field normally.
        phoneField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consumed = false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER: {
                    consumed = true;
                    okButton.requestFocusFromTouch();
                }
                break;
            }
            return consumed;
            }
        });
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnRegisterResponseEvent event){
        // A status of 0 makes the dialog's OK button leave the screen. Any other status keeps the
        // form open with focus on the phone field for another try.
        showMessageDialog(event.getStatusText(this), event.getStatus() == 0);
    }

    public void onOkButtonPress(@SuppressWarnings("UnusedParameters") View v){
        String phoneString = phoneField.getText().toString();
        if (TextUtils.isEmpty(phoneString)){
            showMessage(getString(R.string.registrationScreenEmpltyPhoneFiledMessage));
        } else if (phoneString.length() < 3){
            showMessage(getString(R.string.registrationScreenPhoneTooShort));
        } else if (isValidPhoneNumber(phoneString)){
            Long phoneNumber = null;
            try {
                // Long.parseLong accepts the leading '+' that the pattern allows and reads a
                // leading zero as a decimal digit. A parse failure is logged and reported as a
                // format error, leaving phoneNumber null.
                phoneNumber = Long.parseLong(phoneString);
            } catch (Exception e) {
                SentryLogger.captureException(e);
                showMessage(getString(R.string.registrationScreenIncorrectPhoneNumberFormat));
            }
            // A string like "0000000000" passes the pattern but parses to 0, so no request is
            // started and no dialog is shown.
            if (phoneNumber != null && phoneNumber > 0){
                String userRegisterFetchUrl = AppVariables.getAccountRegisterUrl();
                ExecutorService executor = AppVariables.getAppExecutor();

                // The request runs off the main thread on the shared app executor, against the
                // registration URL taken from AppVariables.
                new RegisterLoader(getApplicationContext(), (byte) 1, phoneNumber).executeOnExecutor(executor, userRegisterFetchUrl);
            }
        } else {
            showMessage(getString(R.string.registrationScreenIncorrectPhoneNumberFormat));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so response dialogs appear only while the activity
        // is started.
        BusProvider.register(this);
    }

    @Override
    protected void onStop() {
        BusProvider.unregister(this);
        super.onStop();
    }
}
