/*
 * Shows a horizontally scrolling row of toggle buttons with an optional logo and marks one button
 * as selected by checking and disabling it. Callers add buttons with addButton once the view
 * exists, then select one either in code through selectButton, which fires no callback, or by a
 * user tap through onCheckedChanged, which resets all buttons, highlights the tapped one and
 * notifies the listener. Each highlight saves the button id to default SharedPreferences under
 * navButtonsSelectedButtonId. Tapping the logo opens the first URL found in the companyLink
 * string, and setLogo replaces the logo image only when two bool resources allow it.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.fragments;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.NavButtons;

/**
 * Generic Navigation buttons fragment
 * с возможностью подключения логотипа
 */
public class NavButtonsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, NavButtons
{
    /**
     * Parent that addButton adds buttons to; it is null until onCreateView runs, so addButton
     * needs the view to exist first.
     */
    private LinearLayout buttonsContainer;
    private ImageView logoView;
    private HorizontalScrollView buttonScroll;

    /**
     * Tracks every button added by addButton, with key and value both equal to the button's view
     * id; resetButtons iterates it to find the buttons.
     */
    SparseIntArray buttonIds;
    /**
     * Right margin in pixels between buttons, derived from 5dp in onCreateView.
     */
    private int buttonSpacing;
    /**
     * Cleared for the duration of selectButton so that programmatic selection does not trigger
     * onButtonSelected.
     */
    private OnButtonSelectedListener selectionListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.v2_nav_buttons_fragment, container, false);

        buttonScroll = (HorizontalScrollView) view.findViewById(R.id.buttonScroll);
        logoView = (ImageView) view.findViewById(R.id.imageView);
        buttonsContainer = (LinearLayout) view.findViewById(R.id.tabButtonsContainer);
        // A new map is made with each view, so only buttons added after this view was created are
        // tracked.
        buttonIds = new SparseIntArray();
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        shPref.getInt("navButtonsSelectedButtonId", 0);

        Resources appResources = getResources();
        boolean isLogoVisible = appResources.getBoolean(R.bool.isNavButtonsLogoVisibility);
        // GONE removes the logo from layout so it takes no space; setLogo checks the same resource
        // before loading an image.
        if (!isLogoVisible)
            logoView.setVisibility(View.GONE);

        float dipSpacing = 5;
        float scale = appResources.getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest before the int cast truncates: density 2.0 gives 10.5, so
        // 10 px; density 1.5 gives 8.0, so 8 px.
        buttonSpacing = (int) (dipSpacing * scale + 0.5f);

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a URL embedded in the string resource is used; if extractUrl finds none it
                // returns null and the tap does nothing.
                String logoLinkUrl = extractUrl(getString(R.string.companyLink));
                if (logoLinkUrl != null && logoLinkUrl.length() > 0)
                {
                    try {
                        // Make sure web link starts with proper scheme
                        if (!logoLinkUrl.startsWith("http://") && !logoLinkUrl.startsWith("https://"))
                            logoLinkUrl = "http://" + logoLinkUrl;

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        browserIntent.setData(Uri.parse(logoLinkUrl));
                        // NEW_TASK is required because the activity is started from the
                        // application context rather than from an Activity.
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            view.getContext().getApplicationContext().startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(view.getContext(), "Unable to open web browser", Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception ex) {
                        SentryLogger.captureException(ex);
                    }
                }
            }
        });

        return view;
    }

    private String extractUrl(String input)
    {
        if (input == null)
            return null;

        String result = null;

        Pattern p = Pattern.compile("\\(?\\b(http://|https://|www[.])[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]");
        Matcher m = p.matcher(input);
        if (m.find())
        {
            result = m.group();
            if (result.startsWith("(") && result.endsWith(")"))
                result = result.substring(1, result.length() - 1);
        }
        return result;
    }

    /**
     * Disabling the checked button means a second tap on the current selection cannot uncheck it;
     * only resetButtons enables it again.
     */
    private void highlightButton(CompoundButton button)
    {
        button.setEnabled(false);
        button.setChecked(true);

        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // apply() writes the preference asynchronously, so the call does not block the UI thread.
        shPref.edit().putInt("navButtonsSelectedButtonId", button.getId()).apply();
    }

    /**
     * Does nothing before the view exists or after it is destroyed; only ids recorded by addButton
     * are reset.
     */
    private void resetButtons()
    {
        View v = getView();
        if (v != null)
        {
            int count = buttonIds.size();

            // Reset/unselect buttons
            for (int i = 0; i < count; i++)
            {
                // The cast relies on every tracked id resolving to a ToggleButton inside this
                // view.
                ToggleButton navButton = (ToggleButton) v.findViewById(buttonIds.keyAt(i));
                navButton.setEnabled(true);
                navButton.setChecked(false);
            }
        }
    }

    @Override
    public int getButtonCount()
    {
        return buttonIds.size();
    }

    /**
     * The same text for the on and off states keeps the label unchanged when a button is selected.
     * The fragment becomes each button's check listener, and the returned id equals buttonId
     * because setId stored it.
     */
    @Override
    public int addButton(String buttonText, int buttonId)
    {
        ToggleButton button = new ToggleButton(getActivity());
        button.setTextOn(buttonText);
        button.setTextOff(buttonText);
        button.setOnCheckedChangeListener(this);
        button.setId(buttonId);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(lp);
        // Only a right margin is set, so the last button also carries trailing space.
        llp.setMargins(0, 0, buttonSpacing, 0);
        buttonsContainer.addView(button, llp);

        buttonIds.append(buttonId, button.getId());

        return button.getId();
    }

    /**
     * The listener is saved and restored around the check changes, so selecting here never calls
     * onButtonSelected, and the original listener is back in place whether or not a button was
     * found.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void selectButton(int buttonId, boolean scrollToButton)
    {
        OnButtonSelectedListener oldListener = selectionListener;

        selectionListener = null;
        resetButtons();

        ToggleButton activeButton = null;
        View v = getView();

        if (v != null)
        {
            try
            {
                // An id with no matching view gives null and nothing is highlighted; a view of
                // another type makes the cast throw, which is logged at ERROR.
                activeButton = (ToggleButton) v.findViewById(buttonId);
            }
            catch (Exception ex)
            {
                SentryLogger.debugCapture("incorrect button Id", SentryLogger.ErrorLevel.ERROR);
            }
        }

        if (activeButton != null)
        {
            highlightButton(activeButton);

            // Scroll to newly-selected button
            if (scrollToButton)
                buttonScroll.smoothScrollTo(activeButton.getLeft(), activeButton.getScrollY());
        }

        selectionListener = oldListener;
    }

    /**
     * Both bool resources must be true; otherwise the logo keeps its layout image. IconViewWorker
     * receives the application context, the logo view and iconUrl.
     */
    @Override
    public void setLogo(String iconUrl)
    {
        Resources appResources = getResources();
        boolean isLogoVisible = appResources.getBoolean(R.bool.isNavButtonsLogoVisibility);
        boolean useLogoFromPortal = appResources.getBoolean(R.bool.useLogoFromPortal);

        if (isLogoVisible && useLogoFromPortal) {
            IconViewWorker iconViewWorker = new IconViewWorker(getActivity().getApplicationContext(), true);
            iconViewWorker.setIconFromCacheOrReload(logoView, iconUrl);
        }
    }

    @Override
    public void setSelectionListener(OnButtonSelectedListener listener)
    {
        selectionListener = listener;
    }

    /**
     * Acts only on checked=true. The unchecks made by resetButtons come back here with false and
     * are ignored. The listener receives the button's view id, which is the id passed to
     * addButton.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked)
    {
        if (checked)
        {
            resetButtons();
            highlightButton(buttonView);

            if (selectionListener != null)
                selectionListener.onButtonSelected(buttonView.getId());
        }
    }
}
