/*
 * Sends a registration request, with a phone number or as autoregistration when the number is
 * null. The reply is parsed into an OnRegisterResponseEvent and posted on the default bus.
 * getRequestParams has to run before parseRegisterResponse, because it can zero sendSms, and the
 * parser passes sendSms into the event whose text depends on it.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.Phone;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.MiddlewareResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnRegisterResponseEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.ApiRequestTask;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class RegisterLoader extends ApiRequestTask
{
    /**
     * A null number selects autoregistration and leaves the phone parameter out of the request.
     */
    @Nullable private final Long phoneNumber;
    /**
     * Not final, because getRequestParams sets it to 0 for autoregistration.
     */
    private byte sendSms;

    public RegisterLoader(Context context,
                          byte sendSMS, @Nullable Long phoneNumber)
    {
        super(context);
        this.phoneNumber = phoneNumber;
        sendSms = sendSMS;
    }

    @Override
    protected Map<String,String> getRequestParams()
    {
        String comment;
        Map<String,String> params = new HashMap<>(6);

        // Resetting sendSms here also changes the value parseRegisterResponse passes to the event
        // once the params are built. Autoregistration therefore shows the autoregistration text.
        if (phoneNumber == null)
        {
            sendSms = 0;
            comment = "Autoregistration from android_mobile";
        }
        else
        {
            comment = "Registration from android_mobile";
            // The number is sent in decimal, e.g. 12345L becomes "12345".
            params.put(context.getString(R.string.phoneNumber), phoneNumber.toString());
        }

        params.put(context.getString(R.string.deviceUidParam), Phone.getDeviceId(context));
        params.put(context.getString(R.string.comment), comment);
        // The activation period is the value of AppVariables.getDaysInWeek, converted to a string.
        params.put(context.getString(R.string.signupAutoActivationPeriod),
                String.valueOf(AppVariables.getDaysInWeek()));
        // Byte.toString gives the signed decimal form, so 1 is sent as "1" and 0 as "0".
        params.put(context.getString(R.string.sendSms), Byte.toString(sendSms));
        params.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        params.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());

        return  params;
    }

    protected OnRegisterResponseEvent parseRegisterResponse(Context context, InputStream responseBody)
            throws IOException
    {
        return MiddlewareResponseParser.parseRegisterResponse(responseBody, sendSms);
    }

    /**
     * Posts the event after base handling; subscribers read its status and can call getStatusText
     * for the message.
     */
    protected void deliverResult(OnRegisterResponseEvent registerResponse) {
        super.onPostExecute(registerResponse);
        BusProvider.postDefault(registerResponse);
    }

    @Override
    protected Object parseResponse(Context context, InputStream responseBody)
            throws IOException
    {
        return parseRegisterResponse(context, responseBody);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast relies on parseRegisterResponse having produced an OnRegisterResponseEvent or
        // null.
        deliverResult((OnRegisterResponseEvent) result);
    }
}
