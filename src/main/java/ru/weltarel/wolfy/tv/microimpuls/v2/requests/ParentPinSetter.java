package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.content.Context;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

/**
 * Sends a new parent code, passed as the second execute argument. When the middleware has
 * answered, it stores the code locally and shows a confirmation toast.
 */
public class ParentPinSetter extends ApiRequestTask {

    private String parentCode;
    private boolean accepted;

    public ParentPinSetter(Context context) {
        super(context);
    }

    @Override
    protected Map<String, String> getRequestParams() {
        return buildParentCodeParams();
    }

    @Override
    protected Object parseResponse(Context context, InputStream inputStream) {
        return parseEmptyResponse(context, inputStream);
    }

    protected Void parseEmptyResponse(Context context, InputStream inputStream) {
        // Reached only with the body of an HTTP 200 answer.
        accepted = true;
        return null;
    }

    @Override
    protected Object runRequest(String... params) {
        return submitParentCode(params);
    }

    protected void applyResult(Void result) {
        super.onPostExecute(result);

        if (accepted) {
            AppVariables.setParentCode(parentCode);
            Toast.makeText(context, context.getString(R.string.parentCodeWasChange), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return submitParentCode(asStrings(objects));
    }

    @Override
    protected void onPostExecute(Object result) {
        // The parsed result is always null, so applyResult runs whatever the request's outcome
        // was; it stores the code only when the middleware answered.
        applyResult((Void) result);
    }

    protected Void submitParentCode(String... params) {
        Void result = null;

        // parentCode must be set before super.runRequest, because that call invokes
        // getRequestParams, which reads it. With fewer than two arguments, or a null second one,
        // no request is sent.
        if (params.length >= 2 && null != params[1]) {
            parentCode = params[1];
            result = (Void) super.runRequest(params);
        } else {
            SentryLogger.debugCapture("ParentPinSetter: parameter is not specified", SentryLogger.ErrorLevel.WARNING);
        }

        return result;
    }

    private Map<String, String> buildParentCodeParams() {

        final Map<String, String> requestParams = AppUtils.getBasicApiGetRequestParams(context);

        requestParams.put(context.getString(R.string.parentCodeParamName), parentCode);

        return requestParams;
    }
}
