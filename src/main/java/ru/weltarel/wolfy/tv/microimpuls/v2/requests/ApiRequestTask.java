/*
 * Runs one HTTP GET on AsyncTask's background thread and turns the response body into a Result
 * through the subclass's parser. doInBackground converts the arguments to strings and passes them
 * to runRequest. runRequest gets the body stream from openStream, which calls openConnectionStream
 * with the first URL and the parameters from getRequestParams. It then buffers the stream, hands
 * it to parseResponse, and finally closes it and disconnects. The connection field links the
 * opening and closing steps, so each instance serves a single request. Failures are logged to
 * SentryLogger, some also raise a toast, and in every failure case the result is null.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.AccountStatusLoader;

public abstract class ApiRequestTask<Params, Progress, Result>
        extends AsyncTask<Object, Progress, Result> {

    /**
     * Used as the connect timeout by default and always as the read timeout, whatever
     * setConnectTimeout sets.
     */
    public static final int CONNECT_TIMEOUT_MILLISECONDS_LONG = 12000;
    /**
     * A shorter connect timeout that subclasses can pick through setConnectTimeout.
     */
    public static final int CONNECT_TIMEOUT_MILLISECONDS_SHORT = 5000;

    /**
     * Read in openConnectionStream just before connecting, so a change only takes effect if made
     * before the task executes.
     */
    private int connectTimeoutMillis = CONNECT_TIMEOUT_MILLISECONDS_LONG;
    protected final Context context;
    /**
     * Assigned in openConnectionStream and disconnected in runRequest's finally block, once the
     * body stream has been closed.
     */
    private HttpURLConnection connection = null;

    /**
     * Receives the buffered, already decompressed body of an HTTP 200 answer on the background
     * thread; runRequest catches and reports the JSON, SQLite and IO exceptions it throws.
     */
    protected abstract Result parseResponse(Context context, InputStream inputStream) throws IOException;
    /**
     * Called once per request from openStream; each entry becomes a query parameter appended to
     * the URL.
     */
    protected abstract Map<String, String> getRequestParams();

    protected ApiRequestTask(Context context) {
        this.context = context;
    }

    private InputStream openConnectionStream(String url, Map<String, String> requestParams) throws IOException, URISyntaxException {
        InputStream inputStream = null;

        Uri requestUri = Uri.parse(url);
        Uri.Builder builder = requestUri.buildUpon();

        // Entries are appended in the map's iteration order, and Uri.Builder encodes each key and
        // value.
        Iterator it = requestParams.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = (Map.Entry)it.next();
            builder.appendQueryParameter(pair.getKey(), pair.getValue());
        }
        requestUri = builder.build();

        // Converting through java.net.URI checks the syntax; the URISyntaxException or
        // MalformedURLException it can throw is caught in openStream.
        final URI uri = new URI(requestUri.toString());
        URL tmpUrl = uri.toURL();
        String protocol = tmpUrl.getProtocol();

        SentryLogger.debugCapture(tmpUrl.toString());

        // Only http and https open a connection; any other scheme leaves it null, and the method
        // logs a fatal error and returns null.
        if ("https".equals(protocol)) {
            connection = (HttpsURLConnection) tmpUrl.openConnection();
        } else if ("http".equals(protocol)) {
            connection = (HttpURLConnection) tmpUrl.openConnection();
        }

        if (connection == null) {
            SentryLogger.captureException(new Exception("Http connection initialize failed"), SentryLogger.ErrorLevel.FATAL);

            return inputStream;
        }

        connection.setDoInput(true);
        // Asks for compressed bodies, which are decoded below according to the Content-Encoding
        // header.
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        connection.setRequestProperty("User-Agent", AppVariables.getUserAgent());
        connection.setReadTimeout(CONNECT_TIMEOUT_MILLISECONDS_LONG);
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setUseCaches(false);

        // A failed connect is not rethrown, only reported: over https it is logged as a
        // MalformedURLException wrapping the cause, and a toast is shown either way.
        try {
            connection.connect();
        } catch (Exception e) {
            if ("https".equals(protocol)) {
                MalformedURLException mue = new MalformedURLException("https protocol not supported by server");
                mue.initCause(e);
                SentryLogger.captureException(mue, SentryLogger.ErrorLevel.WARNING, url);
            }

            showErrorToast(R.string.connectionEstablishingError, Toast.LENGTH_SHORT);
        }

        // getResponseCode connects on its own if needed and waits for the headers, so it can still
        // throw an IOException that openStream catches.
        int responseCode = connection.getResponseCode();
        if (HttpURLConnection.HTTP_OK == responseCode) { // Дополнительно проверяем HTTP ответ
            inputStream = connection.getInputStream();
            // The encoding name is compared without regard to case; a missing or unknown encoding
            // leaves the stream raw.
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                inputStream = new GZIPInputStream(inputStream); // Если контент пришёл в виде gzip
            } else if ("deflate".equalsIgnoreCase(connection.getContentEncoding())) {
                inputStream = new InflaterInputStream(inputStream); // Если контент пришёл в виде deflate
            }
        } else if (403 == responseCode) {
            openAccountStatus();
        } else {
            SentryLogger.captureException(
                    new ConnectException("Server response code: " + responseCode),
                    SentryLogger.ErrorLevel.ERROR,
                    "On URL: " + tmpUrl.toString()
            );
        }

        return inputStream;
    }

    /**
     * Keeps every exception from opening inside this method, maps each one to a log level and
     * possibly a toast, and returns null on failure. An empty urls array fails at urls[0] and
     * lands in the generic Exception branch.
     */
    private InputStream openStream(String[] urls) {
        InputStream inputStream = null;

        final Map<String, String> requestParams = getRequestParams();

        try {
            // request server connection
            inputStream = openConnectionStream(urls[0], requestParams);

        } catch (SocketTimeoutException | UnknownHostException e) {
            // SocketTimeoutException is a subclass of InterruptedIOException, so it must be caught
            // before the InterruptedIOException branch.
            showErrorMessage(R.string.socketTimeoutExceptionWarning);
        } catch (MalformedURLException | URISyntaxException e) {
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.FATAL);
        } catch (InterruptedIOException e) {
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.WARNING);
            e.printStackTrace();
        } catch (IOException e) {
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.ERROR);
            e.printStackTrace();
        } catch (Exception e) {
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.ERROR);
            e.printStackTrace();
            showErrorMessage(R.string.asyncNetworkConnectionErrorToast);
        }

        return inputStream;
    }

    /**
     * Must be called before execute, because the value is read when the connection is opened.
     */
    protected void setConnectTimeout(int milliseconds) {
        this.connectTimeoutMillis = milliseconds;
    }

    /**
     * Returns null when no stream was opened or when parsing fails.
     */
    protected Result runRequest(String... urls) {
        Result result = null;
        InputStream inputStream = openStream(urls);

        if (null != inputStream) {
            try {
                inputStream = new BufferedInputStream(inputStream);
                result = parseResponse(context, inputStream);

            } catch (JsonParseException e) {
                SentryLogger.captureException(e, SentryLogger.ErrorLevel.FATAL, "Json parser exception");
                showErrorMessage(R.string.asyncNetworkConnectionErrorToast);
            } catch (JsonGenerationException e) {
                SentryLogger.captureException(e, SentryLogger.ErrorLevel.ERROR, "Json generation exception");
                showErrorMessage(R.string.asyncNetworkConnectionErrorToast);
            } catch (SQLiteFullException e) {
                showErrorToast(R.string.deviceMemoryIsFull, Toast.LENGTH_LONG);
            } catch (InterruptedIOException e) {
                SentryLogger.captureException(e, SentryLogger.ErrorLevel.INFO, "Json getting interrupted");
            } catch (IOException e) {
                SentryLogger.captureException(e, SentryLogger.ErrorLevel.WARNING, "Stream exception");
                showErrorMessage(R.string.asyncNetworkConnectionErrorToast);
            } finally {
                try {
                    // The close and disconnect run only when a stream was actually obtained.
                    if (null != inputStream) {
                        inputStream.close();
                        connection.disconnect();
                    }
                } catch (IOException io) {
                    SentryLogger.debugCapture("HttpError: conn.disconnect()");
                }
            }
        }

        return result;
    }

    /**
     * Does nothing without a context; otherwise the toast goes through AppUtils.showMainLoopToast,
     * because callers run on the background thread, and the same message is logged at INFO level.
     */
    private void showErrorToast(@StringRes int messageRes, int duration) {
        if (null != context) {
            AppUtils.showMainLoopToast(
                    context,
                    context.getString(messageRes),
                    duration,
                    null
            );

            SentryLogger.captureException(new Exception(context.getString(messageRes)), SentryLogger.ErrorLevel.INFO);
        }
    }

    /**
     * Starts AccountStatusLoader on the app executor with the account status URL and "GET";
     * nothing happens when there is no context.
     */
    private void openAccountStatus() {
        if (null != context) {
            final String accountStatusUrl = AppVariables.getAccountStatusUrl();
            final ExecutorService executor = AppVariables.getAppExecutor();

            (new AccountStatusLoader(context, true))
            .executeOnExecutor(executor, accountStatusUrl, "GET");
        }
    }

    private void showErrorMessage(@StringRes int messageRes) {
        showErrorToast(messageRes, Toast.LENGTH_SHORT);
    }

    /**
     * The task's arguments arrive as Object[] and are converted before they reach runRequest.
     */
    @Override
    protected Result doInBackground(Object... params) {
        return runRequest(asStrings(params));
    }

    /**
     * The task's arguments as the strings they are: a raw subclass hands them over as Object[].
     */
    protected static String[] asStrings(Object[] params) {
        // Any element that is not a String makes Arrays.copyOf throw an ArrayStoreException.
        return Arrays.copyOf(params, params.length, String[].class);
    }
}
