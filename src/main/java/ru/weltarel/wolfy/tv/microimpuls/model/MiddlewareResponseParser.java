/*
 * Reads middleware JSON responses with a streaming Jackson parser and turns them into app state:
 * login fields go to AppVariables and AppUtils, channel, category and program lists become
 * ContentValues rows written through the DBHelper singleton, and other responses come back as a
 * string, Bundle or event object. Each public method walks the top-level object and hands the
 * elements of any main array to a private per-object reader that stops on that element's
 * END_OBJECT. Keys that no case handles go to logUnrecognizedField, which fills a shared static
 * set that reportUnrecognizedFields reports as one warning once a parse finishes without throwing.
 */
package ru.weltarel.wolfy.tv.microimpuls.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.AccountStatusReceivedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnRegisterResponseEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChildClientsListLoadedEvent;

/**
 * All members are static, so the only state kept between calls is unrecognizedFields; parses
 * running on different threads record into and report the same set.
 */
public class MiddlewareResponseParser {
    /**
     * Null means nothing has been recorded since the last report. logUnrecognizedField creates it
     * on first use, and reportUnrecognizedFields sets it back to null only when console logging is
     * enabled; otherwise entries keep collecting. Because it is a set, an identical description
     * from a repeated response is held once.
     */
    private static HashSet<String> unrecognizedFields = null;

    /**
     * Parse login response data
     *
     * @param context an Application Context
     * @param stream  Input data stream
     * @return value of the "error" field, or -1 if it is absent
     */
    public static int parseLoginResponse(Context context, InputStream stream) throws IOException {
        // Stays -1 when the stream is null or the response has no "error" key, and also when
        // "error" is not numeric, because getValueAsInt(-1) falls back to -1; the returned value
        // cannot tell these cases apart.
        int error = -1;
        if (stream != null) {
            JsonParser parser = new JsonFactory().createParser(stream);
            // Only abonement starts as null, because it is read after the loop; the other locals
            // are written and used inside a single case and passed on right away.
            String abonement = null;
            String authKey;
            int accountId;
            long loginTime;
            String ipAddress;
            String firstName;
            String lastName;
            int activationDaysLeft;
            int lastViewChannelId;
            String parentCode;
            String template;
            String fieldName;
            // Every top-level loop in this class follows the same pattern. getCurrentName() is
            // null on the root START_OBJECT. On a field, the extra nextToken() moves onto the
            // value. Each case must then fully consume that value, so the loop's next nextToken()
            // lands on the following field name. If a case reads only part of an array or object,
            // the loop falls out of step. At the end of input there is no current token, so an
            // empty body ends the loop too.
            while (parser.nextToken() != JsonToken.END_OBJECT && parser.hasCurrentToken()) {
                fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    parser.nextToken();
                    switch (fieldName) {
                        case "authkey":
                            // getValueAsString("") returns the text of a string, the text form of
                            // a number or boolean, and the default "" for JSON null, an array or
                            // an object, so a null authkey is passed on as an empty string.
                            authKey = parser.getValueAsString("");
                            AppVariables.setAuthKey(authKey);
                            break;
                        case "account_id":
                            // getValueAsInt(-1) converts numbers and numeric strings, so
                            // "account_id":"42" gives 42, while a non-numeric string, null or a
                            // container gives -1, which is then passed to setAccountId.
                            accountId = parser.getValueAsInt(-1);
                            AppVariables.setAccountId(accountId);
                            break;
                        case "utc_time":
                            // A non-numeric utc_time is passed on as -1, the same fallback the
                            // channel and program readers use for their times.
                            loginTime = parser.getValueAsLong(-1);
                            AppVariables.setLoginUtcTime(loginTime);
                            break;
                        case "ip_address":
                            ipAddress = parser.getValueAsString("");
                            AppVariables.setIpAddress(ipAddress);
                            break;
                        case "firstname":
                            firstName = parser.getValueAsString("");
                            AppVariables.setFirstName(firstName);
                            break;
                        case "lastname":
                            lastName = parser.getValueAsString("");
                            AppVariables.setLastName(lastName);
                            break;
                        case "activation_days_left":
                            activationDaysLeft = parser.getValueAsInt(-1);
                            AppVariables.setActivationDayLeft(activationDaysLeft);
                            break;
                        case "abonement":
                            // Read without a default, so a JSON null or a container leaves
                            // abonement null and skips the login update after the loop, just as a
                            // missing key does.
                            abonement = parser.getValueAsString();
                            break;
                        case "error":
                            // Kept only in this local; it decides both the method's return and
                            // whether the login update below runs.
                            error = parser.getValueAsInt(-1);
                            break;
                        case "last_channel":
                            lastViewChannelId = parser.getValueAsInt(-1);
                            AppVariables.setLastViewChannelId(lastViewChannelId);
                            break;
                        case "parent_code":
                            parentCode = parser.getValueAsString("");
                            AppVariables.setParentCode(parentCode);
                            break;
                        case "device_uid":
                            // Unlike the other strings here, this uses a null default, so a
                            // missing, null or container device_uid does not call setDeviceId,
                            // instead of overwriting the id with an empty string.
                            String deviceUid = parser.getValueAsString(null);
                            if (deviceUid != null) {
                                AppUtils.setDeviceId(context, deviceUid);
                            }
                            break;
                        case "template":
                            template = parser.getValueAsString("");
                            AppVariables.setTemplate(template);
                            break;
                        default:
                            // logUnrecognizedField also consumes the whole value when it is an
                            // array or object, which keeps this loop in step for any key not
                            // listed above.
                            logUnrecognizedField("Login response", fieldName, parser);
                    }
                }
            }
            // Checked after the loop, so field order in the response doesn't matter. For example,
            // {"abonement":"A1","error":0} with isLogoutEnabled true calls updateLogin with "A1",
            // while the same body without "error" leaves error at -1 and skips the call.
            if (abonement != null) {
                if (error == 0) {
                    //noinspection ConstantConditions
                    if (context.getResources().getBoolean(R.bool.isLogoutEnabled)) {
                        AppUtils.updateLogin(context, abonement);
                    }
                }
            }
            // Reached only when the loop ended without an exception; a throw leaves the recorded
            // entries in the set for the next report.
            reportUnrecognizedFields();
        }
        return error;
    }

    /**
     * Builds the row for the category with id -1, whose label and colour come from the displayAll
     * string resources; parseCategories writes it right after clearing the table, ahead of any
     * server category.
     */
    private static ContentValues createDisplayAllCategoryValues(Context context) {
        ContentValues channelCategoryValues = new ContentValues();
        channelCategoryValues.put("color", context.getString(R.string.displayAllListItemColor));
        channelCategoryValues.put("categoryId", -1);
        channelCategoryValues.put("name", context.getString(R.string.displayAllListItemLabel));
        return channelCategoryValues;
    }

    /**
     * Reads one channel object into ContentValues keyed by DB column names. The parser must be on
     * the element's START_OBJECT and is left on the matching END_OBJECT, so the caller's next
     * nextToken() reaches the next element or END_ARRAY. Keys absent from the JSON are absent from
     * the result.
     */
    private static ContentValues parseChannel(JsonParser parser, int deviceTimeOffset) throws IOException {
        ContentValues channelValues = new ContentValues();
        String fieldName;
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            fieldName = parser.getCurrentName();
            if (fieldName != null) {
                parser.nextToken();
                switch (fieldName) {
                    case "id":
                        channelValues.put("channelId", parser.getValueAsInt(-1));
                        break;
                    case "category_id":
                        channelValues.put("categoryId", parser.getValueAsInt(-1));
                        break;
                    case "name":
                        channelValues.put("channelName", parser.getValueAsString(""));
                        break;
                    case "icon":
                        channelValues.put("icon", parser.getValueAsString(""));
                        break;
                    case "is_parent_control":
                        channelValues.put("parentControl", parser.getValueAsInt(-1));
                        break;
                    // Ignored keys leave their value token where it is, and the next nextToken()
                    // steps past it; that skips the value fully only when it is a scalar.
                    case "parent_control":
                        // ignored
                        break;
                    case "program_name":
                        channelValues.put("programName", parser.getValueAsString(""));
                        break;
                    case "program_description":
                        channelValues.put("programDescription", parser.getValueAsString(""));
                        break;
                    case "program_category":
                        channelValues.put("program_category", parser.getValueAsString(""));
                        break;
                    case "program_begin_time":
                        long timestamp = parser.getValueAsLong(-1);
                        // Only positive times are shifted by the device offset from preferences,
                        // so the -1 fallback and a 0 stay as they are. For example, 1000 with
                        // deviceTimeOffset -30 is stored as 970, while a non-numeric value is
                        // stored as -1.
                        if (timestamp > 0) {
                            timestamp += deviceTimeOffset;
                        }
                        channelValues.put("programBeginTime", timestamp);
                        break;
                    case "program_end_time":
                        // timestamp is the variable declared in the previous case; all cases of a
                        // switch share one scope.
                        timestamp = parser.getValueAsLong(-1);
                        if (timestamp > 0) {
                            timestamp += deviceTimeOffset;
                        }
                        channelValues.put("programEndTime", timestamp);
                        break;
                    case "url":
                        channelValues.put("url", parser.getValueAsString(""));
                        break;
                    case "has_npvr_service":
                        // ignored
                        break;
                    case "meta":
                        channelValues.put("meta", parser.getValueAsString(""));
                        break;
                    case "has_record":
                        channelValues.put("has_record", parser.getValueAsInt(-1));
                        break;
                    case "is_hidden":
                        channelValues.put("is_hidden", parser.getValueAsInt(-1));
                        break;
                    case "is_favorited":
                        channelValues.put("is_favorited", parser.getValueAsInt(-1));
                        break;
                    case "program_preview_url":
                        channelValues.put("program_preview_url", parser.getValueAsString(""));
                        break;
                    default:
                        logUnrecognizedField("Channel list", fieldName, parser);
                }
            }
        }
        return channelValues;
    }

    /**
     * Parse programs metadata of requested channel and write it to DB.
     *
     * @param context an Application Context
     * @param stream  the InputStream of channel Programs metadata.
     * @return number of programs written, 0 if the DB is unavailable.
     */
    public static Integer parsePrograms(Context context, String channelId, String date, InputStream stream) throws IOException {
        // Read once per call and applied to every program's begin and end time; 0 when the
        // preference was never set.
        int deviceTimeOffset = PreferenceManager.getDefaultSharedPreferences(
                context).getInt("deviceTimeOffset", 0);
        int counter = 0;

        // When the singleton is unavailable, the stream is never read and 0 is returned.
        DBHelper db = DBHelper.getInstance();
        if (null != db) {
            // The index row and the program rows are written in one transaction, so that a reader
            // sees the day's earlier copy or the whole new one. The index row is written before
            // the body is parsed, so its id can be stamped on every program row as cacheId. It
            // exists also when the "programs" array is empty; when parsing throws, nothing stays.
            boolean written = false;
            db.beginTransaction();
            try {
                long writeIndexId = db.writeNewProgramsCacheIndex(channelId, date);
                SentryLogger.debugCapture("ProgramsListParser: To table listOfPrograms add row with id = " + String.valueOf(writeIndexId),
                        SentryLogger.ErrorLevel.DEBUG);

                String fieldName;
                JsonParser parser = new JsonFactory().createParser(stream);
                while (parser.nextToken() != JsonToken.END_OBJECT && parser.hasCurrentToken()) {
                    fieldName = parser.getCurrentName();
                    if (fieldName != null) {
                        parser.nextToken();
                        //noinspection ConstantConditions
                        switch (fieldName) {
                            case "error":
                                // The error code is read and dropped, so an error response still
                                // counts as a completed parse with whatever programs it holds.
                                parser.getValueAsInt();
                                break;
                            case "programs":
                                // A non-array "programs" value aborts the whole parse with an
                                // exception, and the transaction drops the rows written so far.
                                if (!JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                                    throw new JsonParseException("programs not contain array", parser.getTokenLocation());
                                }
                                while (parser.nextToken() != JsonToken.END_ARRAY) {
                                    // parseProgram consumes the element through its END_OBJECT, so
                                    // the loop's nextToken() lands on the next element's
                                    // START_OBJECT or on END_ARRAY.
                                    ContentValues programValues = parseProgram(parser, deviceTimeOffset);
                                    programValues.put("cacheId", writeIndexId);
                                    db.writeProgramPosition(programValues);
                                    // Counts rows handed to writeProgramPosition, not rows the DB
                                    // confirms; a response with three programs returns 3.
                                    counter++;
                                }
                                break;
                            default:
                                logUnrecognizedField("Programs list", fieldName, parser);
                        }
                    }
                }
                // Set only when the whole body was read; any exception skips it, so endTransaction
                // receives false.
                written = true;
            } finally {
                db.endTransaction(written);
            }
            // Runs after the transaction is closed, and only when nothing threw.
            reportUnrecognizedFields();
        }
        // 0 both when the DB was unavailable and when the programs array was empty or missing.
        return counter;
    }

    /**
     * Builds an event from the account status response; a null stream returns the event with only
     * what its constructor set, so callers get a non-null object unless parsing throws.
     */
    public static AccountStatusReceivedEvent parseAccountStatus(InputStream stream) throws IOException {
        AccountStatusReceivedEvent response = new AccountStatusReceivedEvent();
        if (stream != null) {
            String fieldName;
            JsonParser parser = new JsonFactory().createParser(stream);
            while (parser.nextToken() != JsonToken.END_OBJECT && parser.hasCurrentToken()) {
                fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    parser.nextToken();
                    //noinspection ConstantConditions
                    switch (fieldName) {
                        case "error":
                            // The error code is consumed and dropped; it has no effect on the
                            // event.
                            parser.getValueAsInt();
                            break;
                        case "status":
                            // -1 when the status is not numeric; when the key is missing,
                            // setStatus is never called.
                            response.setStatus(parser.getValueAsInt(-1));
                            break;
                        case "utc_time":
                            // No default is given, so Jackson's fallback of 0 is used for a
                            // non-numeric value.
                            response.setUtcTime(parser.getValueAsLong());
                            break;
                        case "message":
                            // A JSON null message is VALUE_NULL, not START_OBJECT, so it ends the
                            // parse with an exception, as a string or number would.
                            if (!JsonToken.START_OBJECT.equals(parser.getCurrentToken())) {
                                throw new JsonParseException("Account message not contain object", parser.getTokenLocation());
                            }
                            // parseAccountMessage leaves the parser on the message's END_OBJECT,
                            // which keeps the outer loop in step; the flag is true only for a
                            // non-empty text.
                            response.setHasMessage(parseAccountMessage(parser));
                            break;
                        default:
                            logUnrecognizedField("Account status", fieldName, parser);
                    }
                }
            }
            reportUnrecognizedFields();
        }
        return response;
    }

    /**
     * The smsFlag is passed through to the event unchanged. The event's status is set from the
     * "error" field.
     */
    public static OnRegisterResponseEvent parseRegisterResponse(InputStream stream, byte smsFlag) throws IOException {
        OnRegisterResponseEvent response = new OnRegisterResponseEvent(smsFlag);
        if (stream != null) {
            String fieldName;
            JsonParser parser = new JsonFactory().createParser(stream);
            while (parser.nextToken() != JsonToken.END_OBJECT && parser.hasCurrentToken()) {
                fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    parser.nextToken();
                    //noinspection ConstantConditions
                    switch (fieldName) {
                        case "abonement":
                            // The account number goes into the event's server message and the
                            // password, below, into its server details; both become "" for null or
                            // containers.
                            String abonement = parser.getValueAsString("");
                            SentryLogger.debugCapture("Registered account " + abonement);
                            response.setServerMessage(abonement);
                            break;
                        case "password":
                            response.setServerDetails(parser.getValueAsString(""));
                            break;
                        case "error":
                            // -1 for a non-numeric error; a missing key leaves whatever status the
                            // constructor set.
                            response.setStatus(parser.getValueAsInt(-1));
                            break;
                        default:
                            logUnrecognizedField("Account register result", fieldName, parser);
                    }
                }
            }
            reportUnrecognizedFields();
        }
        return response;
    }

    /**
     * Sends all recorded descriptions as one warning whose text is the set's toString, for example
     * "[In Login response: unrecognized JSON field [x] with value {5}]". With console logging off
     * nothing is sent and the set is kept, so a later report includes older entries.
     */
    private static void reportUnrecognizedFields() {
        if (SentryLogger.isConsoleLoggingEnabled() && unrecognizedFields != null) {
            String fieldsReport = unrecognizedFields.toString();
            SentryLogger.captureException(new IllegalArgumentException("Unknown middleware api response param"), SentryLogger.ErrorLevel.WARNING, fieldsReport);
            // Cleared only after sending, so the same unknown key in the next response is reported
            // again.
            unrecognizedFields = null;
        }
    }

    /**
     * Records an unknown key and also consumes its value. When the value is an array or object, it
     * reads up to the matching end token. Without that, the caller's loop would treat the
     * container's contents as top-level fields, and a nested END_OBJECT would end the caller's
     * loop early. Only one level is recorded; a nested array or object is skipped whole. For
     * example, ["a", 1] is recorded as array value "a 1 ", and a scalar 5 is recorded as field
     * value "5".
     */
    private synchronized static void logUnrecognizedField(String apiCallName, String fieldName, JsonParser parser) throws IOException {
        // Created again on first use after each reset.
        if (unrecognizedFields == null) {
            unrecognizedFields = new HashSet<>();
        }
        String valueKind = "field";
        // For a scalar this is its text; for START_ARRAY and START_OBJECT Jackson returns the
        // default "", so a container's description starts empty and is built up by the loops
        // below.
        String value = parser.getValueAsString("");
        if (JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                value = value + parser.getValueAsString("") + " ";
                // skipChildren moves to the matching end of a nested array or object, so the next
                // nextToken() reads the following element; on a scalar it does nothing.
                parser.skipChildren();
            }
            valueKind = "array";
        } else if (JsonToken.START_OBJECT.equals(parser.getCurrentToken())) {
            // Inside an object, tokens alternate between field names and values, and
            // getValueAsString returns the name for a FIELD_NAME, so {"k":"v"} is recorded as
            // object value "k v ". A nested container is skipped whole and adds only an empty
            // entry.
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                value = value + parser.getValueAsString("") + " ";
                parser.skipChildren();
            }
            valueKind = "object";
        }
        unrecognizedFields.add("In " + apiCallName + ": unrecognized JSON " + valueKind + " [" + fieldName + "] with value {" + value + "}");
    }

    /**
     * Reads one client object into the shared map. The entry is added only when both an id other
     * than -1 and a non-empty name were read, so {"id":5} alone, or {"id":"x","name":"A"} where
     * the id falls back to -1, adds nothing.
     */
    private static void parseChildClient(HashMap<Integer, String> clients, JsonParser parser) throws IOException {
        int clientId = -1;
        String clientName = "";
        String fieldName;
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            fieldName = parser.getCurrentName();
            if (fieldName != null) {
                parser.nextToken();
                switch (fieldName) {
                    case "id":
                        clientId = parser.getValueAsInt(-1);
                        break;
                    case "name":
                        clientName = parser.getValueAsString("");
                        break;
                    default:
                        logUnrecognizedField("'Child Clients' client field", fieldName, parser);
                }
            }
        }
        if (clientId != -1 && !"".equals(clientName)) {
            // A repeated id replaces the stored name while the LinkedHashMap keeps the key's first
            // position, so clients 1/"A" then 1/"B" yield {1=B}.
            clients.put(clientId, clientName);
        }
    }

    /**
     * Replaces the categorized channel table with the response's channels. Returns true only when
     * the stream is non-null, DBHelper is available and the parse didn't throw; an error response
     * with no array still clears the table and returns true.
     */
    public static boolean parseCategorizedChannels(Context context, InputStream stream, int categoryId) throws IOException {
        boolean success = false;
        if (stream != null) {
            int deviceTimeOffset = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("deviceTimeOffset", 0);

            DBHelper dbHelper = DBHelper.getInstance();
            if (dbHelper == null) {
                SentryLogger.captureException(new NullPointerException("DBHelper.getInstance()"));
            } else {
                // Cleared before the stream is read, and not inside any transaction opened in this
                // class.
                dbHelper.clearCategorizedTvChannelListTable();
                JsonParser parser = new JsonFactory().createParser(stream);
                String fieldName;
                while (parser.nextToken() != JsonToken.END_OBJECT && parser.hasCurrentToken()) {
                    fieldName = parser.getCurrentName();
                    if (fieldName != null) {
                        parser.nextToken();
                        //noinspection ConstantConditions
                        switch (fieldName) {
                            case "error":
                                parser.getValueAsInt();
                                break;
                            // The channels of this response arrive under the key "programs" and
                            // are read with the same parseChannel as the full channel list,
                            // including its time shift.
                            case "programs":
                                if (!JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                                    throw new JsonParseException("categorized channels not contain array", parser.getTokenLocation());
                                }
                                while (parser.nextToken() != JsonToken.END_ARRAY) {
                                    ContentValues values = parseChannel(parser, deviceTimeOffset);
                                    dbHelper.writeCategorizedChannel(values);
                                }
                                break;
                            default:
                                logUnrecognizedField("Categorized channels list", fieldName, parser);
                        }
                    }
                }
                reportUnrecognizedFields();
                success = true;
            }
        }
        return success;
    }

    /**
     * The parser must be on the message's START_OBJECT; the loop ends on its END_OBJECT. The
     * message is stored after the loop, so "subject" may come before or after "text", and only
     * when the text is non-empty.
     */
    private static boolean parseAccountMessage(JsonParser parser) throws IOException {
        String text = "";
        String subject = "";
        boolean result = false;
        String fieldName;
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            fieldName = parser.getCurrentName();
            if (fieldName != null) {
                parser.nextToken();
                switch (fieldName) {
                    case "text":
                        // A null default lets TextUtils.isEmpty treat a missing or null text the
                        // same as an empty string.
                        text = parser.getValueAsString(null);
                        if (!TextUtils.isEmpty(text)) {
                            result = true;
                        }
                        break;
                    case "subject":
                        subject = parser.getValueAsString("");
                        break;
                    default:
                        logUnrecognizedField("AccountStatus message", fieldName, parser);
                }
            }
        }
        if (result) {
            DBHelper dbHelper = DBHelper.getInstance();
            if (dbHelper != null) {
                dbHelper.addPopMessage(text, subject);
            }
        }
        // The result reports that a non-empty text was read, even when no DBHelper was available
        // to store it.
        return result;
    }

    /**
     * Reads one categorized TV category; like parseChannelCategory, it marks the row with
     * haveChannels 1 whatever the JSON holds.
     */
    private static ContentValues parseCategorizedTvCategory(JsonParser parser) throws IOException {
        ContentValues values = new ContentValues();
        String fieldName;
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            fieldName = parser.getCurrentName();
            if (fieldName != null) {
                parser.nextToken();
                switch (fieldName) {
                    case "id":
                        values.put("categoryId", parser.getValueAsInt(-1));
                        break;
                    case "name":
                        values.put("name", parser.getValueAsString(""));
                        break;
                    case "icon_type":
                        values.put("iconType", parser.getValueAsString(""));
                        break;
                    default:
                        logUnrecognizedField("Categorized TV categories list", fieldName, parser);
                }
            }
        }
        values.put("haveChannels", 1);
        return values;
    }

    /**
     * Reads one program object into column-named ContentValues under the same cursor rules as
     * parseChannel: it starts on START_OBJECT and ends on its END_OBJECT. The program's "id" is
     * stored as telecastId.
     */
    private static ContentValues parseProgram(JsonParser parser, int deviceTimeOffset) throws IOException {
        ContentValues values = new ContentValues();
        String fieldName;
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            fieldName = parser.getCurrentName();
            if (fieldName != null) {
                parser.nextToken();
                switch (fieldName) {
                    case "id":
                        values.put("telecastId", parser.getValueAsInt(-1));
                        break;
                    case "name":
                        values.put("programName", parser.getValueAsString(""));
                        break;
                    case "short_name":
                        values.put("programShortName", parser.getValueAsString(""));
                        break;
                    case "description":
                        values.put("programDescription", parser.getValueAsString(""));
                        break;
                    case "category":
                        values.put("programCategory", parser.getValueAsString(""));
                        break;
                    case "rating":
                        values.put("programRating", parser.getValueAsInt(-1));
                        break;
                    case "preview":
                        values.put("programPreview", parser.getValueAsString(""));
                        break;
                    case "begin_time":
                        long timestamp = parser.getValueAsLong(-1);
                        // The same positive-only shift as in parseChannel: a begin time of 0 or -1
                        // is stored unchanged.
                        if (timestamp > 0) {
                            timestamp += deviceTimeOffset;
                        }
                        values.put("programBeginTime", timestamp);
                        break;
                    case "end_time":
                        timestamp = parser.getValueAsLong(-1);
                        if (timestamp > 0) {
                            timestamp += deviceTimeOffset;
                        }
                        values.put("programEndTime", timestamp);
                        break;
                    case "url":
                        values.put("url", parser.getValueAsString(""));
                        break;
                    case "has_npvr_service":
                        // ignored
                        break;
                    case "has_record":
                        values.put("hasRecord", parser.getValueAsInt(-1));
                        break;
                    case "meta":
                        values.put("programMeta", parser.getValueAsString(""));
                        break;
                    case "position":
                        values.put("programPosition", parser.getValueAsInt(-1));
                        break;
                    default:
                        logUnrecognizedField("Program list", fieldName, parser);
                }
            }
        }
        return values;
    }

    /**
     * Parse channel category metadata and write it to DB.
     *
     * @param context an Application Context
     * @param stream  the InputStream of channel category metadata.
     * @return true on finished.
     */
    public static Boolean parseCategories(Context context, InputStream stream) throws IOException {
        // A null stream returns false before the table is touched.
        if (stream == null) {
            return false;
        }
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper == null) {
            SentryLogger.captureException(new NullPointerException("DBHelper.getInstance()"));
            return false;
        }
        // The table is cleared and the -1 row written before parsing, so that row is the first
        // inserted even when the response holds no categories.
        dbHelper.clearCategoriesTable();
        ContentValues channelCategoryValues = createDisplayAllCategoryValues(context);
        dbHelper.writeCategory(channelCategoryValues);

        JsonParser parser = new JsonFactory().createParser(stream);
        String fieldName;
        while (parser.nextToken() != JsonToken.END_OBJECT && parser.hasCurrentToken()) {
            fieldName = parser.getCurrentName();
            if (fieldName != null) {
                parser.nextToken();
                //noinspection ConstantConditions
                switch (fieldName) {
                    case "error":
                        parser.getValueAsInt();
                        break;
                    case "categories":
                        if (!JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                            throw new JsonParseException("categories not contain array", parser.getTokenLocation());
                        }
                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                            // parseChannelCategory leaves the parser on the element's END_OBJECT,
                            // so the next nextToken() reaches the following category or END_ARRAY.
                            channelCategoryValues = parseChannelCategory(parser);
                            dbHelper.writeCategory(channelCategoryValues);
                        }
                        break;
                    default:
                        logUnrecognizedField("Channel categories list", fieldName, parser);
                }
            }
        }
        reportUnrecognizedFields();
        // Returns true for an error response too, because the error code is only read and dropped.
        return true;
    }

    /**
     * Parse response to get program stream url.
     *
     * @param stream InputStream of a response.
     * @return played stream url.
     */
    public static String parseProgramUrl(InputStream stream) throws IOException {
        // Stays "" when the stream is null, the "uri" key is missing, or its value is null or a
        // container.
        String programUrl = "";
        if (stream != null) {
            String fieldName;
            JsonParser parser = new JsonFactory().createParser(stream);
            // Checking for a null token does the same job as hasCurrentToken() in the other loops:
            // an empty body ends the loop on the first call.
            for (JsonToken token = parser.nextToken(); token != null && token != JsonToken.END_OBJECT; token = parser.nextToken()) {
                fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    parser.nextToken();
                    //noinspection ConstantConditions
                    switch (fieldName) {
                        case "error":
                            parser.getValueAsInt();
                            break;
                        case "uri":
                            programUrl = parser.getValueAsString("");
                            break;
                        default:
                            logUnrecognizedField("Program Url", fieldName, parser);
                    }
                }
            }
            reportUnrecognizedFields();
        }
        return programUrl;
    }

    /**
     * Reads one channel category. channels_count falls back to 0, not -1 as the ids do, so a
     * non-numeric count is stored as 0; haveChannels is set to 1 regardless.
     */
    private static ContentValues parseChannelCategory(JsonParser parser) throws IOException {
        ContentValues values = new ContentValues();
        String fieldName;
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            fieldName = parser.getCurrentName();
            if (fieldName != null) {
                parser.nextToken();
                switch (fieldName) {
                    case "id":
                        values.put("categoryId", parser.getValueAsInt(-1));
                        break;
                    case "name":
                        values.put("name", parser.getValueAsString(""));
                        break;
                    case "color":
                        values.put("color", parser.getValueAsString(""));
                        break;
                    case "channels_count":
                        values.put("channelsCount", parser.getValueAsInt(0));
                        break;
                    default:
                        logUnrecognizedField("Channel categories list", fieldName, parser);
                }
            }
        }
        values.put("haveChannels", 1);
        return values;
    }

    /**
     * Parse portal settings
     *
     * @param stream InputStream of a response.
     */
    @SuppressWarnings("ConstantConditions")
    @Nullable
    public static Bundle parsePortalSettings(InputStream stream) throws IOException {
        // Only keys present in the response are put in the Bundle, so a missing setting is absent
        // rather than 0 or null; a null stream returns null instead of an empty Bundle.
        Bundle settings = new Bundle();
        if (stream == null) {
            settings = null;
        } else {
            String fieldName;
            JsonParser parser = new JsonFactory().createParser(stream);
            for (JsonToken token = parser.nextToken(); token != null && token != JsonToken.END_OBJECT; token = parser.nextToken()) {
                fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    parser.nextToken();
                    switch (fieldName) {
                        case "error":
                            // Stored under portal_error_response, with -1 for a non-numeric value,
                            // whereas the other methods drop the error code.
                            settings.putInt("portal_error_response", parser.getValueAsInt(-1));
                            break;
                        case "template":
                            // getValueAsString() returns null for JSON null, so the Bundle may
                            // hold a null template.
                            settings.putString("template", parser.getValueAsString());
                            break;
                        case "show_tvchannels":
                            // getIntValue takes no default and throws when the value is not a
                            // number, so "show_tvchannels":"1" or true ends the whole parse with
                            // an exception; the other show_ flags and timers behave the same.
                            settings.putInt("show_tvchannels", parser.getIntValue());
                            break;
                        case "show_videocatalog":
                            settings.putInt("show_videocatalog", parser.getIntValue());
                            break;
                        case "show_games":
                            settings.putInt("show_games", parser.getIntValue());
                            break;
                        case "show_info":
                            settings.putInt("show_info", parser.getIntValue());
                            break;
                        case "show_radio":
                            settings.putInt("show_radio", parser.getIntValue());
                            break;
                        case "show_payment":
                            settings.putInt("show_payment", parser.getIntValue());
                            break;
                        case "show_categorizedtv":
                            settings.putInt("show_categorizedtv", parser.getIntValue());
                            break;
                        case "show_balance":
                            settings.putInt("show_balance", parser.getIntValue());
                            break;
                        case "standby_timer":
                            settings.putInt("standby_timer", parser.getIntValue());
                            break;
                        case "login_text":
                            settings.putString("login_text", parser.getValueAsString());
                            break;
                        case "client_logo_url":
                            settings.putString("client_logo_url", parser.getValueAsString());
                            break;
                        case "data_autorefresh_enabled":
                            settings.putInt("data_autorefresh_enabled", parser.getIntValue());
                            break;
                        case "custom_api_url":
                            settings.putString("custom_api_url", parser.getValueAsString());
                            break;
                        case "reports_enabled":
                            settings.putInt("reports_enabled", parser.getIntValue());
                            break;
                        case "client_logo_login_url":
                            settings.putString("client_logo_login_url", parser.getValueAsString());
                            break;
                        case "show_exit":
                            settings.putInt("show_exit", parser.getIntValue());
                            break;
                        case "backend_version":
                            settings.putString("backend_version", parser.getValueAsString());
                            break;
                        case "has_child_clients":
                            settings.putInt("has_child_clients", parser.getIntValue());
                            break;
                        // These two keys get no Bundle entry and are not reported; the loop steps
                        // past them cleanly only when their values are scalars.
                        case "client_logo_loading_url":
                        case "custom_css_url":
                            break;
                        default:
                            logUnrecognizedField("Portal settings", fieldName, parser);
                    }
                }
            }
            reportUnrecognizedFields();
        }
        return settings;
    }

    /**
     * Parse channels metadata and write it to DB.
     *
     * @param context an Application Context
     * @param stream  the InputStream of TV channel metadata.
     * @return true on finished.
     */
    public static boolean parseChannels(Context context, InputStream stream) throws IOException {
        boolean success = false;
        if (stream != null) {
            int deviceTimeOffset = PreferenceManager.getDefaultSharedPreferences(context).
                    getInt("deviceTimeOffset", 0);

            DBHelper dbHelper = DBHelper.getInstance();
            if (dbHelper == null) {
                SentryLogger.captureException(new NullPointerException("DBHelper.getInstance()"));
            } else {
                // Along with the channels, the program tables are emptied too, including
                // listOfPrograms, where parsePrograms writes its cache index rows.
                dbHelper.clearChannelsTable();
                dbHelper.clearListOfProgramsTable();
                dbHelper.clearChannelProgramTable();

                JsonParser parser = new JsonFactory().createParser(stream);
                String fieldName;
                while (parser.nextToken() != JsonToken.END_OBJECT && parser.hasCurrentToken()) {
                    fieldName = parser.getCurrentName();
                    if (fieldName != null) {
                        parser.nextToken();
                        //noinspection ConstantConditions
                        switch (fieldName) {
                            case "error":
                                parser.getValueAsInt();
                                break;
                            case "channels":
                                if (!JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                                    throw new JsonParseException("channels not contain array", parser.getTokenLocation());
                                }
                                while (parser.nextToken() != JsonToken.END_ARRAY) {
                                    ContentValues values = parseChannel(parser, deviceTimeOffset);
                                    // Each channel is inserted as a new row with writeChannel;
                                    // updateChannels calls updateChannel on existing rows instead.
                                    dbHelper.writeChannel(values);
                                }
                                break;
                            default:
                                logUnrecognizedField("Channels list", fieldName, parser);
                        }
                    }
                }
                reportUnrecognizedFields();
                success = true;
            }
        }

        // false only when the stream is null or DBHelper is missing; a parse error throws instead
        // of returning.
        return success;
    }

    /**
     * Parse channels metadata and write it to existed rows in DB.
     *
     * @param context an Application Context
     * @param stream  the InputStream of TV channel metadata.
     * @return true on finished.
     */
    public static Boolean updateChannels(Context context, InputStream stream) throws IOException {
        // Nothing is cleared here: each parsed channel is passed to updateChannel with its id, so
        // channels absent from the response are left as they were.
        if (stream == null) {
            return false;
        }

        int deviceTimeOffset = PreferenceManager.getDefaultSharedPreferences(
                context).getInt("deviceTimeOffset", 0);

        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper == null) {
            SentryLogger.captureException(new NullPointerException("DBHelper.getInstance()"));
            return false;
        } else {
            JsonParser parser = new JsonFactory().createParser(stream);
            String fieldName;
            while (parser.nextToken() != JsonToken.END_OBJECT && parser.hasCurrentToken()) {
                fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    parser.nextToken();
                    //noinspection ConstantConditions
                    switch (fieldName) {
                        case "error":
                            parser.getValueAsInt();
                            break;
                        case "channels":
                            if (!JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                                throw new JsonParseException("channels not contain array", parser.getTokenLocation());
                            }
                            while (parser.nextToken() != JsonToken.END_ARRAY) {
                                ContentValues values = parseChannel(parser, deviceTimeOffset);
                                // null only when the element had no "id" key, and then the element
                                // is skipped; a non-numeric id was stored as -1 by parseChannel
                                // and is passed on as -1.
                                Integer id = values.getAsInteger("channelId");
                                if (id != null) {
                                    dbHelper.updateChannel(values, id);
                                }
                            }
                            break;
                        default:
                            logUnrecognizedField("Channels list", fieldName, parser);
                    }
                }
            }
            reportUnrecognizedFields();
            return true;
        }
    }

    /**
     * Get url from getChannel url json response
     *
     * @param stream InputStream of a response.
     * @return a channel play url or null.
     */
    @Nullable
    public static String parseChannelUrl(InputStream stream) throws IOException {
        // Stays null for a null stream or a missing uri, and also for a JSON null uri, as
        // getValueAsString() has no default.
        String channelUrl = null;
        if (stream != null) {
            String fieldName;
            JsonParser parser = new JsonFactory().createParser(stream);
            while (parser.nextToken() != JsonToken.END_OBJECT && parser.hasCurrentToken()) {
                fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    parser.nextToken();
                    //noinspection ConstantConditions
                    switch (fieldName) {
                        case "uri":
                            channelUrl = parser.getValueAsString();
                            break;
                        // These keys are passed over without being reported; they are skipped
                        // cleanly only when their values are scalars.
                        case "stream_service_id":
                        case "error":
                            break;
                        // The ads array is walked to its end without storing anything, each
                        // element skipped whole, so its elements are not mistaken for top-level
                        // fields. A non-array value is a scalar and is simply skipped.
                        case "ads":
                            if (!JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                                break;
                            }
                            while (parser.nextToken() != JsonToken.END_ARRAY) {
                                if (JsonToken.END_ARRAY.equals(parser.getCurrentToken())) {
                                    break;
                                }
                                parser.skipChildren();
                            }
                            break;
                        default:
                            logUnrecognizedField("channelUrl request", fieldName, parser);
                    }
                }
            }
            reportUnrecognizedFields();
        }
        return channelUrl;
    }

    /**
     * Parse categorized TV categories metadata and write it to DB.
     *
     * @param context an Application Context
     * @param stream  the InputStream of TV category metadata.
     * @return true on finished.
     */
    public static Boolean parseCategorizedTvCategories(Context context, InputStream stream) throws IOException {
        if (stream == null) {
            return false;
        }
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper == null) {
            SentryLogger.captureException(new NullPointerException("DBHelper.getInstance()"));
            return false;
        }
        // Both categorized tables are cleared before parsing, and the -1 row is written first, so
        // it precedes the server categories in insert order.
        dbHelper.clearCategorizedTvCategoriesListTable();
        dbHelper.clearCategorizedTvChannelListTable();
        // Built inline rather than with createDisplayAllCategoryValues: it has no colour, an empty
        // iconType and haveChannels 1, matching the keys parseCategorizedTvCategory produces.
        ContentValues values = new ContentValues();
        values.put("categoryId", -1);
        values.put("name", context.getString(R.string.displayAllListItemLabel));
        values.put("iconType", "");
        values.put("haveChannels", 1);
        dbHelper.writeCategorizedTvCategory(values);

        JsonParser parser = new JsonFactory().createParser(stream);
        String fieldName;
        while (parser.nextToken() != JsonToken.END_OBJECT && parser.hasCurrentToken()) {
            fieldName = parser.getCurrentName();
            if (fieldName != null) {
                parser.nextToken();
                //noinspection ConstantConditions
                switch (fieldName) {
                    case "error":
                        parser.getValueAsInt();
                        break;
                    case "categories":
                        if (!JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                            throw new JsonParseException("Categorized TV categories not contain array", parser.getTokenLocation());
                        }
                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                            values = parseCategorizedTvCategory(parser);
                            dbHelper.writeCategorizedTvCategory(values);
                        }
                        break;
                    default:
                        logUnrecognizedField("Categorized TV categories list", fieldName, parser);
                }
            }
        }
        reportUnrecognizedFields();
        return true;
    }

    /**
     * Reads the whole stream as text in the platform default charset and closes the stream. Each
     * line gets a "\n" appended, so "a\r\nb" becomes "a\nb\n". On an IOException it prints the
     * trace and returns the text read so far.
     */
    public static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closed in finally, so the stream is closed after a read error as well.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * The UseSparseArrays lint check is suppressed because the map is keyed by Integer; a
     * LinkedHashMap keeps the clients in response order.
     */
    @SuppressLint("UseSparseArrays")
    public static OnChildClientsListLoadedEvent parseChildClients(InputStream stream) throws IOException {
        OnChildClientsListLoadedEvent response = new OnChildClientsListLoadedEvent();
        LinkedHashMap<Integer, String> clients = new LinkedHashMap<>();
        if (stream != null) {
            String fieldName;
            JsonParser parser = new JsonFactory().createParser(stream);
            while (parser.nextToken() != JsonToken.END_OBJECT && parser.hasCurrentToken()) {
                fieldName = parser.getCurrentName();
                if (fieldName != null) {
                    parser.nextToken();
                    //noinspection ConstantConditions
                    switch (fieldName) {
                        case "error":
                            parser.getValueAsInt();
                            break;
                        case "clients":
                            if (!JsonToken.START_ARRAY.equals(parser.getCurrentToken())) {
                                throw new JsonParseException("Child clients not contain array", parser.getTokenLocation());
                            }
                            while (parser.nextToken() != JsonToken.END_ARRAY) {
                                // parseChildClient consumes each client object up to its
                                // END_OBJECT and adds it to clients only when it has both an id
                                // and a name.
                                parseChildClient(clients, parser);
                            }
                            break;
                        default:
                            logUnrecognizedField("ChildClients", fieldName, parser);
                    }
                }
            }
            reportUnrecognizedFields();
            // Set only for a non-null stream; then the map is empty when the response had no
            // clients array, while a null stream returns the event with no map set on it.
            response.setChildClients(clients);
        }
        return response;
    }
}
