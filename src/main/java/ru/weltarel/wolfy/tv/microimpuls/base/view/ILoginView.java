/*
 * The presenter reads and fills the login and password fields and sets the login text and logo
 * URL. It also opens and closes the wait and error dialogs and raises a first-run alert and
 * toasts. Each dialog method that takes an OnClickListener hands the button press back to the
 * caller.
 */
package ru.weltarel.wolfy.tv.microimpuls.base.view;

import android.content.DialogInterface;
import android.support.annotation.StringRes;

/**
 * The login screen as LoginViewPresenter sees it.
 */
public interface ILoginView {
    String getLogin();

    String getPassword();

    void setLogin(String login);

    void setPassword(String password);

    void setLoginInfo(String loginText, String loginLogoUrl);

    void showWaitPortalSettingsDialog();

    void showWaitLoginDialog();

    void closeDialogs();

    void showConnectionErrorDialog(String message, DialogInterface.OnClickListener onClickListener);

    void showDeviceNotSupportedDialog(DialogInterface.OnClickListener onClickListener);

    void showChildClientsGettingErrorMessage(DialogInterface.OnClickListener onClickListener);

    void displayImpulsTvFirstRunAlert();

    void showShortToast(@StringRes int messageId);

    void showShortToast(String message);

    void showLongToast(String message);
}
