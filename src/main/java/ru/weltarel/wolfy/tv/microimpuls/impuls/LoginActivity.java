/*
 * Login screen that reads a login and password from two text fields and hands them to a
 * LoginViewPresenter, which calls back through the ILoginView methods to fill the fields, show
 * wait, error and message dialogs and toasts, and show the portal's login text and logo. The
 * presenter arrives later through onViewBounded, while LoginViewPresenterHelper is driven from
 * onResume, onPause and onSaveInstanceState. ActivityTvHelper is told about start, resume, pause
 * and stop. The shared AppVariables bundle is written into the saved state and put back on
 * recreation, so session values survive the activity being rebuilt.
 */
package ru.weltarel.wolfy.tv.microimpuls.impuls;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.activities.RegisterActivity;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.base.presenter.LoginViewPresenter;
import ru.weltarel.wolfy.tv.microimpuls.base.presenter.LoginViewPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.base.view.ILoginView;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.ActivityTvHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class LoginActivity extends Activity implements ILoginView, PresenterHelper.PresenterConnectedCallback
{
    /**
     * Stays null until the helper binds a presenter through onViewBounded, so every use of it
     * checks for null first.
     */
    @Nullable
    LoginViewPresenter presenter;

    private EditText loginField;
    private EditText passwordField;
    private TextView companyLink;
    private TextView helloText;
    protected ImageView imageViewLogo;

    private SharedPreferences sharedPrefs;

    private Dialogs dialogs;

    /**
     * Built in the constructor so it exists before any lifecycle callback reaches it.
     */
    ActivityTvHelper activityTvHelper;

    /**
     * Created lazily in initClassGlobalVariables and cleared in onDestroy.
     */
    LoginViewPresenterHelper presenterHelper;
    /**
     * Kept so onResume can hand the original saved state to the presenter helper.
     */
    private Bundle savedInstanceState;

    public LoginActivity() {
        activityTvHelper = new ActivityTvHelper();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be stored before initClassGlobalVariables runs, because that method reads this
        // field to restore the AppVariables bundle after recreation.
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);

        initClassGlobalVariables();
        setContentView(R.layout.layout_login);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        loginField = (EditText) findViewById(R.id.editTextLogin);
        passwordField = (EditText) findViewById(R.id.editTextPassword);
        companyLink = (TextView) findViewById(R.id.textViewLink);
        helloText = (TextView) findViewById(R.id.textViewHelloText);
        imageViewLogo = (ImageView) findViewById(im.micro.dimm.R.id.imageViewLogo);
        Button registerButton = (Button) findViewById(R.id.buttonRegister);
        Button loginButton = (Button) findViewById(R.id.button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginButtonClicked();
            }
        });

        // The register button gets a listener and is made visible only when this resource flag is
        // true; otherwise it keeps whatever visibility the layout gives it.
        boolean isRegistrationAvailable = getResources().getBoolean(R.bool.isRegistrationAvailable);

        if (isRegistrationAvailable) {
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRegisterButtonPress();
                }
            });
            registerButton.setVisibility(View.VISIBLE);

        }

        // Makes links inside the HTML login text set by setLoginInfo clickable and focusable.
        companyLink.setMovementMethod(LinkMovementMethod.getInstance());

        loginField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled; returning true consumes Enter or D-pad center so the
                // field's default action does not also run, and moves focus on to the password
                // field.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            if (passwordField != null) {
                                passwordField.requestFocus();
                            }
                            return true;
                    }
                }
                return false;
            }
        });

        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // Enter or D-pad center in the password field submits exactly as the
                            // login button does.
                            onLoginButtonClicked();
                            return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onViewBounded(BasePresenter connectedPresenter)
    {
        // The cast assumes the helper always binds a LoginViewPresenter to this view.
        this.presenter = (LoginViewPresenter) connectedPresenter;
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityTvHelper.onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityTvHelper.onActivityResume();

        // When the stored password comes back empty, the password field is cleared before the
        // presenter helper resumes.
        if ("".equals(AppUtils.restorePassword(this, sharedPrefs))) {
            passwordField.setText("");
        }
        // On the first resume the presenter may still be null, since binding happens through the
        // onViewBounded callback.
        presenterHelper.onResume(this, savedInstanceState, presenter);
    }

    @Override
    protected void onPause() {
        // Dialogs are dismissed before super.onPause so none stays attached to a paused window.
        presenterHelper.onPause();
        activityTvHelper.onActivityPause();

        closeDialogs();
        super.onPause();
    }

    @Override
    protected void onStop() {
        activityTvHelper.onActivityStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The helper saves its state first, then the whole AppVariables bundle goes under the same
        // key initClassGlobalVariables reads back.
        presenterHelper.onSaveInstanceState(outState);

        outState.putBundle(
            AppVariables.APP_VARIABLES_BUNDLE_KEY,
            AppVariables.getAppVariablesBundle()
        );

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // After this the view fields are null, so no ILoginView method that touches a field may be
        // called once the activity is destroyed.
        unbindViewElements();
        super.onDestroy();

        this.presenter = null;
        this.presenterHelper = null;
        this.dialogs = null;
        this.savedInstanceState = null;
    }

    @Override
    public String getLogin() {
        return this.loginField.getText().toString();
    }

    @Override
    public String getPassword() {
        return this.passwordField.getText().toString();
    }

    @Override
    public void setLoginInfo(String loginText, String loginLogoUrl) {
        // A null or empty text leaves the hello text visible and the link view unchanged.
        if (loginText != null && !TextUtils.isEmpty(loginText)) {
            this.helloText.setVisibility(View.GONE);
            // API 24 and up use the overload with FROM_HTML_MODE_LEGACY; older releases only have
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.companyLink.setText(Html.fromHtml(loginText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                this.companyLink.setText(Html.fromHtml(loginText));
            }
        }

        // The logo is only requested for a non-empty URL, and setLoginLogoImage still checks a
        // resource flag.
        if (loginLogoUrl != null && !TextUtils.isEmpty(loginLogoUrl)) {
            setLoginLogoImage(loginLogoUrl);
        }
    }

    @Override
    public void showWaitPortalSettingsDialog() {
        this.dialogs.showWaitDialog(im.micro.dimm.R.string.loadingPortalSettingsMessage);
    }

    @Override
    public void showWaitLoginDialog() {
        this.dialogs.showWaitDialog(R.string.loginInProgress);
    }

    public void onLoginButtonClicked() {
        // Clicks before the presenter is bound are silently ignored.
        if (this.presenter != null) {
            this.presenter.performLogin();
        }
    }

    @Override
    public void closeDialogs() {
        // dialogs is null after onDestroy, so this guard keeps late calls from failing.
        if (this.dialogs != null) {
            this.dialogs.dismissDialog();
        }
    }

    @Override
    public void showConnectionErrorDialog(String message, final DialogInterface.OnClickListener onClickListener)
    {
        // After the listener, the login is retried
        dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickListener.onClick(dialog, which);
                onLoginButtonClicked();
            }
        }, message);
    }

    @Override
    public void showDeviceNotSupportedDialog(DialogInterface.OnClickListener onClickListener) {
        this.dialogs.showMessageDialog(
            getString(im.micro.dimm.R.string.alert),
            getString(R.string.deviceNotSupportedByOperator),
            onClickListener
        );
    }

    @Override
    public void showShortToast(@StringRes int messageId) {
        // Resolves the string resource and delegates to the String overload.
        this.showShortToast(getString(messageId));
    }

    @Override
    public void showShortToast(String message) {
        AppUtils.showMainLoopToast(this, message, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
    }

    @Override
    public void showLongToast(String message) {
        AppUtils.showImpulseToastLong(this, message);
    }

    @Override
    public void setLogin(String loginString) {
        // Setting the login also forces the field visible.
        this.loginField.setVisibility(View.VISIBLE);
        this.loginField.setText(loginString);
    }

    @Override
    public void setPassword(String passwordString) {
        this.passwordField.setText(passwordString);
    }

    private void initClassGlobalVariables() {
        if (presenterHelper == null) {
            presenterHelper = new LoginViewPresenterHelper(this, MainActivity.class);
        }

        if (savedInstanceState != null) {
            Bundle appVariablesBundle = savedInstanceState.getBundle(
                AppVariables.APP_VARIABLES_BUNDLE_KEY
            );
            // The global bundle is replaced only when the saved state really carries one; on a
            // fresh start the current static bundle is kept.
            if (appVariablesBundle != null) {
                AppVariables.setAppVariablesBundle(appVariablesBundle);
            }
        }

        // A new Dialogs object is made on each onCreate, bound to this activity instance.
        dialogs = new Dialogs(this);
    }

    private void unbindViewElements() {
        this.loginField = null;
        this.passwordField = null;
        this.companyLink = null;
        this.helloText = null;

        this.imageViewLogo = null;
    }

    protected void setLoginLogoImage(String loginLogoUrl) {
        // Portal logos are loaded only when this resource flag is true; otherwise the layout's own
        // image stays.
        boolean updateLogoFromPortal = getResources().getBoolean(im.micro.dimm.R.bool.useLogoFromPortal);
        if (updateLogoFromPortal) {
            new IconViewWorker(this, true)
                .setDefaultImage(im.micro.dimm.R.drawable.logo)
                .setIconFromCacheOrReload(this.imageViewLogo, loginLogoUrl);
        }
    }

    @Override
    public void showChildClientsGettingErrorMessage(DialogInterface.OnClickListener onClickListener) {
    // Unlike showConnectionErrorDialog, this passes the caller's listener straight through, with
    // no automatic login retry.
    dialogs.showConnectionErrorDialog(
        onClickListener,
        getString(im.micro.dimm.R.string.dialogMessageChildClientsGettingError)
    );
}

    @Override
    public void displayImpulsTvFirstRunAlert() {
        dialogs.displayImpulsTvFirstRunAlert();
    }

    public void onRegisterButtonPress() {
        // The login screen is not finished, so it remains below RegisterActivity in the back
        // stack.
        Intent registerActivityIntent = new Intent(this, RegisterActivity.class);
        startActivity(registerActivityIntent);
    }
}
