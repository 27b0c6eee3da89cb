/*
 * Drives the TV-program screen. It fills the category and channel spinners from the local
 * database, keeps the current channel in the program module and the selected day in a static
 * calendar, and shows that day's programs. Selection flows from category to channel to
 * selectChannel. selectChannel shows cached rows from the database, or fetches them through
 * ProgramListLoader and shows them from the loader's callback. Day shifts and the date click feed
 * back into selectChannel with the current channel. Spinners are rebuilt only while the common
 * module reports ACTIVE, so setCommonModel must run before initView or the bus events reach
 * refreshChannelsIfActive.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.PlayAction;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.CategoriesSpinnerAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ChannelsSpinnerAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ProgramsListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestProgramShowStickyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.fragments.ProgramsFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IProgramsListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleTvProgram;

/**
 * Класс для связи данных программ телепередач и
 * интерфейса отображения.
 */
public class ProgramPresenter
        extends BasePresenter<ServiceModuleTvProgram, ProgramsFragment>
        implements ServiceModuleTvProgram.Callback {

    private Application application;
    /**
     * Read only for the channels-and-categories status; it must be set through setCommonModel
     * before refreshChannelsIfActive is called.
     */
    private ServiceModuleCommon commonModel;

    /**
     * Holds the most recently started loader so the next load can cancel it first.
     */
    private ProgramListLoader programListLoader;
    @Deprecated
    private static Calendar selectedDate = Calendar.getInstance(TimeZone.getDefault());

    public ProgramPresenter(Application application) {
        this.application = application;
    }

    private void reloadPrograms() {
        // The date is reset before reloading, because selectChannel formats selectedDate to choose
        // which day's programs to show.
        resetSelectedDate();
        if (model != null) {
            selectChannel(model.getCurrentChannelId());
        }
    }

    private void shiftDate(int shiftValue) {
        // Calendar.add carries over into month and year, so shifting +1 from the last day of a
        // year gives the first day of the next year.
        selectedDate.add(Calendar.DAY_OF_YEAR, shiftValue);
        if (model != null) {
            selectChannel(model.getCurrentChannelId());
        }
    }

    private void showPrograms(int cursorCount, int channelId, String formattedDate) {
        ProgramsFragment fragment = view();
        if (fragment != null) {
            // A count of zero or less shows the no-program message instead of a list; the date
            // title is refreshed in both cases.
            if (cursorCount <= 0) {
                fragment.showMessage(application.getString(R.string.channelHasNoProgram));
            } else {
                // Only the count comes from the caller; the adapter's rows come from a data source
                // that queries the database again for this channel and date.
                FasterBaseAdapter.FasterAdapterDataSource dataSource
                        = createProgramDataSource(channelId, formattedDate);
                ProgramsListAdapter adapter = new ProgramsListAdapter(application, dataSource);
                fragment.setProgramsAdapter(adapter);
            }
            updateDateTitle(fragment);
        }
    }

    private void loadProgramsIfToday(int channelId, String formattedDate) {
        // Today is recognised by day-of-month alone. When it matches, a reload without a callback
        // is started, so the list already on screen is not redrawn when that load ends.
        int selectedDay = selectedDate.get(Calendar.DAY_OF_MONTH);
        int todayDay = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.DAY_OF_MONTH);
        if (selectedDay == todayDay) {
            loadPrograms(channelId, formattedDate, false);
        }
    }

    private void loadPrograms(final int channelId, final String formattedDate, boolean needCallback) {
        // -1 means no channel has been chosen; this is logged at FATAL level and nothing is
        // requested.
        if (channelId == -1) {
            SentryLogger.debugCapture("Trying to load uninitialised channel",
                    SentryLogger.ErrorLevel.FATAL);
            return;
        }

        String programsListUrl = AppVariables.getProgramsListUrl();
        //Остановим предыдущий запрос
        if (programListLoader != null) {
            // A load still running for an earlier channel or date is cancelled before
            // programListLoader is replaced.
            programListLoader.cancelLoading();
        }

        IProgramsListLoader callback = null;
        // With needCallback false, nothing on screen reacts when the loader finishes.
        if (needCallback) {
            //noinspection Convert2Lambda
            callback = new IProgramsListLoader() {
                @Override
                public void onProgramsListLoaded(Integer cursorCount) {
                    // A null count means the load failed, so a retry dialog re-runs selectChannel,
                    // which checks the database again. A negative count shows only the error
                    // message. Any other count shows the list.
                    if (cursorCount == null) {
                        //Не удалось загрузить программы
                        ProgramsFragment fragment = view();
                        if (fragment != null) {
                            fragment.showMessage(application
                                    .getString(R.string.unableToLoadChannelProgram));
                            //noinspection Convert2Lambda
                            fragment.showRetryDialog(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectChannel(channelId);
                                }
                            });
                        }
                    } else if (cursorCount < 0) {
                        // Произошла ошибка при загрузке данных
                        ProgramsFragment fragment = view();
                        if (fragment != null) {
                            fragment.showMessage(application.getString(R.string.unableToLoadChannelProgram));
                        }
                    } else {
                        showPrograms(cursorCount, channelId, formattedDate);
                    }
                }
            };
        }
        // Запуск загрузки телепрограммы
        programListLoader = new ProgramListLoader(application, callback);
        // The arguments are the programs URL, the channel id as text and the date in the
        // dd.MM.yyyy form from getFormattedDate.
        programListLoader.executeOnExecutor(AppVariables.getAppExecutor(),
                programsListUrl, String.valueOf(channelId), formattedDate);

        ProgramsFragment fragment = view();
        // This message stays until the callback replaces it with the list or an error; without a
        // callback nothing replaces it here.
        if (fragment != null) {
            // Установка текстового сообщения для информирования пользователя о загрузке
            fragment.showMessage(application.getString(R.string.listLoadingMessage));
        }
    }

    private void updateDateTitle(@NonNull ProgramsFragment fragment) {
        // Gives the full weekday name, the two-digit day and the month name in the default locale;
        // the first letter is upper-cased afterwards because some locales produce lowercase names.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEEEEE, dd MMMM");
        dateFormat.setTimeZone(selectedDate.getTimeZone());
        String formattedDate = dateFormat.format(selectedDate.getTimeInMillis());
        //Установка заголовка
        fragment.setDateTitle(formattedDate.substring(0, 1).toUpperCase()
                + formattedDate.substring(1));
    }

    private void updateChannelsSpinner(
            @NonNull ProgramsFragment fragment, SpinnerAdapter adapter, int selection) {
        // For an empty category, the message is shown, the program list is cleared and an empty
        // adapter is set, so the spinner lists no channels.
        if (adapter.getCount() <= 0) {
            fragment.showMessage(application.getString(R.string.categoryIsEmpty));
            fragment.clearProgramsList();
            adapter = new ArrayAdapter<>(application,
                    android.R.layout.simple_list_item_1, new String[]{});
        }
        fragment.setChannelsAdapter(adapter, selection);
    }


    /**
     * Returns the id column of the categories row for the channel's category, or 0 when the row is
     * not found or there is no database; the caller subtracts 1 to get the spinner position.
     */
    private int getCategoryPosition(int channelId) {
        Cursor categoriesCursor = null;
        int categoryRowId = 0;
        String query = "SELECT id FROM categories WHERE categoryId = ("
                + " SELECT categoryId FROM channels WHERE channelId = ? LIMIT 1 "
                + ")";
        String[] selectionArgs = new String[]{Integer.toString(channelId)};
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            categoriesCursor = dbHelper.rawQuery(query, selectionArgs);
        }
        if (categoriesCursor != null) {
            categoriesCursor.moveToFirst();
            if (categoriesCursor.getCount() > 0) {
                categoryRowId = categoriesCursor.getInt(categoriesCursor
                        .getColumnIndex("id"));
            }
            categoriesCursor.close();
        }
        return categoryRowId;
    }

    @NonNull
    private FasterBaseAdapter.FasterAdapterDataSource createProgramDataSource(final int channelId,
                                     final String formattedDate) {
        return new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowById(long rowId) {
                // Single-row lookups always give an empty cursor that has only an _id column.
                return new MatrixCursor(new String[]{"_id"});
            }

            @Override
            public Cursor getRowIds() {
                // Without a database the adapter gets an empty cursor and shows no rows.
                Cursor cursor;
                DBHelper instance = DBHelper.getInstance();
                if (instance != null) {
                    cursor = instance.getProgramList(channelId, formattedDate);
                } else {
                    cursor = new MatrixCursor(new String[]{"_id"});
                }
                return cursor;
            }
        };
    }

    private void resetSelectedDate() {
        selectedDate = Calendar.getInstance(TimeZone.getDefault());
    }

    @NonNull
    private ChannelsSpinnerAdapter createChannelsAdapter(int categoryId) {
        final String query = buildChannelsQuery(categoryId);

        FasterBaseAdapter.FasterAdapterDataSource dataSource;
        dataSource = new FasterBaseAdapter.FasterAdapterDataSource() {

            // Shared by both methods below; getRowIds sets it on each call, and getRowById only
            // queries once it is set.
            DBHelper dbHelper;

            @Override
            public Cursor getRowById(long rowId) {
                Cursor cursor;
                // If getRowById is called before getRowIds has set dbHelper, this call returns an
                // empty cursor and fetches the helper so that later calls can query.
                if (dbHelper != null) {
                    String byIdQuery = "SELECT * FROM channels WHERE _id = ?";
                    String[] selectionArgs = new String[]{Long.toString(rowId)};
                    cursor = dbHelper.rawQuery(byIdQuery, selectionArgs);
                } else {
                    dbHelper = DBHelper.getInstance();
                    cursor = new MatrixCursor(new String[]{"_id"});
                }
                return cursor;
            }

            @Override
            public Cursor getRowIds() {
                Cursor cursor;
                dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    // The query was built when the adapter was created, so its category and sort
                    // order stay fixed for this adapter.
                    cursor = dbHelper.rawQuery(query, new String[]{});
                } else {
                    dbHelper = DBHelper.getInstance();
                    cursor = new MatrixCursor(new String[]{"_id"});
                }
                return cursor;
            }
        };

        return new ChannelsSpinnerAdapter(this.application,
                dataSource,
                AppVariables.isSettingsChannelsIconsCacheEnabled());
    }

    private void refreshChannelsIfActive() {
        // Any status other than ACTIVE leaves the spinners unchanged until a later call or event.
        if (commonModel.getChannelsAndCategoriesStatus() == ServiceModuleCommon.State.ACTIVE) {
            refreshChannelSpinners();
        }
    }

    @NonNull
    private CategoriesSpinnerAdapter createCategoriesAdapter() {
        FasterBaseAdapter.FasterAdapterDataSource dataSource;
        dataSource = new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowById(long rowId) {
                Cursor cursor;
                DBHelper dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    cursor = dbHelper.getCategoryRowCursorById(rowId);
                } else {
                    cursor = new MatrixCursor(new String[]{"_id"});
                }
                return cursor;
            }

            @Override
            public Cursor getRowIds() {
                Cursor cursor;
                DBHelper dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    cursor = dbHelper.getCategoryRowIdsCursor();
                } else {
                    cursor = new MatrixCursor(new String[]{"_id"});
                }
                return cursor;
            }
        };

        return new CategoriesSpinnerAdapter(this.application, dataSource);
    }

    private void refreshChannelSpinners() {
        int offset = 0;
        // -1 stands for no category and no channel; buildChannelsQuery then lists all channels.
        int categoryId = -1;
        int channelId = -1;

        int categorySpinnerSelection = 0;

        ProgramsFragment fragment = view();
        if (fragment != null) {
            if (model != null) {
                channelId = model.getCurrentChannelId();
            }

            //Определение активных позиций в списках выбора
            DBHelper dbHelper = DBHelper.getInstance();
            // Если канал уже выбран
            if (channelId != -1) {
                //Определение позиции категории, содержащей канал, по channelId
                int categoryPosition = getCategoryPosition(channelId);
                //получение categoryId по каналу
                if (dbHelper != null) {
                    // The channel's category id selects which channels the channel spinner lists.
                    categoryId = dbHelper.getCategoryIdByChannelId(channelId);
                }
                //Позиция выбранной категории в списке спиннера
                categorySpinnerSelection = categoryPosition - 1;
            }

            // Установка адаптера списка категорий
            CategoriesSpinnerAdapter categoriesSpinnerAdapter = createCategoriesAdapter();
            fragment.setCategoriesAdapter(categoriesSpinnerAdapter, categorySpinnerSelection);

            //Инициализация адаптера списка каналов
            ChannelsSpinnerAdapter adapter = createChannelsAdapter(categoryId);

            // With no current channel, the first channel of the list is chosen, and offset stays 0
            // to match it.
            if (channelId == -1) {
                if (adapter.getCount() > 0) {
                    //noinspection unchecked
                    Cursor item = (Cursor) adapter.getItem(0);
                    item.moveToFirst();
                    channelId = item.getInt(item.getColumnIndex("channelId"));
                    // The cursor returned by getItem is closed here after its channelId is read.
                    item.close();
                }
            } else {
                Cursor cursor = null;
                if (dbHelper != null) {
                    // The same query as the adapter's is used, so offset counts rows in the order
                    // the spinner shows them.
                    final String dbQuery = buildChannelsQuery(categoryId);
                    cursor = dbHelper.rawQuery(dbQuery, null);
                }
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        //noinspection StatementWithEmptyBody
                        while (!cursor.isAfterLast() && cursor.getInt(cursor
                                .getColumnIndex("channelId")) != channelId) {
                            cursor.moveToNext();
                            offset++;
                        }
                    }
                    cursor.close();
                }
            }
            // Вывод сообщения о пустом списке, если в категории нет телеканалов
            updateChannelsSpinner(fragment, adapter, offset);

            //Если канал определен
            if (channelId != -1) {
                //Переход к выбранному в настоящее время каналу
                selectChannel(channelId);
            }
        }
    }

    private String buildChannelsQuery(int categoryId) {
        String query;
        String clause = buildSortOrderClause();
        // The category id is pasted into the SQL as an integer. For example, 7 with sort ASC gives
        // "SELECT _id , channelId FROM channels WHERE categoryId = 7 ORDER BY channelName ASC".
        if (categoryId != -1) {
            query = "SELECT _id , channelId FROM channels WHERE categoryId = "
                    + categoryId;
        } else {
            query = "SELECT _id , channelId FROM channels";
        }
        return query + clause;
    }

    private void selectChannel(final int channelId) {
        // Any negative id is rejected with a toast, and no database access is made.
        if (channelId < 0) {
            Toast.makeText(application, R.string.cantLoadProgram_noChannelId, Toast.LENGTH_SHORT).show();
        } else {
            // The module is written only when the id actually changes.
            if (model != null && model.getCurrentChannelId() != channelId) {
                model.setCurrentChannelId(channelId);
            }
            // Загрузка телепрограммы для выбранного канала
            DBHelper dbHelper = DBHelper.getInstance();
            //Выбранная дата в формате строки
            final String formattedDate = getFormattedDate();
            if (dbHelper != null) {
                Cursor cursor = dbHelper.getProgramList(channelId, formattedDate);
                // With no stored rows for the channel and day, the programs are fetched and shown
                // from the callback. Otherwise the stored list is shown at once, and for today a
                // background reload is also started.
                if (cursor == null || cursor.getCount() <= 0) { // Если список пуст
                    // то загрузить телепрограмму с сервера
                    loadPrograms(channelId, formattedDate, true);
                } else {
                    loadProgramsIfToday(channelId, formattedDate);
                    showPrograms(cursor.getCount(), channelId, formattedDate);
                }
                if (cursor != null) {
                    // The cursor is used only for its count and is closed on both paths.
                    cursor.close();
                }
            }
        }
    }

    // Метод для получения значения уровня родительского контроля
    private int getParentControlLevel(int channelId) {
        // Stays 1 when the database is unavailable; otherwise it comes from the channel's database
        // row.
        int parentControlLevel = 1;
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            parentControlLevel = dbHelper.getParentControl(channelId);
        }
        return parentControlLevel;
    }

    private String buildSortOrderClause() {
        String sqlString = "";
        String sortValue = PreferenceManager.getDefaultSharedPreferences(application)
                .getString(application.getString(R.string.preferenceKeyChannelsNameSortType), "");
        // Only exactly "ASC" or "DESC" produce an ORDER BY clause on channelName; any other stored
        // value leaves the order unspecified.
        if (sortValue.equals("ASC") || sortValue.equals("DESC")) {
            sqlString = " ORDER BY channelName " + sortValue;
        }
        return sqlString;
    }

    private String getFormattedDate() {
        // Two-digit day, two-digit month and four-digit year, separated by dots; the same string
        // is used as the database key and as the loader argument.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        simpleDateFormat.setTimeZone(selectedDate.getTimeZone());
        return simpleDateFormat.format(selectedDate.getTimeInMillis());
    }

    @Override
    protected void initView() {
        // Spinners are rebuilt first, and only while the status is ACTIVE; the date title is
        // updated whenever a fragment is bound.
        refreshChannelsIfActive();
        ProgramsFragment fragment = view();
        if (fragment != null) {
            updateDateTitle(fragment);
        }
    }

    public void onCategoriesListItemSelected(int position) {
        DBHelper dbHelper = DBHelper.getInstance();
        int categoryId = -1;
        if (dbHelper != null) {
            // The spinner position is mapped to a category id through the database; without a
            // database, -1 makes the channel list show all channels.
            categoryId = dbHelper.getCategoryIdByPosition(position);
        }
        ChannelsSpinnerAdapter adapter = createChannelsAdapter(categoryId);
        ProgramsFragment fragment = view();
        if (fragment != null) {
            updateChannelsSpinner(fragment, adapter, -1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelsDatabaseLoadedEvent(
            OnChannelsAndCategoriesListStateSetsActiveEvent event) {
        // Without a bound fragment nothing is rebuilt; initView does it once a view is bound.
        if (view() != null) {
            refreshChannelsIfActive();
        }
    }

    // Коллбэк метод для обработки выбора канала
    public void onChannelsListItemSelected(Cursor channelsSpinnerCursor) {
        final int channelId;
        // The cursor is moved to its first row before channelId is read from it.
        channelsSpinnerCursor.moveToFirst();
        channelId = channelsSpinnerCursor.getInt(channelsSpinnerCursor.getColumnIndex(
                "channelId"));
        selectChannel(channelId); // Загрузка теле программы для выбранного канала
    }

    /**
     * Метод, вызываемый при клике на кнопку с датой
     */
    public void onDateTextClick() {
        reloadPrograms();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(RequestProgramShowStickyEvent event) {
        // The requested channel is stored first, so refreshChannelSpinners later positions the
        // spinners on it and selects it.
        if (model != null) {
            model.setCurrentChannelId(event.getChannelId());
        }
        // Removing the sticky event keeps it from being delivered again when the presenter
        // registers on the bus later.
        BusProvider.removeStickyEvent(event); //Чтобы не было повторных срабатываний
        resetSelectedDate();
        if (view() != null) {
            refreshChannelsIfActive();
        }
    }

    // Коллбэк для обработки нажатия на кнопку перехода к следующему дню
    public void onNextDayButtonClick() {
        shiftDate(+1);
    }

    // Коллбэк для обработки нажатия на кнопку перехода к предыдущему дню
    public void onPrevDayButtonClick() {
        shiftDate(-1);
    }

    // Коллбэк метод для обработки нажатия на телепрограмму в списке телепрограммы
    public void onProgramListItemClick(
            AdapterView<?> parent,
            int position) {
        final Object item = parent.getItemAtPosition(position);
        // Элементы списка телепрограммы - курсоры
        if (item instanceof Cursor) {
            // Обработка нажатия на телепрограмму. Запуск воспроизведения. +тайшифт
            Cursor cursor = (Cursor) parent.getItemAtPosition(position);
            String programUrl = "";
            long programBeginTime = -1;
            long programEndTime = -1;
            long telecastId = -1;
            String programName = "";
            try {
                programUrl = cursor.getString(cursor.getColumnIndex("url"));
                programName = cursor.getString(cursor.getColumnIndex("programName"));
                int hasRecord = cursor.getInt(cursor.getColumnIndex("hasRecord"));
                // Start time, end time and telecast id are read only for rows with hasRecord above
                // 0; otherwise they stay -1.
                if (hasRecord > 0) {
                    programBeginTime = cursor.getLong(cursor.getColumnIndex("programBeginTime"));
                    programEndTime = cursor.getLong(cursor.getColumnIndex("programEndTime"));
                    telecastId = cursor.getInt(cursor.getColumnIndex("telecastId"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                SentryLogger.debugCapture("OnClickException: " + e.getMessage(),
                        SentryLogger.ErrorLevel.FATAL);
            }

            int channelId = -1;
            if (model != null) {
                channelId = model.getCurrentChannelId();
            }

            // A program without its own URL falls back to the URL stored for the current channel.
            if (programUrl.equals("")) {
                DBHelper dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    Cursor cursorChannel;
                    if (-1 != channelId) {
                        cursorChannel = dbHelper.getChannelRowCursorByChannelId(channelId);
                        if (cursorChannel != null && cursorChannel.getCount() > 0) {
                            cursorChannel.moveToFirst();
                            programUrl = cursorChannel.getString(cursorChannel
                                    .getColumnIndex("url"));
                        }
                        if (cursorChannel != null) {
                            cursorChannel.close();
                        }

                    }
                }
            }
            // The parental level is looked up for the current channel, and it is passed to
            // PlayAction, which decides whether to play.
            int parentControlLevel = getParentControlLevel(channelId);
            ProgramsFragment fragment = view();
            if (fragment != null) {
                PlayAction playAction = new PlayAction(fragment.getActivity());
                playAction.checkParentControlAndPlay(parentControlLevel, channelId,
                        programUrl, programName, telecastId, programBeginTime, programEndTime);
            }
        }
    }

    public void saveState(Bundle outState) {
        // Saves the selected day and the current channel; setSavedStateBundle reads back only the
        // day.
        outState.putLong("programDateTimeInMillis", selectedDate.getTimeInMillis());
        if (model != null) {
            outState.putInt("channelId", model.getCurrentChannelId());
        }
    }

    public void setCommonModel(ServiceModuleCommon commonModel) {
        this.commonModel = commonModel;
    }

    public void setSavedStateBundle(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Only the time of the shared static calendar is overwritten; its time zone stays as
            // it was.
            selectedDate.setTimeInMillis(savedInstanceState.getLong("programDateTimeInMillis"));
        }
    }
}
