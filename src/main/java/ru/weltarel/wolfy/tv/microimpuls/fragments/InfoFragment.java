/*
 * Builds the account info screen: it fills the login, full name, account number and remaining paid
 * days from saved preferences and app-wide variables. It can also replace the logo with one from
 * the portal settings. Quick repeated taps on the logo reveal a hidden developer name. The tap
 * counter lives inside the click listener, so it starts over whenever the view is recreated.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.appcore.model.Variables;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;

public class InfoFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Собираем нужные ресурсы и шареды
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		View viewRoot = inflater.inflate(R.layout.layout_info, container, false);


		ImageView logoView                  = (ImageView) viewRoot.findViewById(R.id.imageViewLogo);
		TextView  loginView                 = (TextView) viewRoot.findViewById(R.id.textViewLogin);
		TextView firstNameView              = (TextView) viewRoot.findViewById(R.id.textViewFirstName);
		TextView  nameLabelView             = (TextView) viewRoot.findViewById(R.id.textViewNameLabel);
		TextView accountIdView              = (TextView) viewRoot.findViewById(R.id.textViewAccountId);
		TextView payForView                 = (TextView) viewRoot.findViewById(R.id.textViewPayFor);


		final TextView developerName = (TextView) viewRoot.findViewById(R.id.developerName);
		final Bundle portalSettings = AppVariables.getPortalSettings();

		// The portal logo is used only when the boolean resource allows it and portal settings
		// exist; otherwise the layout's own logo stays.
		if (getResources().getBoolean(R.bool.useLogoFromPortal) && portalSettings != null) {
			String clientLogoUrl = portalSettings.getString("client_logo_url");

			new IconViewWorker(getActivity(), true).setDefaultImage(R.drawable.logo).setIconFromCacheOrReload(logoView, clientLogoUrl);
		}

		logoView.setSoundEffectsEnabled(false);
		logoView.setOnClickListener(new View.OnClickListener() {
			// Counts consecutive quick taps; any tap more than 500 ms after the previous one
			// resets it to zero.
			private short clickCount = 0;
			private long lastClickTime = 0;

			@Override
			public void onClick(View v) {
				long now = System.currentTimeMillis();

				// Worked example: the first tap of a burst resets the count and each later tap
				// within 500 ms adds one. Taps two to seven raise it to 6, so the eighth quick tap
				// is the first to see it above 5 and show the name. Nothing here hides it again.
				if (now > lastClickTime + 500) {
					clickCount = 0;
				} else {
					if (clickCount > 5) {
						developerName.setVisibility(View.VISIBLE);
					}

					clickCount++;
				}

				lastClickTime = System.currentTimeMillis();
			}
		});


		String viewLoginValue = appPrefs.getString("userLastLogin", getResources().getString(R.string.notSpecified));
		// Last name, a space, then first name; when both parts are empty the result is a single
		// space, which the check below treats as no name and hides both label and value.
		String viewFirstNameValue = AppVariables.getLastName() + ' ' + AppVariables.getFirstName();
		int viewAccountIdValue = Variables.getAccountIdVariable();
		int viewPayForDays = AppVariables.getActivationDayLeft();

		loginView.setText(viewLoginValue);

		if (TextUtils.isEmpty(viewFirstNameValue) || " ".equals(viewFirstNameValue)) {
			nameLabelView.setVisibility(View.GONE);
			firstNameView.setVisibility(View.GONE);
		} else {
			nameLabelView.setVisibility(View.VISIBLE);
			firstNameView.setVisibility(View.VISIBLE);
			firstNameView.setText(viewFirstNameValue);
		}
		accountIdView.setText(String.valueOf(viewAccountIdValue));
		// A negative count means payment is not required; otherwise, for example, 12 becomes "12",
		// a space and the short days word.
		payForView.setText(
				viewPayForDays < 0 ?
						getString(R.string.accountPaymentNotRequired) :
						(String.valueOf(viewPayForDays) + ' ' + getString(R.string.daysShort))
		);

		return viewRoot;
	}
}
