/*
 * Carries the integer result code of a login attempt and turns it into localized error text only
 * when asked. The code is kept as given; the text is looked up from string resources against
 * whatever Context the caller passes. LoginRequest posts this event on the bus, using -1 when no
 * code was parsed.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.R;

public class OnLoadedLoginEvent
{
	private int errorCode;

	public OnLoadedLoginEvent(int errorCode)
	{
		this.errorCode = errorCode;
	}

	/**
	 * Each known code maps to its own string resource, so adding a code means adding both a case
	 * and a resource.
	 */
	private String buildErrorText(Context context, int errorCode)
	{
		String errText;

		switch (errorCode)
		{
			// Code 0 produces an empty string instead of a message.
			case 0:
				errText = "";
				break;
			case 1:
				errText = context.getString(R.string.LoginError1);
				break;
			case 2:
				errText = context.getString(R.string.LoginError2);
				break;
			case 3:
				errText = context.getString(R.string.LoginError3);
				break;
			case 4:
				errText = context.getString(R.string.LoginError4);
				break;
			case 5:
				errText = context.getString(R.string.LoginError5);
				break;
			case 6:
				errText = context.getString(R.string.LoginError6);
				break;
			case 7:
				errText = context.getString(R.string.LoginError7);
				break;
			case 8:
				errText = context.getString(R.string.LoginError8);
				break;
			case 9:
				errText = context.getString(R.string.LoginError9);
				break;
			case 10:
				errText = context.getString(R.string.LoginError10);
				break;
			case 11:
				errText = context.getString(R.string.LoginError11);
				break;
			case 12:
				errText = context.getString(R.string.LoginError12);
				break;
			case 13:
				errText = context.getString(R.string.LoginError13);
				break;
			// Any code outside 0..13, for example the -1 LoginRequest posts for a null result, is
			// formatted into the unknown-error string along with the code itself.
			default:
				errText = context.getString(R.string.LoginErrorUnknown, errorCode);
				break;
		}
		return errText;
	}

	public int getLoginErrorCode()
	{
		return errorCode;
	}

	/**
	 * Nothing is cached: the text is rebuilt on every call from the given context.
	 */
	public String getLoginErrorText(Context context)
	{
		return buildErrorText(context, errorCode);
	}

}
