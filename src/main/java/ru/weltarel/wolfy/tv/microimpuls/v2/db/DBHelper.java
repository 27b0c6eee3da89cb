/*
 * Wraps one SQLite database that caches TV channels, channel and program categories, per-day
 * program lists, favorite channels, pop-up messages and search history. A single process-wide
 * instance holds the writable database, opened through the inner OpenHelper, which creates every
 * table on a fresh file and, on a version change, rebuilds the cached tables before running
 * version-specific steps. Callers obtain the instance through initDbHelper or getInstance, write
 * rows through the write and update methods, and read through cursors that they must close.
 * Program lists are two-level: an index row in listOfPrograms maps a channel and a date to a
 * cacheId, and program rows carry that cacheId. A program read therefore first resolves the newest
 * cacheId and then selects rows by it.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;

/**
 * Implements BaseColumns only to inherit its standard column names such as _ID. The constants
 * below are table and column names, and several tables reuse the same column names, such as
 * categoryId, programBeginTime and channelId.
 */
@SuppressWarnings({"Unused", "SameParameterValue"})
public class DBHelper implements BaseColumns {
    // Columns of the channels table; createChannelTable builds programCategoryChannelList with the
    // same schema, so these names apply to both tables.
    public static final String CHANNELS_TABLE_NAME = "channels";
    public static final String CHANNELS_KEY_ID = BaseColumns._ID;
    public static final String CHANNELS_KEY_PROGRAM_BEGIN_TIME = "programBeginTime";
    public static final String CHANNELS_KEY_CHANNEL_NAME = "channelName";
    public static final String CHANNELS_KEY_CHANNEL_URL = "url";
    public static final String CHANNELS_KEY_PREVIEW_URL = "program_preview_url";
    public static final String CHANNELS_KEY_PROGRAM_DESCRIPTION = "programDescription";
    public static final String CHANNELS_KEY_PROGRAM_NAME = "programName";
    public static final String CHANNELS_KEY_CATEGORY_ID = "categoryId";
    public static final String CHANNELS_KEY_PROGRAM_CATEGORY = "program_category";
    public static final String CHANNELS_KEY_PARENT_CONTROL = "parentControl";
    public static final String CHANNELS_KEY_CHANNEL_ID = "channelId";
    public static final String CHANNELS_KEY_PROGRAM_END_TIME = "programEndTime";
    public static final String CHANNELS_KEY_ICON = "icon";
    public static final String CHANNELS_KEY_HAS_RECORD = "has_record";
    public static final String CHANNELS_KEY_IS_HIDDEN = "is_hidden";
    public static final String CHANNELS_KEY_IS_FAVORITED = "is_favorited";
    public static final String CHANNELS_KEY_META_JSON = "meta";

    // In the categories table, id is the INTEGER PRIMARY KEY and so the SQLite rowid;
    // getCategoryIdByPosition walks these ids and maps each one to its categoryId.
    public static final String CATEGORIES_TABLE_NAME = "categories";
    public static final String CATEGORIES_KEY_ID = "id";
    public static final String CATEGORIES_KEY_CATEGORY_ID = "categoryId";
    public static final String CATEGORIES_KEY_NAME = "name";
    public static final String CATEGORIES_KEY_COLOR = "color";
    @Deprecated
    public static final String CATEGORIES_KEY_HAVE_CHANNELS = "haveChannels";
    public static final String CATEGORIES_KEY_CHANNELS_COUNT = "channelsCount";

    // Same table name as PROGRAM_CATEGORY_TABLE_NAME, so the categorized-category reads, writes
    // and clears act on the table that createProgramCategoriesTable builds.
    @Deprecated
    public static final String CATEGORIZED_CATEGORIES_LIST_TABLE_NAME = "programCategoriesList";
    public static final String CATEGORIZED_CHANNELS_LIST_TABLE_NAME = "programCategoryChannelList";
    public static final String PROGRAMS_TABLE_NAME = "channelProgram";
    public static final String PROGRAMS_KEY_TABLE_ID = "id";
    // Cache index: each listOfPrograms row pairs a channelId with a date string and gets a
    // cacheId, which program rows in channelProgram carry. PROGRAMS_CACHE_ID and
    // PROGRAMS_KEY_CACHE_ID name the matching column in the two tables.
    public static final String PROGRAMS_CACHE_TABLE_NAME = "listOfPrograms";
    public static final String PROGRAMS_CACHE_ID = "cacheId";
    public static final String PROGRAMS_KEY_CACHE_ID = "cacheId";
    public static final String PROGRAMS_CACHE_CHANNEL_ID = CHANNELS_KEY_CHANNEL_ID;
    public static final String PROGRAMS_CACHE_DATE = "date";
    public static final String PROGRAMS_KEY_URL = "url";
    public static final String PROGRAMS_KEY_TELECAST_ID = "telecastId";
    public static final String PROGRAMS_KEY_PROGRAM_NAME = "programName";
    public static final String PROGRAMS_KEY_PROGRAM_SHORT_NAME = "programShortName";
    public static final String PROGRAMS_KEY_PROGRAM_DESCRIPTION = "programDescription";
    public static final String PROGRAMS_KEY_PROGRAM_CATEGORY = "programCategory";
    public static final String PROGRAMS_KEY_PROGRAM_RATING = "programRating";
    public static final String PROGRAMS_KEY_PROGRAM_PREVIEW = "programPreview";
    public static final String PROGRAMS_KEY_PROGRAM_META_JSON = "programMeta";
    public static final String PROGRAMS_KEY_PROGRAM_BEGIN_TIME = "programBeginTime";
    public static final String PROGRAMS_KEY_PROGRAM_END_TIME = "programEndTime";
    public static final String PROGRAMS_KEY_HAS_RECORD = "hasRecord";
    public static final String PROGRAMS_KEY_POSITION = "programPosition";
    // searches table name
    public static final String SEARCH_TABLE_NAME = "searchTableName";
    // searches table columns
    public static final String SEARCH_KEY_ID = "_id";
    public static final String SEARCH_KEY_TEXT = "searchKeyText";

    public static final String PROGRAM_CATEGORY_TABLE_NAME = "programCategoriesList";
    public static final String PROGRAM_CATEGORY_KEY_ID = "id";
    public static final String PROGRAM_CATEGORY_KEY_CATEGORY_ID = "categoryId";
    public static final String PROGRAM_CATEGORY_KEY_CATEGORY_NAME = "name";
    public static final String PROGRAM_CATEGORY_KEY_ICON_TYPE = "iconType";
    public static final String PROGRAM_CATEGORY_KEY_HAVE_CHANNELS = "haveChannels";

    public static final String FAVORITES_PROGRAMS_TABLE_NAME = "favoritesPrograms";
    public static final String FAVORITES_PROGRAMS_KEY_CHANNEL_ID = "channelId";
    public static final String FAVORITES_PROGRAMS_KEY_TELECAST_ID = "telecastId";
    public static final String FAVORITES_PROGRAMS_KEY_BEGIN_TIME = "programBeginTime";
    public static final String FAVORITES_PROGRAMS_KEY_PROGRAM_NAME = "programName";
    public static final String FAVORITES_PROGRAMS_KEY_ID = BaseColumns._ID;

    // Only channelId is stored; the _id grows with each insert, so ordering by it descending lists
    // the latest additions first.
    public static final String FAVORITES_CHANNELS_TABLE_NAME = "favoritesChannels";
    public static final String FAVORITES_CHANNELS_KEY_CHANNEL_ID = CHANNELS_KEY_CHANNEL_ID;
    public static final String FAVORITES_CHANNELS_KEY_ID = BaseColumns._ID;

    public static final String POP_MESSAGES_TABLE_NAME = "popMessages";
    public static final String POP_MESSAGES_KEY_ID = BaseColumns._ID;
    public static final String POP_MESSAGES_KEY_MESSAGE_TEXT = "text";
    public static final String POP_MESSAGES_KEY_MESSAGE_SUBJECT = "subject";

    // Opened in the constructor and held for the helper's life. Most methods only check it for
    // null, while rawQuery and the program-list reads also check that it is still open.
    private final SQLiteDatabase database;
    private final Context context;
    // Process-wide singleton, replaced by initDbHelper and by the getInstance overloads when its
    // database has been closed.
    private static DBHelper instance;

    // Private, so instances come only from initDbHelper or getInstance. The database is opened
    // eagerly, so the first construction on a device runs table creation, or the upgrade when the
    // stored version differs.
    private DBHelper(Context context) {
        this.context = context;
        final OpenHelper openHelper = new OpenHelper(context);
        database = openHelper.getWritableDatabase();
    }

    // Resolves the cacheId for a channel and date. When several index rows match, descending order
    // makes the highest cacheId win, and with AUTOINCREMENT that is the newest. Returns -2 when no
    // row matches; callers paste the result into their WHERE clause, so such a query selects only
    // program rows whose cacheId is -2.
    private static long findCacheId(SQLiteDatabase database, int channelId, String date) {
        final long cacheId;
        final Cursor cursor = database.rawQuery("SELECT " + PROGRAMS_CACHE_ID + " FROM "
                + PROGRAMS_CACHE_TABLE_NAME + " WHERE " + PROGRAMS_CACHE_CHANNEL_ID + " = "
                + channelId + "  AND " + PROGRAMS_CACHE_DATE + " = ? ORDER BY "
                + PROGRAMS_CACHE_ID + " DESC ", new String[]{date});
        // The cursor is read only after the count check confirms a row exists; the cursor is
        // closed before returning on both paths.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            cacheId = cursor.getLong(cursor.getColumnIndex(PROGRAMS_CACHE_ID));
        } else {
            cacheId = -2;
        }
        cursor.close();
        return cacheId;
    }

    // Returns -1 when no database is held; the int-returning count methods cast the result, so the
    // -1 reaches their callers.
    private long countEntries(String tableName) {
        if (database != null) {
            return DatabaseUtils.queryNumEntries(database, tableName);
        } else {
            return -1;
        }
    }

    private void close() {
        if (database != null) {
            database.close();
        }
    }

    // Negative ids are ignored. No duplicate check is made here; addOrRemoveChannelFromFavorites
    // looks up the channel before calling this.
    private void addToFavorites(int channelId) {
        if (channelId >= 0 && database != null) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put(FAVORITES_CHANNELS_KEY_CHANNEL_ID, channelId);
            database.insert(FAVORITES_CHANNELS_TABLE_NAME, null, contentValues);
        }
    }

    /**
     * Drops and creates again the channels table.
     *
     * @param db initiated writable db
     */
    private void recreateChannelsTable(SQLiteDatabase db) {
        // Dropping the table also drops its channelId index and its AUTOINCREMENT counter;
        // createChannelTable then rebuilds both, so new rows take _id values from 1 again.
        db.execSQL("DROP TABLE IF EXISTS " + CHANNELS_TABLE_NAME + ";");
        createChannelTable(db, CHANNELS_TABLE_NAME);
    }

    //tableName is CHANNELS_TABLE_NAME or CATEGORIZED_CHANNELS_LIST_TABLE_NAME
    private void createChannelTable(SQLiteDatabase db, String tableName) {
        // IF NOT EXISTS lets this run more than once for either table name without error.
        // categoryId and channelId default to -1, so rows inserted without them read back as -1.
        // Channel and program names use the UNICODE collation that Android's SQLite provides,
        // which orders text by Unicode rules instead of by bytes.
        db.execSQL(" CREATE TABLE IF NOT EXISTS " + tableName + " ( "
                + CHANNELS_KEY_ID + " INTEGER  PRIMARY KEY AUTOINCREMENT, "
                + CHANNELS_KEY_PROGRAM_BEGIN_TIME + " INTEGER , "
                + CHANNELS_KEY_CHANNEL_NAME + " TEXT  COLLATE UNICODE, "
                + CHANNELS_KEY_CHANNEL_URL + " TEXT , " + CHANNELS_KEY_PREVIEW_URL + " TEXT , "
                + CHANNELS_KEY_PROGRAM_DESCRIPTION + " TEXT , "
                + CHANNELS_KEY_PROGRAM_NAME + " TEXT  COLLATE UNICODE, "
                + CHANNELS_KEY_CATEGORY_ID + " INTEGER  DEFAULT " + String.valueOf(-1) + ", "
                + CHANNELS_KEY_PARENT_CONTROL + " INTEGER , " + CHANNELS_KEY_CHANNEL_ID
                + " INTEGER  DEFAULT " + String.valueOf(-1) + ", "
                + CHANNELS_KEY_PROGRAM_END_TIME + " INTEGER , " + CHANNELS_KEY_ICON + " TEXT , "
                + CHANNELS_KEY_PROGRAM_CATEGORY + " TEXT , " + CHANNELS_KEY_HAS_RECORD
                + " INTEGER , " + CHANNELS_KEY_IS_HIDDEN + " INTEGER , "
                + CHANNELS_KEY_IS_FAVORITED + " INTEGER , " + CHANNELS_KEY_META_JSON + " TEXT " +
                "); ");
        // The index name is the table name plus "Index", for example channelsIndex. It serves the
        // many lookups by channelId, such as those in updateChannel and getParentControl.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + tableName + "Index  ON " + tableName
                + "(" + CHANNELS_KEY_CHANNEL_ID + ");");
    }

    // Returns the context stored at construction, which getInstance uses to rebuild the helper
    // after its database closes.
    @Nullable
    private Context getContext() {
        return context;
    }

    // Open means a database object exists and has not been closed; getInstance and rawQuery use
    // this to decide whether to rebuild the singleton or query.
    private boolean isDatabaseOpen() {
        return database != null && database.isOpen();
    }

    // Reads the _id of the row with the lowest _id, which under AUTOINCREMENT is the oldest
    // message still stored. Returns -1 when the table is empty or no database is held.
    private long getLastPopMessageId() {
        long lastId = -1;
        if (database != null) {
            final Cursor cursor = database.rawQuery(" SELECT " + POP_MESSAGES_KEY_ID + " FROM "
                    + POP_MESSAGES_TABLE_NAME + " ORDER BY " + POP_MESSAGES_KEY_ID
                    + " ASC LIMIT 1; ", new String[]{});
            cursor.moveToFirst();
            if (cursor.getCount() > 0 && !cursor.isAfterLast()) {
                lastId = cursor.getLong(cursor.getColumnIndex(POP_MESSAGES_KEY_ID));
            }
            cursor.close();
        }
        return lastId;
    }

    // Returns null until initDbHelper or getInstance(Context) has created an instance; this
    // overload only rebuilds an existing one and never creates the first.
    @Nullable
    public static synchronized DBHelper getInstance() {
        // A closed database is reopened with the stored context. If that context is null, the
        // instance is dropped and null is returned. The check runs under the class lock, so two
        // callers never both reopen it.
        if (instance == null || !instance.isDatabaseOpen()) {
            if (instance != null) {
                synchronized (DBHelper.class) {
                    SentryLogger.debugCapture("Database reinitialised"
                            + instance.toString(), SentryLogger.ErrorLevel.ERROR);
                    final Context context = instance.getContext();
                    // The old handle is closed before the replacement opens the same file.
                    instance.close();
                    if (context != null) {
                        instance = new DBHelper(context.getApplicationContext());
                    } else {
                        SentryLogger.captureException(
                                new InstantiationException("Unable reinstated DBHelper - context is Null"),
                                SentryLogger.ErrorLevel.ERROR);
                        instance = null;
                    }
                }
            }
        }
        return instance;
    }

    // Unlike the no-argument form, this creates the instance when none exists. With a null context
    // it returns whatever instance is held, possibly null or closed, without checking it.
    @Deprecated
    public static synchronized DBHelper getInstance(Context context) {
        if (context != null) {
            synchronized (DBHelper.class) {
                if (instance == null || !instance.isDatabaseOpen()) {
                    if (instance != null) {
                        SentryLogger.debugCapture("Database reinitialised " + instance.toString(),
                                SentryLogger.ErrorLevel.ERROR);
                        instance.close();
                    }
                    // The application context keeps the singleton from holding an Activity or
                    // another short-lived context.
                    instance = new DBHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    // Replaces the instance on every call and closes the previous database first, even when it is
    // still open.
    public static void initDbHelper(Application context) {
        if (instance != null) {
            instance.close();
        }
        instance = new DBHelper(context.getApplicationContext());
    }

    /**
     * @param channelId channel ID
     * @return 1 if the channel was added to favorites, -1 if it was removed
     */
    @SuppressWarnings("unused")
    public int addOrRemoveChannelFromFavorites(int channelId) {
        // Toggle driven by the favorites lookup. Example: channel 5 with a stored favorites row
        // gives -1, and every favorites row for 5 is deleted; channel 6 without one gives 1 and
        // gets a new row.
        int updateBy;
        if (isChannelInFavorites(channelId)) {
            removeFromFavorites(channelId);
            updateBy = -1;
        } else {
            addToFavorites(channelId);
            updateBy = 1;
        }
        return updateBy;
    }

    // Empty or null text is dropped; subject may be null and is then stored as NULL.
    public void addPopMessage(@NonNull String text, String subject) {
        if (!TextUtils.isEmpty(text) && database != null) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put(POP_MESSAGES_KEY_MESSAGE_TEXT, text);
            contentValues.put(POP_MESSAGES_KEY_MESSAGE_SUBJECT, subject);
            database.insert(POP_MESSAGES_TABLE_NAME, null, contentValues);
        }
    }

    // The search table's UNIQUE constraint uses ON CONFLICT IGNORE, so inserting text that is
    // already stored leaves the table unchanged instead of raising an error.
    public void addSearchMessage(@NonNull String text) {
        if (!TextUtils.isEmpty(text) && database != null) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put(SEARCH_KEY_TEXT, text);
            database.insert(SEARCH_TABLE_NAME, null, contentValues);
        }
    }

    // Deletes all rows but keeps the table and its schema.
    @SuppressWarnings("unused")
    public void clearCategoriesTable() {
        if (database != null) {
            database.delete(CATEGORIES_TABLE_NAME, null, null);
        }
    }

    // Acts on programCategoriesList, the table that createProgramCategoriesTable builds.
    public void clearCategorizedTvCategoriesListTable() {
        if (database != null) {
            database.delete(CATEGORIZED_CATEGORIES_LIST_TABLE_NAME, null, null);
        }
    }

    public void clearCategorizedTvChannelListTable() {
        if (database != null) {
            database.delete(CATEGORIZED_CHANNELS_LIST_TABLE_NAME, null, null);
        }
    }

    @SuppressWarnings("unused")
    public void clearChannelProgramTable() {
        if (database != null) {
            database.delete(PROGRAMS_TABLE_NAME, null, null);
        }
    }

    // Unlike the other clear methods, this drops and recreates the table through
    // recreateChannelsTable, which also rebuilds its index.
    @SuppressWarnings("unused")
    public void clearChannelsTable() {
        if (database != null) {
            recreateChannelsTable(database);
        }
    }

    // Clearing the index makes every later findCacheId return -2, so program-list reads select by
    // -2 until new index rows are written, even though channelProgram keeps its rows.
    @SuppressWarnings("unused")
    public void clearListOfProgramsTable() {
        if (database != null) {
            database.delete(PROGRAMS_CACHE_TABLE_NAME, null, null);
        }
    }

    // Removes the row chosen by getLastPopMessageId, the lowest _id, which is the same row
    // getLastPopUpMessage reads; nothing happens on an empty table.
    public void deleteLastPopUpMessage() {
        if (database != null) {
            final long lastMessageId = getLastPopMessageId();
            if (lastMessageId >= 0) {
                database.delete(POP_MESSAGES_TABLE_NAME, POP_MESSAGES_KEY_ID + "= ?",
                        new String[]{String.valueOf(lastMessageId)});
            }
        }
    }

    // rowId is the search table's _id, as found in the rows of getSearchTableCursor.
    public void deleteSearchRow(int rowId) {
        if (database != null) {
            database.delete(SEARCH_TABLE_NAME, "_id = ?", new String[]{Integer.toString(rowId)});
        }
    }

    // Closes the database if this helper is garbage-collected; when that happens is up to the
    // runtime.
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (database != null) {
            database.close();
        }
    }

    // The count is cast to int; -1 comes back when no database is held.
    public int getCategoriesCount() {
        return (int) countEntries(CATEGORIES_TABLE_NAME);
    }

    public int getCategorizedTvCategoriesCount() {
        return (int) countEntries(CATEGORIZED_CATEGORIES_LIST_TABLE_NAME);
    }

    /**
     * @return cursor with {@link #CHANNELS_KEY_CATEGORY_ID}
     * and {@link #PROGRAM_CATEGORY_KEY_CATEGORY_NAME} as columns
     * and list of categorized categories as rows
     */
    public Cursor getCategorizedTvCategoriesListIdsCursor() {
        // Like every rawQuery-based reader, this returns null when the database is not open.
        return rawQuery("SELECT " + CHANNELS_KEY_CATEGORY_ID + ","
                + PROGRAM_CATEGORY_KEY_CATEGORY_NAME + " FROM "
                + CATEGORIZED_CATEGORIES_LIST_TABLE_NAME, null);
    }

    // Binds categoryId as a parameter and returns all columns of the matching
    // programCategoriesList rows.
    public Cursor getCategorizedTvCategoryRowByCategoryId(long categoryId) {
        return rawQuery("SELECT * FROM " + CATEGORIZED_CATEGORIES_LIST_TABLE_NAME
                + " WHERE " + CHANNELS_KEY_CATEGORY_ID + " = ?", new String[]{Long.toString(categoryId)});
    }

    public int getCategorizedTvChannelsCount() {
        return (int) countEntries(CATEGORIZED_CHANNELS_LIST_TABLE_NAME);
    }

    // Returns -1 for an unknown channel or when no database is held; LIMIT 1 takes a single row if
    // the channelId appears more than once.
    public int getCategoryIdByChannelId(int channelId) {
        int categoryId = -1;
        if (database != null) {
            final Cursor cursor = database
                    .rawQuery(" SELECT " + CHANNELS_KEY_CATEGORY_ID + " FROM "
                            + CHANNELS_TABLE_NAME + " WHERE " + CHANNELS_KEY_CHANNEL_ID
                            + " = ? LIMIT 1 ", new String[]{Integer.toString(channelId)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                categoryId = cursor.getInt(cursor.getColumnIndex(CHANNELS_KEY_CATEGORY_ID));
            }
            cursor.close();
        }
        return categoryId;
    }

    /**
     * @param position position in list categories
     * @return categories id
     */
    public int getCategoryIdByPosition(int position) {
        // Positions at or below 0 return -1 without querying.
        int id = -1;
        if (position > 0) {
            final Cursor cursor = getCategoryRowIdsCursor();
            // Two steps: the position indexes the id-only cursor in its row order, then that id
            // fetches the full category row to read categoryId. Example: position 2 moves to the
            // third id, say 7, and returns the categoryId stored in row 7.
            if (cursor != null && cursor.moveToPosition(position)) {
                final long cursorId = cursor.getLong(0); //Columns id is 0
                Cursor categoryRowCursorById = getCategoryRowCursorById(cursorId);
                if (categoryRowCursorById != null && categoryRowCursorById.getCount() > 0) {
                    categoryRowCursorById.moveToFirst();
                    id = categoryRowCursorById.getInt(categoryRowCursorById
                            .getColumnIndex(DBHelper.CATEGORIES_KEY_CATEGORY_ID));
                }
                // Both cursors are closed on each path that opened them.
                if (categoryRowCursorById != null) {
                    categoryRowCursorById.close();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Returns row cursor from categories table by id
     *
     * @param id long - id
     * @return Cursor - db
     */
    public Cursor getCategoryRowCursorById(long id) {
        return rawQuery("SELECT * FROM " + CATEGORIES_TABLE_NAME + " WHERE " + CATEGORIES_KEY_ID + " = ?",
                new String[]{Long.toString(id)});
    }

    /**
     * Returns cursor containing the ids of the categories table
     *
     * @return Cursor - db
     */
    public Cursor getCategoryRowIdsCursor() {
        // No ORDER BY is given; getCategoryIdByPosition indexes whatever row order this cursor
        // returns.
        return rawQuery("SELECT " + CATEGORIES_KEY_ID + " FROM "
                + CATEGORIES_TABLE_NAME, null);
    }

    /**
     * @param channelId channel ID
     * @return Row Cursor
     */
    @SuppressWarnings("unused")
    public Cursor getChannelRowCursorByChannelId(int channelId) {
        return rawQuery("SELECT * FROM " + CHANNELS_TABLE_NAME + " WHERE "
                + CHANNELS_KEY_CHANNEL_ID + " = " + Integer.toString(channelId), null);
    }

    /**
     * @param rowId row id in channels table
     * @return Row Cursor
     */
    public Cursor getChannelRowCursorById(long rowId) {
        // Looks up by the table's _id row key, not by channelId.
        return rawQuery("SELECT * FROM " + CHANNELS_TABLE_NAME + " WHERE "
                + CHANNELS_KEY_ID + " = ?", new String[]{Long.toString(rowId)});
    }

    public int getChannelsCount() {
        return (int) countEntries(CHANNELS_TABLE_NAME);
    }

    /**
     * SELECT channels._id FROM favoritesChannels JOIN channels
     *   WHERE channels.channelId = favoritesChannels.channelId
     *      ORDER BY favoritesChannels._id DESC
     *
     * @return Cursor
     */
    @SuppressWarnings("unused")
    public Cursor getChannelsFavoritesJoin() {
        // Returns only the channels rows' _id for channels that have a favorites row, latest
        // favorite first. A channelId stored twice in favorites yields that channel twice.
        return rawQuery("SELECT "
                + DBHelper.CHANNELS_TABLE_NAME + "." + DBHelper.CHANNELS_KEY_ID + " FROM "
                + DBHelper.FAVORITES_CHANNELS_TABLE_NAME + " JOIN " + DBHelper.CHANNELS_TABLE_NAME
                + " WHERE " + DBHelper.CHANNELS_TABLE_NAME + "." + DBHelper.CHANNELS_KEY_CHANNEL_ID
                + " = " + DBHelper.FAVORITES_CHANNELS_TABLE_NAME + "."
                + DBHelper.FAVORITES_CHANNELS_KEY_CHANNEL_ID + " ORDER BY "
                + DBHelper.FAVORITES_CHANNELS_TABLE_NAME + "." + DBHelper.FAVORITES_CHANNELS_KEY_ID
                + " DESC", null);
    }

    // Both entries stay null when no message exists or no database is held. The row read is the
    // lowest _id, the same one deleteLastPopUpMessage removes.
    public String[] getLastPopUpMessage() {
        final String[] messages = new String[2]; // message: [0]- text; [1]- subject
        if (database != null) {
            final Cursor cursor = database.rawQuery(" SELECT * FROM " + POP_MESSAGES_TABLE_NAME
                    + " ORDER BY " + POP_MESSAGES_KEY_ID + " ASC LIMIT 1; ", null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0 && !cursor.isAfterLast()) {
                messages[0] = cursor.getString(cursor.getColumnIndex(POP_MESSAGES_KEY_MESSAGE_TEXT));
                messages[1] = cursor
                        .getString(cursor.getColumnIndex(POP_MESSAGES_KEY_MESSAGE_SUBJECT));
            }
            cursor.close();
        }
        return messages;
    }

    // Finds the smallest programEndTime above 100 across all channels, or -1. The filter skips
    // zero and near-zero values, and NULLs fail the comparison. Example: end times 0, 1700003600
    // and 1700001800 give 1700001800.
    public long getNearCompletionTimeOfProgramInUTS() {
        long nearCompletionTime = -1;
        if (database != null) {
            Cursor cursor;
            String query = "SELECT" + " " + CHANNELS_KEY_PROGRAM_END_TIME +
                    " FROM " + CHANNELS_TABLE_NAME
                    + " WHERE " + CHANNELS_KEY_PROGRAM_END_TIME + " > 100"
                    + " ORDER BY " + CHANNELS_KEY_PROGRAM_END_TIME + " ASC  LIMIT 1 ";
            cursor = database.rawQuery(query, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    nearCompletionTime = cursor
                            .getLong(cursor.getColumnIndex(CHANNELS_KEY_PROGRAM_END_TIME));
                }
                cursor.close();
            }
        }
        return nearCompletionTime;
    }

    // Defaults to 1 when the channel is missing or no database is held.
    public int getParentControl(int channelId) {
        int parentControl = 1;
        if (database != null) {
            final Cursor cursor = database.rawQuery(" SELECT "
                    + DBHelper.CHANNELS_KEY_PARENT_CONTROL + " FROM " + DBHelper.CHANNELS_TABLE_NAME
                    + " WHERE " + DBHelper.CHANNELS_KEY_CHANNEL_ID + " = ? LIMIT 1 ",
                    new String[]{Integer.toString(channelId)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0 && !cursor.isAfterLast()) {
                parentControl = cursor
                        .getInt(cursor.getColumnIndex(DBHelper.CHANNELS_KEY_PARENT_CONTROL));
            }
            cursor.close();
        }
        return parentControl;
    }

    /**
     * @param channelId channel id
     * @param date      date of the cached program list
     * @return The cursor
     */
    public Cursor getProgramList(int channelId, String date) {
        Cursor cursor = null;
        // Returns null when the database is not open. The cacheId is looked up first and pasted
        // into the SQL as a number; -2 means no index row exists for the channel and date.
        if (isDatabaseOpen()) {
            String query = ("SELECT * FROM " + PROGRAMS_TABLE_NAME + " WHERE "
                    + PROGRAMS_KEY_CACHE_ID + " = "
                    + String.valueOf(findCacheId(database, channelId, date)));
            cursor = database.rawQuery(query, null);
        }
        return cursor;
    }

    /**
     * @param channelId      channel id
     * @param existingDate   date of the cached program list
     * @return The cursor
     */
    public Cursor getProgramListCurrentAndNextPrograms(int channelId,
                                                       String existingDate) {
        Cursor cursor = null;
        if (isDatabaseOpen()) {
            // Keeps programs still running or upcoming by comparing end times in Unix seconds with
            // now divided by 1000. Example: a program ending at 1700000500 is kept at 1700000400
            // and dropped at 1700000600.
            String query = ("SELECT * FROM " + PROGRAMS_TABLE_NAME + " WHERE " + PROGRAMS_KEY_CACHE_ID
                    + " = " + String.valueOf(findCacheId(database, channelId, existingDate))
                    + " AND " + PROGRAMS_KEY_PROGRAM_END_TIME + " > "
                    + System.currentTimeMillis() / 1000);
            cursor = database.rawQuery(query, null);
        }
        return cursor;
    }

    /**
     * @param channelId channel id
     * @param date      date of the cached program list
     * @param nextDate  next date of the cached program list
     * @return The cursor
     */
    public Cursor getProgramListTodayAndTomorrowPrograms(int channelId,
                                                         String date, String nextDate) {
        Cursor cursor = null;
        if (isDatabaseOpen()) {
            String todayQuery = ("SELECT * FROM " + PROGRAMS_TABLE_NAME + " WHERE "
                    + PROGRAMS_KEY_CACHE_ID + " = "
                    + String.valueOf(findCacheId(database, channelId, date)) + " AND "
                    + PROGRAMS_KEY_PROGRAM_END_TIME + " > " + System.currentTimeMillis() / 1000);
            // UNION ALL joins the two SELECTs, one per cacheId, into one cursor and keeps
            // duplicates. If both dates resolve to the same cacheId, its rows appear twice. Each
            // part applies its own end-time filter.
            String unionQuery = todayQuery + " UNION ALL ";
            String query = unionQuery + ("SELECT * FROM " + PROGRAMS_TABLE_NAME + " WHERE "
                    + PROGRAMS_KEY_CACHE_ID + " = "
                    + String.valueOf(findCacheId(database, channelId, nextDate)) + " AND "
                    + PROGRAMS_KEY_PROGRAM_END_TIME + " > " + System.currentTimeMillis() / 1000);
            cursor = database.rawQuery(query, null);
        }
        return cursor;
    }

    /**
     * @param channelId      channel id
     * @param existingDate   date of the cached program list
     * @return count of programs not yet finished that begin before midnight
     */
    public int getProgramListTodayBeforeMidnightCount(int channelId, String existingDate) {
        int currentCount = 0;
        Cursor cursor = null;
        if (isDatabaseOpen()) {
            // Builds the next local midnight: today's date at 00:00:00.000, then plus one day.
            // Example: at 22:30 the bound is 00:00 the following day, and it is divided by 1000 to
            // match the second-based program times.
            Calendar tomorrowPickedDate = new GregorianCalendar();
            tomorrowPickedDate.set(Calendar.HOUR_OF_DAY, 0);
            tomorrowPickedDate.set(Calendar.MINUTE, 0);
            tomorrowPickedDate.set(Calendar.SECOND, 0);
            tomorrowPickedDate.set(Calendar.MILLISECOND, 0);
            tomorrowPickedDate.add(Calendar.DAY_OF_YEAR, 1);

            // Selects programs that end after now and begin before that midnight, which covers the
            // current program and the rest of today's schedule.
            String query = ("SELECT * FROM " + PROGRAMS_TABLE_NAME + " WHERE "
                    + PROGRAMS_KEY_CACHE_ID + " = "
                    + String.valueOf(findCacheId(database, channelId, existingDate)) + " AND "
                    + PROGRAMS_KEY_PROGRAM_END_TIME + " > " + System.currentTimeMillis() / 1000
                    + " AND " + PROGRAMS_KEY_PROGRAM_BEGIN_TIME + " < "
                    + tomorrowPickedDate.getTimeInMillis() / 1000);
            cursor = database.rawQuery(query, null);
        }
        // The count stays 0 when the database is closed.
        if (cursor != null) {
            currentCount = cursor.getCount();
            cursor.close();
        }
        return currentCount;
    }

    /**
     * Returns values from table cursor by id in searches table
     *
     * @param id long - id
     * @return Cursor - return search list row from search table row
     */
    public Cursor getSearchRowCursorById(long id) {
        return rawQuery("SELECT * FROM " + SEARCH_TABLE_NAME + " WHERE " + SEARCH_KEY_ID + " = ?",
                new String[]{Long.toString(id)});
    }

    /**
     * Returns values from table cursor
     *
     * @return Cursor
     */
    public Cursor getSearchTableCursor() {
        final Cursor cursor = rawQuery("SELECT * FROM " + DBHelper.SEARCH_TABLE_NAME, null);
        // Never returns null; when the database is not open an empty cursor with the table's
        // columns is returned instead.
        return cursor != null ? cursor : new MatrixCursor(new String[]{SEARCH_KEY_ID, SEARCH_KEY_TEXT});
    }

    /**
     * Returns values from categorized list table cursor
     *
     * @return Cursor
     */
    public Cursor getSimpleCategorizedTvCategoriesListCursor() {
        // Aliases categoryId as _id because Android's CursorAdapter requires an _id column;
        // categoryId also appears under its own name.
        return rawQuery("SELECT  " + CHANNELS_KEY_CATEGORY_ID + " as _id, "
                        + CHANNELS_KEY_CATEGORY_ID + ","
                        + PROGRAM_CATEGORY_KEY_CATEGORY_NAME + " FROM "
                        + CATEGORIZED_CATEGORIES_LIST_TABLE_NAME,
                new String[]{});
    }

    /**
     * @param channelId Channels Id
     * @return boolean - is Channel In Favorites
     */
    public boolean isChannelInFavorites(int channelId) {
        // The initial true is overwritten on every path that finds no row: false when no favorites
        // row has this channelId or when no database is held. The selected _id column is named by
        // FAVORITES_PROGRAMS_KEY_ID, which is equal to FAVORITES_CHANNELS_KEY_ID.
        boolean inFavorites = true;
        if (database != null) {
            final Cursor cursor = database.rawQuery("SELECT " + FAVORITES_PROGRAMS_KEY_ID + " FROM "
                    + FAVORITES_CHANNELS_TABLE_NAME + " WHERE "
                    + FAVORITES_CHANNELS_KEY_CHANNEL_ID + " = ?", new String[]{"" + channelId});
            if (cursor.getCount() <= 0) {
                inFavorites = false;
            }
            cursor.close();
        } else {
            inFavorites = false;
        }
        return inFavorites;
    }

    /**
     * RAW SQLite query
     *
     * @param sql           Query string
     * @param selectionArgs String args
     * @return Cursor
     */
    @Nullable
    public synchronized Cursor rawQuery(String sql, String[] selectionArgs) {
        // Synchronized on the helper, so the open check and the query do not interleave with
        // updateChannel or the synchronized write methods. Returns null when the database is
        // closed, so callers must check for null.
        return isDatabaseOpen() ? database.rawQuery(sql, selectionArgs) : null;
    }

    // Deletes every favorites row with this channelId; negative ids are ignored.
    public void removeFromFavorites(int channelId) {
        if (channelId >= 0 && database != null) {
            database.delete(FAVORITES_CHANNELS_TABLE_NAME,
                    FAVORITES_CHANNELS_KEY_CHANNEL_ID + " = ?",
                    new String[]{Integer.toString(channelId)});
        }
    }

    // Updates each channels row whose channelId matches. Returns the number of rows changed, or 0
    // when nothing matched or when the database or the values are null.
    public synchronized int updateChannel(ContentValues contentValues, int channelId) {
        // updating row
        return (database != null && contentValues != null)
                ? database.update(CHANNELS_TABLE_NAME, contentValues,
                CHANNELS_KEY_CHANNEL_ID + "=?", new String[]{channelId + ""})
                : 0; // number of affected rows
    }

    // The values use the channels column names, because the categorized table shares that schema.
    public synchronized void writeCategorizedChannel(ContentValues contentValues) {
        if (database != null && contentValues != null) {
            database.insert(CATEGORIZED_CHANNELS_LIST_TABLE_NAME, null, contentValues);
        }
    }

    public void writeCategorizedTvCategory(ContentValues contentValues) {
        if (database != null) {
            database.insert(CATEGORIZED_CATEGORIES_LIST_TABLE_NAME, null, contentValues);
        }
    }

    public void writeCategory(ContentValues contentValues) {
        if (database != null) {
            database.insert(CATEGORIES_TABLE_NAME, null, contentValues);
        }
    }

    public synchronized void writeChannel(ContentValues contentValues) {
        if (database != null && contentValues != null) {
            database.insert(CHANNELS_TABLE_NAME, null, contentValues);
        }
    }

    // Returns the new row id, which equals cacheId because cacheId is the INTEGER PRIMARY KEY, or
    // -1 on failure. Program rows written afterwards through writeProgramPosition carry this
    // value, and a later index row for the same channel and date takes over from earlier ones in
    // findCacheId. The INTEGER column affinity stores a numeric string such as "42" as 42.
    public long writeNewProgramsCacheIndex(String channelId, String date) {
        final ContentValues values = new ContentValues();
        values.put(PROGRAMS_CACHE_CHANNEL_ID, channelId);
        values.put(PROGRAMS_CACHE_DATE, date);
        return database.insert(PROGRAMS_CACHE_TABLE_NAME, null, values);
    }

    /**
     * Writes made on this thread until endTransaction are seen by readers all at once, or not at
     * all when they are not marked successful.
     */
    public void beginTransaction() {
        // Each call must be paired with endTransaction on the same thread.
        database.beginTransaction();
    }

    // Marking success before ending commits the writes; passing false rolls back everything
    // written since beginTransaction. Android transactions nest, and an inner rollback makes the
    // outermost transaction roll back as well.
    public void endTransaction(boolean successful) {
        if (successful) {
            database.setTransactionSuccessful();
        }
        database.endTransaction();
    }

    // Inserts one program row; its cacheId links it to an index row in listOfPrograms.
    public void writeProgramPosition(ContentValues contentValues) {
        if (database != null) {
            database.insert(PROGRAMS_TABLE_NAME, null, contentValues);
        }
    }

    // A non-static inner class, so it can call the outer createChannelTable and
    // recreateChannelsTable.
    private class OpenHelper extends SQLiteOpenHelper {
        private final Context context;

        /**
         * Constructor for OpenHelper class
         */
        OpenHelper(Context context) {
            // The file name and version 21 here must match the values the fallback path in
            // getWritableDatabase uses.
            super(context, "microimpuls", null, 21);
            this.context = context;
        }

        /**
         * Method for creating table of programs into SQLiteDatabase
         *
         * @param db SQLiteDatabase
         */
        private void createProgramsTable(SQLiteDatabase db) {
            // Uses a plain CREATE TABLE without IF NOT EXISTS, so it only runs on a fresh database
            // or after a drop; the other OpenHelper create methods work the same way.
            db.execSQL(" CREATE TABLE " + PROGRAMS_TABLE_NAME
                    + " ( " + PROGRAMS_KEY_TABLE_ID + " INTEGER  PRIMARY KEY AUTOINCREMENT, "
                    + PROGRAMS_KEY_CACHE_ID + " INTEGER , "
                    + PROGRAMS_KEY_TELECAST_ID + " INTEGER , "
                    + PROGRAMS_KEY_PROGRAM_NAME + " TEXT , "
                    + PROGRAMS_KEY_PROGRAM_SHORT_NAME + " TEXT , "
                    + PROGRAMS_KEY_PROGRAM_DESCRIPTION + " TEXT , "
                    + PROGRAMS_KEY_PROGRAM_CATEGORY + " TEXT , "
                    + PROGRAMS_KEY_PROGRAM_RATING + " INTEGER , "
                    + PROGRAMS_KEY_PROGRAM_PREVIEW + " TEXT , "
                    + PROGRAMS_KEY_PROGRAM_META_JSON + " TEXT , "
                    + PROGRAMS_KEY_PROGRAM_BEGIN_TIME + " INTEGER , "
                    + PROGRAMS_KEY_PROGRAM_END_TIME + " INTEGER , "
                    + PROGRAMS_KEY_HAS_RECORD + " INTEGER , "
                    + PROGRAMS_KEY_POSITION + " INTEGER , "
                    + PROGRAMS_KEY_URL + " TEXT " + " " +
                    ");");
        }

        private void createPopMessagesTable(SQLiteDatabase db) {
            // Pop messages queue: _id order gives insertion order, which the read and delete of
            // the lowest _id rely on.
            db.execSQL("CREATE TABLE " + POP_MESSAGES_TABLE_NAME + " ( "
                    + POP_MESSAGES_KEY_ID + " INTEGER  PRIMARY KEY AUTOINCREMENT, "
                    + POP_MESSAGES_KEY_MESSAGE_TEXT + " TEXT , "
                    + POP_MESSAGES_KEY_MESSAGE_SUBJECT + " TEXT " + " " +
                    ");");
        }

        //table of parameters which confirm that TV program on specified channel is already exist in table PROGRAMS_TABLE_NAME
        private void createListOfProgramsTable(SQLiteDatabase db) {
            // date is TEXT and is matched with = in findCacheId, so writes and reads must use the
            // same date string format.
            db.execSQL(" CREATE TABLE " + PROGRAMS_CACHE_TABLE_NAME + " ( "
                    + PROGRAMS_CACHE_ID + " INTEGER  PRIMARY KEY AUTOINCREMENT, "
                    + PROGRAMS_CACHE_CHANNEL_ID + " INTEGER , "
                    + PROGRAMS_CACHE_DATE + " TEXT " + " " +
                    ");");
        }

        private void createFavoritesProgramsTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + FAVORITES_PROGRAMS_TABLE_NAME + " ( "
                    + FAVORITES_PROGRAMS_KEY_ID + " INTEGER  PRIMARY KEY AUTOINCREMENT, "
                    + FAVORITES_PROGRAMS_KEY_CHANNEL_ID + " INTEGER , "
                    + FAVORITES_PROGRAMS_KEY_TELECAST_ID + " INTEGER , "
                    + FAVORITES_PROGRAMS_KEY_BEGIN_TIME + " INTEGER , "
                    + FAVORITES_PROGRAMS_KEY_PROGRAM_NAME + " TEXT " + " " +
                    ");");
        }

        private void createFavoritesChannelsTable(SQLiteDatabase db) {
            db.execSQL(" CREATE TABLE " + FAVORITES_CHANNELS_TABLE_NAME + " ( "
                    + FAVORITES_CHANNELS_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + FAVORITES_CHANNELS_KEY_CHANNEL_ID + " INTEGER, "
                    + "FOREIGN KEY(" + FAVORITES_CHANNELS_KEY_CHANNEL_ID + ") REFERENCES " +
                    CHANNELS_TABLE_NAME + "(" + CHANNELS_KEY_CHANNEL_ID + ") );");
        }

        private void createSearchTable(SQLiteDatabase db) {
            // Duplicate search texts are ignored on insert rather than raising an error.
            db.execSQL(" CREATE TABLE " + SEARCH_TABLE_NAME + " ( " + SEARCH_KEY_ID
                            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + SEARCH_KEY_TEXT + " TEXT, " + "UNIQUE(" + SEARCH_KEY_TEXT
                            + ") ON CONFLICT IGNORE );"
            );
        }

        private void createCategoriesTable(SQLiteDatabase db) {
            // id has no AUTOINCREMENT, so a supplied id is kept, and a row inserted without one
            // takes the next rowid.
            db.execSQL(" CREATE TABLE " + CATEGORIES_TABLE_NAME + " ( "
                            + CATEGORIES_KEY_ID + " INTEGER PRIMARY KEY, "
                            + CATEGORIES_KEY_CATEGORY_ID + " INTEGER, "
                            + CATEGORIES_KEY_NAME + " TEXT, "
                            + CATEGORIES_KEY_COLOR + " TEXT,"
                            + CATEGORIES_KEY_CHANNELS_COUNT + " INTEGER, "
                            + CATEGORIES_KEY_HAVE_CHANNELS + " INTEGER );"
            );
        }

        private void createProgramCategoriesTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PROGRAM_CATEGORY_TABLE_NAME + " ( "
                            + PROGRAM_CATEGORY_KEY_ID + " INTEGER PRIMARY KEY, "
                            + PROGRAM_CATEGORY_KEY_CATEGORY_ID + " INTEGER, "
                            + PROGRAM_CATEGORY_KEY_CATEGORY_NAME + " TEXT, "
                            + PROGRAM_CATEGORY_KEY_ICON_TYPE + "  TEXT, "
                            + PROGRAM_CATEGORY_KEY_HAVE_CHANNELS + " INTEGER );"
            );
        }

        private void createCategorizedChannelsTable(SQLiteDatabase db) {
            // Reuses the channels schema, so categorized channel rows have the same columns.
            DBHelper.this.createChannelTable(db, CATEGORIZED_CHANNELS_LIST_TABLE_NAME);
        }

        /**
         * Drops both favorites tables, losing stored favorites; onUpgrade calls this only when an
         * upgrade passes version 11.
         */
        private void recreateFavoritesTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_CHANNELS_TABLE_NAME + ";");
            db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_PROGRAMS_TABLE_NAME + ";");
            createFavoritesChannelsTable(db);
            createFavoritesProgramsTable(db);
        }

        /**
         * Each recreate helper drops its table if present and creates it again, discarding any
         * cached rows.
         */
        private void recreateProgramCategoriesTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + PROGRAM_CATEGORY_TABLE_NAME + ";");
            createProgramCategoriesTable(db);
        }

        private void recreateListOfProgramsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + PROGRAMS_CACHE_TABLE_NAME + ";");
            createListOfProgramsTable(db);
        }

        private void recreateCategorizedChannelsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + CATEGORIZED_CHANNELS_LIST_TABLE_NAME + ";");
            createCategorizedChannelsTable(db);
        }

        private void recreateProgramsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + PROGRAMS_TABLE_NAME + ";");
            createProgramsTable(db);
        }

        private void recreateCategoriesTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE_NAME + ";");
            createCategoriesTable(db);
        }

        /**
         * Adds the subject column to an existing pop messages table without touching stored
         * messages.
         */
        private void addSubjectColumn(SQLiteDatabase db) {
            db.execSQL(" ALTER TABLE " + DBHelper.POP_MESSAGES_TABLE_NAME
                    + " ADD COLUMN " + POP_MESSAGES_KEY_MESSAGE_SUBJECT + " TEXT;");
        }

        @Override
        public SQLiteDatabase getWritableDatabase() {
            // If the normal open fails, the file is opened directly, and if that also fails an
            // in-memory database is used. SQLiteOpenHelper's version handling is skipped on these
            // paths, so it is repeated below.
            SQLiteDatabase db;
            try {
                db = super.getWritableDatabase();
            } catch (SQLiteException e) {
                try {
                    db = SQLiteDatabase.openOrCreateDatabase(context.getApplicationContext()
                            .getDatabasePath("microimpuls"), null);
                } catch (SQLiteException ex) {
                    SentryLogger.captureException(ex, "SQLite database could not be created!");
                    Log.w("SQL", "SQLite database could not be created!");
                    // create(null) gives an in-memory database whose contents vanish when it
                    // closes; its version starts at 0, so onCreate runs next.
                    db = SQLiteDatabase.create(null);
                }
                // Mirrors SQLiteOpenHelper: version 0 means a new database and runs onCreate, and
                // any other differing version runs onUpgrade. Both run in one transaction, so a
                // failure leaves the version unchanged. Example: a stored version of 17 leads to
                // onUpgrade(db, 17, 21).
                int version = db.getVersion();
                if (version != 21) {
                    db.beginTransaction();
                    try {
                        if (version == 0) {
                            onCreate(db);
                        } else {
                            onUpgrade(db, version, 21);
                        }
                        db.setVersion(21);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            }
            return db;
        }

        /**
         * Creates all ten tables at version 21; programCategoriesList is the table the
         * categorized-category methods use.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // create table, that contains all channels
            createChannelTable(db, CHANNELS_TABLE_NAME);
            createProgramCategoriesTable(db);
            createCategorizedChannelsTable(db);
            createCategoriesTable(db);
            createListOfProgramsTable(db);
            createProgramsTable(db);
            // table, that contains IDs of favorite channels
            createFavoritesChannelsTable(db);
            // table, that contains favorite programs
            createFavoritesProgramsTable(db);
            // table, that contains pop up messages
            createPopMessagesTable(db);
            createSearchTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The six cache tables are rebuilt on every upgrade regardless of oldVersion,
            // discarding their rows; favorites, pop messages and search history are kept unless a
            // step below changes them.
            recreateChannelsTable(db);
            recreateCategoriesTable(db);
            recreateListOfProgramsTable(db);
            recreateProgramsTable(db);
            recreateCategorizedChannelsTable(db);
            recreateProgramCategoriesTable(db);
            @SuppressWarnings("UnnecessaryLocalVariable") int ver = oldVersion;
            // The post-increment visits each version from oldVersion + 1 up to newVersion.
            // Example: going from 12 to 21 runs steps 13 and 18 but not 11; going from 10 also
            // runs 11.
            while (ver++ < newVersion) {
                switch (ver) {
                    case 11:
                        recreateFavoritesTables(db);
                        break;
                    // This step is reached only when oldVersion is at most 12, so it creates the
                    // pop messages table.
                    case 13:
                        if (oldVersion == 13) {
                            addSubjectColumn(db);
                        } else {
                            createPopMessagesTable(db);
                        }
                        break;
                    // Upgrades from below 18 create the search table; from 18 or above it already
                    // exists.
                    case 18:
                        createSearchTable(db);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
