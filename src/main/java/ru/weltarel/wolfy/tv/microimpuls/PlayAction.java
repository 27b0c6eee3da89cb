/*
 * Play requests pass through three steps in order. checkParentControlAndPlay optionally gates on
 * the parent code. play picks the stream URL, either the given live URL or one fetched for a
 * recorded telecast. startPlayer hands the URL to an external player. Only after the player has
 * started does startPlayer record the last viewed channel, post OnPlayActionStartEvent and start
 * AccountingService.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.AccountingService;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.IOnProgramUrlRequestDoneListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramUrlLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnPlayActionStartEvent;

/**
 * Starts playback of a channel or of a recorded program. A channel under parent control asks for
 * the parent code first; the stream itself is handed to the platform's video player.
 */
public class PlayAction {
    private final Activity activity;

    public PlayAction(Activity activity) {
        this.activity = activity;
    }

    /**
     * A parentControl of 0 or less plays at once; any positive value asks for the code first.
     */
    public void checkParentControlAndPlay(int parentControl, final int channelId, final String url,
                                          final String programName, final long telecastId,
                                          final long begin, final long end) {
        if (parentControl <= 0) {
            play(channelId, url, programName, telecastId, begin);
            return;
        }
        // A numeric password field, so the code is entered as masked digits.
        final EditText codeField = new EditText(activity);
        codeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.parentCodeTitle)
                .setView(codeField)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entered text must equal the stored code exactly. If no code is
                        // stored, every entry is rejected with the wrong-code toast.
                        String parentCode = AppVariables.getParentCode();
                        if (parentCode != null && parentCode.equals(codeField.getText().toString())) {
                            play(channelId, url, programName, telecastId, begin);
                        } else {
                            AppUtils.showImpulseToastLong(activity, activity.getString(R.string.wrongParentCode));
                        }
                    }
                })
                .show();
    }

    private void play(final int channelId, String url, final String programName, long telecastId, long begin) {
        // A positive telecastId selects the recorded-program path, and the url argument is then
        // not used. MainActivity passes -1, so its requests take the live path.
        if (telecastId > 0) {
            // The loader runs on the shared app executor against the program URL endpoint, and its
            // listener continues into startPlayer with the URL it got.
            new ProgramUrlLoader(activity, channelId, AppVariables.getAuthKey(), telecastId, begin,
                    new IOnProgramUrlRequestDoneListener() {
                        @Override
                        public void onProgramRequestDone(String programUrl) {
                            startPlayer(channelId, programUrl, programName);
                        }
                    }).executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getProgramUrl());
        } else {
            startPlayer(channelId, url, programName);
        }
    }

    private void startPlayer(int channelId, String url, String programName) {
        // A null or empty URL, including one the loader failed to get, shows a toast and starts
        // nothing.
        if (TextUtils.isEmpty(url)) {
            AppUtils.showImpulseToastLong(activity, activity.getString(R.string.unableToLoadChannelProgram));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        intent.putExtra(Intent.EXTRA_TITLE, programName);
        try {
            activity.startActivityForResult(intent, AppVariables.ACTIVITY_REQUEST_CODE_PLAYER);
        } catch (ActivityNotFoundException e) {
            // With no player installed, the failure is logged and the bookkeeping below is
            // skipped.
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.WARNING);
            return;
        }
        AppVariables.setLastViewChannelId(channelId);
        BusProvider.postDefault(new OnPlayActionStartEvent(channelId));
        Intent accounting = new Intent(activity, AccountingService.class);
        accounting.putExtra("channelId", channelId);
        // The session id is the current time in whole seconds since the epoch, truncated to int.
        accounting.putExtra("channelSession", (int) (System.currentTimeMillis() / 1000));
        activity.startService(accounting);
    }
}
