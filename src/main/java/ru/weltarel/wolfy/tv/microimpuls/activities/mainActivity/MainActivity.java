/*
 * One activity holds the nav bar fragment and a single content area, R.id.contentFrame. That area
 * is filled either by a support fragment for the selected button or by a platform
 * ProgramInfoViewFragment for channel info. onResume registers on the event bus and resumes the
 * presenter helper, and onPause undoes both in reverse. The presenter arrives through
 * onViewBounded and drives dialogs, the logo and logout through the public methods. Play requests
 * arrive as bus events and are passed to PlayAction.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.weltarel.wolfy.tv.microimpuls.PlayAction;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.CategorizedFragment;
import ru.weltarel.wolfy.tv.microimpuls.fragments.FavoritesFragment;
import ru.weltarel.wolfy.tv.microimpuls.fragments.InfoFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramCategoriesViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramInfoViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.SearchViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.impuls.LoginActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.ChannelsViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnFavoritesListModifyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestProgramShowStickyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestStartPlayerEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.fragments.NavButtonsFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2.fragments.ProgramsFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.NavButtons;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.ActivityTvHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.MainActivityPresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.MainActivityPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

/**
 * The main screen: the navigation buttons on top and the content of the chosen one below. It is
 * the view of MainActivityPresenter and plays what the screens ask to play.
 */
public class MainActivity extends FragmentActivity
        implements NavButtons.OnButtonSelectedListener, PresenterHelper.PresenterConnectedCallback {
    /**
     * These ids serve three purposes: each is the switch key in onButtonSelected, each is the view
     * id by which addNavButton detects a button that already exists, and each is the value passed
     * to selectButton.
     */
    public static final int BUTTON_TV = 1;
    public static final int BUTTON_CATEGORIZED = 2;
    public static final int BUTTON_PROGRAMS = 3;
    public static final int BUTTON_FAVORITES = 4;
    public static final int BUTTON_SEARCH = 5;
    public static final int BUTTON_INFO = 6;
    public static final int BUTTON_EXIT = 7;

    /**
     * Given every start, resume, pause and stop step of this activity.
     */
    private final ActivityTvHelper activityTvHelper = new ActivityTvHelper();
    private MainActivityPresenterHelper presenterHelper;
    private MainActivityPresenter presenter;
    private NavButtonsFragment navButtons;
    private Dialogs dialogs;
    private boolean loggedIn = true;
    /**
     * Kept so that each onResume passes the original creation bundle to the presenter helper.
     */
    private Bundle savedInstanceState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        setContentView(R.layout.layout_main);
        dialogs = new Dialogs(this);
        presenterHelper = new MainActivityPresenterHelper(this);
        // The nav fragment comes from the layout and is used right away, so the layout must
        // contain it.
        navButtons = (NavButtonsFragment) getSupportFragmentManager().findFragmentById(R.id.navButtons);
        navButtons.setSelectionListener(this);
        // This may return early if settings or the nav view are not ready. It is public and skips
        // existing buttons, so it can run again later without duplicates.
        applyPortalSettings();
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
        // registerIfNotExists keeps repeated resumes from registering twice.
        BusProvider.registerIfNotExists(this);
        presenterHelper.onResume(this, savedInstanceState, presenter);
    }

    @Override
    protected void onPause() {
        // Teardown runs in the reverse order of onResume, and any open dialog is dismissed before
        // the activity pauses.
        presenterHelper.onPause();
        BusProvider.unregister(this);
        activityTvHelper.onActivityPause();
        dialogs.dismissDialog();
        super.onPause();
    }

    @Override
    protected void onStop() {
        activityTvHelper.onActivityStop();
        super.onStop();
    }

    @Override
    public void onViewBounded(BasePresenter connectedPresenter) {
        // The cast requires a MainActivityPresenter. Until this call presenter is null, which
        // showNoConnectionDialog checks for.
        this.presenter = (MainActivityPresenter) connectedPresenter;
    }

    private boolean isLargeScreen() {
        // Large or bigger screens get ProgramCategoriesViewFragment for the categorized button;
        // smaller ones get CategorizedFragment.
        return getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    private void addNavButton(int labelId, int buttonId) {
        // Nothing is added before the nav view exists, or when a view with this id already exists.
        if (navButtons.getView() != null && navButtons.getView().findViewById(buttonId) == null) {
            navButtons.addButton(getString(labelId), buttonId);
        }
    }

    /**
     * Adds the buttons that the portal settings allow; the first shown is selected.
     */
    public void applyPortalSettings() {
        Bundle settings = AppVariables.getPortalSettings();
        if (settings == null || navButtons.getView() == null) {
            return;
        }
        // Remembered so that the first button is selected automatically only on the first fill.
        boolean hadButtons = navButtons.getButtonCount() > 0;
        // TV defaults to shown when the key is missing. The other keys use Bundle's default of 0
        // and stay hidden.
        if (settings.getInt(AppVariables.PORTAL_SETTINGS_SHOW_TVCHANNEL, 1) > 0) {
            addNavButton(R.string.navButtonTv, BUTTON_TV);
        }
        if (settings.getInt(AppVariables.PORTAL_SETTINGS_SHOW_CATEGORIZED_TV) > 0) {
            addNavButton(R.string.navButtonCategorized, BUTTON_CATEGORIZED);
        }
        // Programs, favourites and search are added whatever the settings say.
        addNavButton(R.string.navButtonPrograms, BUTTON_PROGRAMS);
        addNavButton(R.string.navButtonFavorites, BUTTON_FAVORITES);
        addNavButton(R.string.navButtonSearch, BUTTON_SEARCH);
        if (settings.getInt(AppVariables.PORTAL_SETTINGS_SHOW_INFO) > 0) {
            addNavButton(R.string.navButtonInfo, BUTTON_INFO);
        }
        // Exit needs both the portal setting and the isLogoutEnabled resource.
        if (settings.getInt(AppVariables.PORTAL_SETTINGS_SHOW_EXIT) > 0
                && getResources().getBoolean(R.bool.isLogoutEnabled)) {
            addNavButton(R.string.navButtonExit, BUTTON_EXIT);
        }
        // A first button is selected only on the first fill, and only when no support fragment
        // fills the content. For example, a SHOW_TVCHANNEL of 0 selects programs; a missing or
        // positive value selects TV.
        if (!hadButtons && getSupportFragmentManager().findFragmentById(R.id.contentFrame) == null) {
            int first = settings.getInt(AppVariables.PORTAL_SETTINGS_SHOW_TVCHANNEL, 1) > 0 ? BUTTON_TV : BUTTON_PROGRAMS;
            navButtons.selectButton(first, false);
            // The content is shown by calling onButtonSelected directly.
            onButtonSelected(first);
        }
    }

    @Override
    public void onButtonSelected(int buttonId) {
        // Each selection builds a new fragment, so a screen's state is not kept between
        // selections.
        Fragment content;
        switch (buttonId) {
            case BUTTON_TV:
                content = new ChannelsViewFragment();
                break;
            case BUTTON_CATEGORIZED:
                content = isLargeScreen() ? new ProgramCategoriesViewFragment() : new CategorizedFragment();
                break;
            case BUTTON_PROGRAMS:
                content = new ProgramsFragment();
                break;
            case BUTTON_FAVORITES:
                content = new FavoritesFragment();
                break;
            case BUTTON_SEARCH:
                content = new SearchViewFragment();
                break;
            case BUTTON_INFO:
                content = new InfoFragment();
                break;
            case BUTTON_EXIT:
                // Exit shows no content and only posts a logout request on the bus.
                BusProvider.postDefault(new RequestLogoutEvent());
                return;
            default:
                // Unknown ids, including View.NO_ID, leave the content as it is.
                return;
        }
        showContent(content);
    }

    private void showContent(Fragment content) {
        // Channel info lives in the same frame under the platform fragment manager, so it must be
        // removed separately, or it would stay over the new content.
        hideChannelInfo();
        // A commit that allows state loss does not throw after onSaveInstanceState, and committing
        // now makes the new fragment visible to findFragmentById at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentFrame, content).commitNowAllowingStateLoss();
    }

    private void hideChannelInfo() {
        android.app.Fragment info = getFragmentManager().findFragmentById(R.id.contentFrame);
        if (info != null) {
            getFragmentManager().beginTransaction().remove(info).commitNowAllowingStateLoss();
        }
    }

    private void selectButton(int buttonId) {
        navButtons.selectButton(buttonId, true);
        // The content is shown by calling onButtonSelected directly.
        onButtonSelected(buttonId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestStartPlayerEvent event) {
        // Only the navigation-updating subtype also switches the screen to the TV list.
        if (event instanceof RequestStartPlayerAndUpdateNavigation) {
            selectButton(BUTTON_TV);
        }
        // A telecastId of -1 makes PlayAction play the event's URL as a live stream.
        new PlayAction(this).checkParentControlAndPlay(event.getParentControl(), event.getChannelId(),
                event.getUrl(), event.getProgramName(), -1, -1, -1);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(RequestProgramShowStickyEvent event) {
        // The event is sticky and not removed here, so each registration in onResume delivers it
        // again. This check stops a repeat delivery from recreating ProgramsFragment when it is
        // already shown.
        if (!(getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof ProgramsFragment)) {
            selectButton(BUTTON_PROGRAMS);
        }
    }

    public void loadClientLogo(String logoUrl) {
        navButtons.setLogo(logoUrl);
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void performLogout() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP makes an existing LoginActivity in the task return with the activities above
        // it finished, and finish() closes this one too.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void hideDialogs() {
        dialogs.dismissDialog();
    }

    public void showNoConnectionDialog() {
        dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK retries loading the portal settings once a presenter is connected; otherwise
                // it only closes the dialog.
                if (presenter != null) {
                    presenter.loadPortalSettings();
                }
            }
        }, getString(R.string.noConnection));
    }

    public void showPortalSettingsLoadingDialog() {
        dialogs.showWaitDialog(R.string.loadingPortalSettingsMessage);
    }

    public void showAccountOutdatedDialog() {
        dialogs.showMessageDialog(getString(R.string.alert), getString(R.string.accountOutdated), null);
    }

    public void showAccountInactiveDialog() {
        dialogs.showMessageDialog(getString(R.string.alert), getString(R.string.accountInactive), null);
    }

    public void showCategoriesLoadErrorDialog() {
        // A null listener means OK only closes the dialog.
        dialogs.showConnectionErrorDialog(null);
    }

    public void showPopUpMessageDialog(String message, String subject, DialogInterface.OnClickListener onClickListener) {
        dialogs.showMessageDialog(subject, message, onClickListener);
    }

    /**
     * The channel's menu: add it to or remove it from the favourites, or show its info.
     */
    public void showChannelContextMenu(final int channelId) {
        DBHelper dbHelper = DBHelper.getInstance(this);
        // The first entry's label reflects whether the channel is a favourite when the menu opens.
        String favoriteAction = getString(dbHelper.isChannelInFavorites(channelId)
                ? R.string.removeFromFavorites : R.string.addToFavorites);
        new AlertDialog.Builder(this)
                .setItems(new String[]{favoriteAction, getString(R.string.channelInfo)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 toggles the favourite, and index 1 opens the channel info.
                        if (which == 0) {
                            DBHelper.getInstance(MainActivity.this).addOrRemoveChannelFromFavorites(channelId);
                            // Posted so that other screens can reload their favourites lists.
                            BusProvider.postDefault(new OnFavoritesListModifyEvent());
                        } else {
                            showChannelInfo(channelId);
                        }
                    }
                })
                .show();
    }

    private void showChannelInfo(int channelId) {
        Cursor channel = DBHelper.getInstance(this).getChannelRowCursorByChannelId(channelId);
        // A missing or empty row shows nothing.
        if (channel == null || !channel.moveToFirst()) {
            return;
        }
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        // Times are stored in seconds and multiplied by 1000 for Date. If either is 0 the time
        // text is "". begin 3600 and end 5400 give "01:00 - 01:30" when the default zone is UTC.
        long begin = channel.getLong(channel.getColumnIndex("programBeginTime"));
        long end = channel.getLong(channel.getColumnIndex("programEndTime"));
        String programTime = begin > 0 && end > 0
                ? timeFormat.format(new Date(begin * 1000)) + " - " + timeFormat.format(new Date(end * 1000)) : "";
        String preview = channel.getString(channel.getColumnIndex("program_preview_url"));
        ProgramInfoViewFragment info = new ProgramInfoViewFragment();
        // The support content and any earlier info are removed before the new info is added, so
        // the frame ends up holding only the new info.
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        if (content != null) {
            getSupportFragmentManager().beginTransaction().remove(content).commitNowAllowingStateLoss();
        }
        hideChannelInfo();
        getFragmentManager().beginTransaction().add(R.id.contentFrame, info).commitNowAllowingStateLoss();
        // No button stays selected, so any of them, TV too, leads back from the info.
        navButtons.selectButton(View.NO_ID, false);
        info.setChannelInfo(channel.getString(channel.getColumnIndex("icon")),
                channel.getString(channel.getColumnIndex("channelName")),
                channel.getString(channel.getColumnIndex("programDescription")),
                channel.getString(channel.getColumnIndex("programName")),
                TextUtils.isEmpty(preview) ? "" : preview, programTime);
        // Closed only after every column has been read into the fragment.
        channel.close();
    }
}
