package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.CategorizedFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.StickyListHeadersListViewAdapterWithoutHeaders;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvChannelCategoryEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * A Presenter containing the logic for controlling the {@link CategorizedFragment} UI.
 */
public class CategorizedFragmentPresenter
		extends BasePresenter<ServiceModuleCategorizedTv, CategorizedFragment>
		implements ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback
{
	/**
	 * Reminder handler.
	 * It is used to send a delayed message to reload a categorized TV channels category that is
	 * currently displayed.
	 */
	@Nullable
	private Handler reminderHandler = null;

	/**
	 * Reference to the app. context.
	 */
	private Application application;

	/**
	 * A handler to refresh current categorized channels list messages as soon as one of the
	 * programs ends.
	 */
	private static final class ReminderHandler extends Handler
	{
		// An id of the category to be refreshed when a delayed message is received.
		private final int categoryId;

		// A weak reference to the context used to read the preferences.
		private final WeakReference<Context> contextRef;

		/**
		 * Constructor.
		 * @param categoryId An id of the category to be refreshed.
		 */
		ReminderHandler(Context context, int categoryId)
		{
			this.categoryId = categoryId;
			// Only a weak reference is held, so a pending delayed message does not keep the
			// context alive. If the context is gone, the notification flag falls back to false.
			contextRef = new WeakReference<>(context);
		}

		/**
		 * The preference is read when the message fires, not when it was scheduled.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			Context context = contextRef.get();
			SentryLogger.debugCapture("categorized sender fire done", SentryLogger.ErrorLevel.INFO);
			boolean displayUpdateNotification = false;
			if (context != null)
			{
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				if (settings != null)
					displayUpdateNotification = settings.getBoolean(
							context.getString(R.string.preferenceKeyDisplayChannelsAutoUpdateNotification), false);
			}
			BusProvider.postDefault(new RequestLoadCategorizedTvChannelCategoryEvent(categoryId,
					displayUpdateNotification));
		}
	}

	/**
	 * Constructor
	 */
	public CategorizedFragmentPresenter(@NonNull Application application)
	{
		this.application = application;
	}

	/**
	 * Returns a category id at given cursor position. If the position is out of bounds,
	 * the method returns -1.
	 * @param categoriesCursor Cursor
	 * @param categoryPosition Category position in the cursor
	 * @return Id of the category
	 */
	private int getCategoryIdAt(Cursor categoriesCursor, int categoryPosition)
	{
		// -1 covers a position out of range and a missing "categoryId" column.
		int result = -1;
		if (categoryPosition >= 0 && categoriesCursor.getCount() > categoryPosition)
		{
			// This moves the caller's cursor, so callers must not rely on its earlier position.
			categoriesCursor.moveToPosition(categoryPosition);
			int categoryIdColumn = categoriesCursor.getColumnIndex("categoryId");
			if (categoryIdColumn >= 0)
				result = categoriesCursor.getInt(categoryIdColumn);
		}
		return result;
	}

	/**
	 * Updates the categories view. If the categorized channels have been loaded, the channels
	 * of current categories are also updated.
	 */
	private void updateCategoriesView()
	{
		// Without a model, the first category is shown.
		int currentPosition = 0;
		if (model != null)
		{
			currentPosition = model.getCurrentCategoryPosition();
		}

		CategorizedFragment view = view();
		DBHelper dbHelper = DBHelper.getInstance();
		if (dbHelper != null && view != null)
		{
			// The cursor is handed to the view and is not closed here.
			Cursor cursor = dbHelper.getSimpleCategorizedTvCategoriesListCursor();

			// Updates categories data.
			view.setCategories(cursor, currentPosition);
			if (dbHelper.getCategorizedTvChannelsCount() <= 0)
			{
				// The local database does not contain channels, request them from the middleware.
				requestChannelCategory(cursor, currentPosition, true);
			}
			else
			{
				// Channels already are in the local database, so updates the view immediately.
				// Update the category name text as well.
				view.setCategoryName(getCategoryName(cursor, currentPosition));
				// The id is -1 when the stored position is beyond the cursor.
				updateChannelsView(getCategoryIdAt(cursor, currentPosition));
			}
		}
	}

	/**
	 * Updates the channels view.
	 * @param categoryId Id of the category to be displayed.
	 */
	private void updateChannelsView(int categoryId)
	{
		CategorizedFragment view = view();
		if (view != null)
		{
			// The adapter reads every non-hidden row of programCategoryChannelList. categoryId is
			// used only to schedule the reminder.
			StickyListHeadersListViewAdapterWithoutHeaders listAdapter = createChannelsAdapter();
			if (listAdapter.getCount() > 0)
			{
				view.setChannelsAdapter(listAdapter);
				showChannelsWithReminder(view, categoryId);
			}
			else
			{
				// The category has no channels: hide the list and show a message.
				view.setChannelsAdapter((StickyListHeadersAdapter) null);
				view.showMessage(R.string.categoryHasNotChannels);
				// An empty category gets no reminder, and any pending reminder is cancelled.
				resetChannelsView(view);
			}
		}
	}

	/**
	 * Updates current channels category by loading data from the middleware.
	 * @param categoriesCursor Cursor pointing to the categories list.
	 * @param categoryPosition Position of the category to load channels for.
	 * @param displayUpdateNotification Show a system tray notification about an update occurrence.
	 */
	private void requestChannelCategory(Cursor categoriesCursor, int categoryPosition,
										boolean displayUpdateNotification)
	{
		// With a null cursor or negative position nothing is requested; only the progress is
		// hidden.
		if (categoriesCursor == null || categoryPosition < 0)
		{
			CategorizedFragment view = view();
			if (view != null)
			{
				view.hideProgress();
			}
		}
		else
		{
			CategorizedFragment view = view();
			if (view != null)
				view.setCategoryName(getCategoryName(categoriesCursor, categoryPosition));
			// Cancels the reminder for the previous category before requesting a new one. The view
			// may be null here.
			resetChannelsView(view);
			// A position beyond the cursor still posts a request, with id -1.
			int categoryId = getCategoryIdAt(categoriesCursor, categoryPosition);
			BusProvider.postDefault(new RequestLoadCategorizedTvChannelCategoryEvent(categoryId,
					displayUpdateNotification));
		}
	}

	/**
	 * Resets the UI. Cancels any pending visual refresh messages.
	 */
	private void resetChannelsView(@Nullable CategorizedFragment view)
	{
		if (view != null)
			view.hideUpdateInfo();
		cancelReminder();
	}

	/**
	 * Shows the update info and schedules a refresh of the given category.
	 */
	private void showChannelsWithReminder(@NonNull CategorizedFragment view, int categoryId)
	{
		view.showUpdateInfo();
		scheduleReminder(categoryId);
	}

	/**
	 * Returns a name of the category at given cursor at given position. In case of any error,
	 * empty String is returned.
	 */
	private String getCategoryName(Cursor categoriesCursor, int categoryPosition)
	{
		// Also stays empty when the "name" column is missing.
		String catName = "";
		if (categoryPosition >= 0 && categoriesCursor.getCount() > categoryPosition)
		{
			categoriesCursor.moveToPosition(categoryPosition);
			int nameColumn = categoriesCursor.getColumnIndex("name");
			if (nameColumn >= 0)
				catName = categoriesCursor.getString(nameColumn);
		}
		return catName;
	}

	private StickyListHeadersListViewAdapterWithoutHeaders createChannelsAdapter()
	{
		// Only the literals "ASC" and "DESC" are appended to the query. Any other preference value
		// leaves the rows unsorted.
		String sortType = PreferenceManager.getDefaultSharedPreferences(application)
				.getString(application.getString(R.string.preferenceKeyChannelsNameSortType), "");
		// Rows with a NULL is_hidden are also excluded, because NULL != 1 is not true in SQL.
		final String sqlQuery = "SELECT _id FROM programCategoryChannelList WHERE is_hidden != 1 "
				+ (sortType.equals("ASC") || sortType.equals("DESC")
						? " ORDER BY channelName " + sortType : "");

		FasterBaseAdapter.FasterAdapterDataSource adapterDataSource = new FasterBaseAdapter.FasterAdapterDataSource()
		{
			// Set by getRowIds on every call. getRowById only falls back to fetching it.
			private DBHelper dbHelper;

			@Override
			public Cursor getRowById(long id)
			{
				Cursor cursor = null;
				// If getRowById runs before getRowIds has set the helper, it returns null and only
				// fetches the helper for the next call.
				if (dbHelper != null)
				{
					cursor = dbHelper.rawQuery("SELECT * FROM programCategoryChannelList WHERE _id = ?",
							new String[]{Long.toString(id)});
				}
				else
				{
					dbHelper = DBHelper.getInstance();
				}
				return cursor;
			}

			@Override
			public Cursor getRowIds()
			{
				Cursor cursor;
				dbHelper = DBHelper.getInstance();
				if (dbHelper != null)
				{
					cursor = dbHelper.rawQuery(sqlQuery, new String[]{});
				}
				else
				{
					dbHelper = DBHelper.getInstance();
					cursor = new MatrixCursor(new String[]{"_id"});
				}

				return cursor;
			}
		};

		return new StickyListHeadersListViewAdapterWithoutHeaders(application,
				adapterDataSource, AppVariables.isSettingsChannelsIconsCacheEnabled());
	}

	/**
	 * Cancels any pending reminders and schedules a new reminder to send an update message as soon
	 * as the nearest program ends.
	 */
	private void scheduleReminder(int categoryId)
	{
		// Must run before reminderHandler is replaced. cancelReminder only reaches the current
		// handler, so an earlier one would otherwise still fire.
		cancelReminder();

		// Fires 10 s after the program ends, and never sooner than 20 s from now.
		final long ALARM_DELAY_OFFSET_MS = 10000;
		long nextProgramEndTime = getNextProgramEndTime();
		if (nextProgramEndTime != -1)
		{
			// The handler binds to the calling thread's Looper, so this must run on a Looper
			// thread, which also receives the message.
			reminderHandler = new ReminderHandler(application, categoryId);
			// Convert secs to msec.
			nextProgramEndTime *= 1000;
			// Example: a program ending at 1 000 s gives 1 000 000 ms. At 995 000 ms now the delay
			// is 5 000 + 10 000 = 15 000 ms, which the check below raises to 20 000 ms. End times
			// in the past are clamped the same way.
			long timeDiff = (nextProgramEndTime - System.currentTimeMillis())
					+ ALARM_DELAY_OFFSET_MS;

			// Sets minimal delay to 20 seconds.
			if (timeDiff < ALARM_DELAY_OFFSET_MS * 2)
			{
				timeDiff = ALARM_DELAY_OFFSET_MS * 2;
			}

			SentryLogger.debugCapture("categorized sender reg", SentryLogger.ErrorLevel.INFO);
			reminderHandler.sendMessageDelayed(
					reminderHandler.obtainMessage(), timeDiff);
		}
	}

	/**
	 * Returns the smallest stored program end time (in seconds). If there are no such programs
	 * returns -1.
	 */
	private long getNextProgramEndTime()
	{
		long nextProgramEndTime = -1;
		DBHelper dbHelper = DBHelper.getInstance();
		if (dbHelper != null)
		{
			// Only end times above 100 count; the earliest one is taken.
			Cursor nextProgramEndTimeCursor = dbHelper.rawQuery(
					"SELECT programEndTime FROM programCategoryChannelList WHERE programEndTime > 100 ORDER BY programEndTime ASC  LIMIT 1 ",
					new String[0]);
			if (nextProgramEndTimeCursor != null)
			{
				// On an empty result moveToFirst fails and isAfterLast is true, so -1 is kept.
				nextProgramEndTimeCursor.moveToFirst();
				if (!nextProgramEndTimeCursor.isAfterLast())
				{
					nextProgramEndTime = nextProgramEndTimeCursor.getLong(
							nextProgramEndTimeCursor.getColumnIndex("programEndTime"));
				}
				nextProgramEndTimeCursor.close();
			}
		}
		return nextProgramEndTime;
	}

	private void cancelReminder()
	{
		if (reminderHandler != null)
		{
			// Cancels previous reminder to prevent double refresh.
			reminderHandler.removeCallbacksAndMessages(null);
		}
	}


	/**
	 * {@inheritDoc}
	 * If current service state is {@link ServiceModuleCategorizedTv.State#ACTIVE} or
	 * {@link ServiceModuleCategorizedTv.State#CATEGORIES_LIST_LOADED}, then the categories view
	 * here is updated and if needed, the channels view is updated as well.
	 * If the state is different, a request to load the categories is sent and the progress
	 * is shown.
	 */
	@Override
	protected void initView()
	{
		// Without a model nothing is initialised.
		if (model != null)
		{
			if (model.getState() == ServiceModuleCategorizedTv.State.ACTIVE
					|| model.getState() == ServiceModuleCategorizedTv.State.CATEGORIES_LIST_LOADED)
			{
				updateCategoriesView();
			}
			else
			{
				BusProvider.postDefault(new RequestLoadCategorizedTvCategoriesEvent());

				CategorizedFragment view = view();
				if (view != null)
				{
					view.showProgress();
				}
			}

			// Checked after the branch above. In ACTIVE with no stored channels,
			// updateCategoriesView has already requested them, and this message shows meanwhile.
			if (model.getState() == ServiceModuleCategorizedTv.State.ACTIVE)
			{
				// The module is active but no channels are stored locally.
				DBHelper dbHelper = DBHelper.getInstance();
				if (dbHelper != null && dbHelper.getCategorizedTvChannelsCount() <= 0)
				{
					CategorizedFragment view = view();
					if (view != null)
					{
						view.showMessage(R.string.categoryHasNotChannels);
					}
				}
			}
		}
	}

	@Override
	public void onCategoriesListLoaded()
	{
		updateCategoriesView();
	}

	/**
	 * Displays the channels view for given category and requests its channels from
	 * the middleware.
	 * @param categoriesCursor Cursor pointing to the categories list.
	 * @param position Position of the category to show channels for.
	 */
	public void onCategorySelected(Cursor categoriesCursor, int position)
	{
		if (model != null)
		{
			// Stored first so a later onChannelsListLoaded compares against the newly selected
			// category.
			model.setCurrentCategoryPosition(position);
		}
		CategorizedFragment view = view();
		if (view != null)
		{
			// Clears the previous category's channels at once, before the request completes.
			view.setChannelsAdapter((StickyListHeadersAdapter) null);
		}
		requestChannelCategory(categoriesCursor, position, true);
	}

	@Override
	public void onChannelsListLoaded(int categoryId)
	{
		if (model != null)
		{
			DBHelper dbHelper = DBHelper.getInstance();
			// Channels are redrawn only in the ACTIVE state.
			if (dbHelper != null && model.getState() == ServiceModuleCategorizedTv.State.ACTIVE)
			{
				int currentCategoryId;
				Cursor categoriesCursor = dbHelper.getSimpleCategorizedTvCategoriesListCursor();
				currentCategoryId = getCategoryIdAt(categoriesCursor,
						model.getCurrentCategoryPosition());
				categoriesCursor.close();

				// Results for a category no longer selected are dropped, apart from the progress
				// reset below.
				if (categoryId == currentCategoryId)
				{
					// Update the channels view only if these channels are currently being viewed.
					updateChannelsView(currentCategoryId);
				}
			}
		}
		// Runs for every load result, so progress stops even when the loaded category is not
		// shown.
		CategorizedFragment view = view();
		if (view != null)
		{
			view.stopRefreshAnimation();
			view.hideProgress();
		}
	}

	@Override
	public void onChannelsListLoadingStart(boolean showProgressDialog)
	{
		if (showProgressDialog)
		{
			CategorizedFragment view = view();
			if (view != null)
			{
				view.showProgress();
			}
		}
	}

	/**
	 * Refreshes the list from the middleware.
	 */
	public void refreshChannelsList()
	{
		if (model != null)
		{
			DBHelper dbHelper = DBHelper.getInstance();
			if (dbHelper != null)
			{
				// The cursor can be closed right after the call, because requestChannelCategory
				// reads it only before returning.
				Cursor categoriesCursor = dbHelper.getSimpleCategorizedTvCategoriesListCursor();
				requestChannelCategory(categoriesCursor, model.getCurrentCategoryPosition(),
						false);
				categoriesCursor.close();
			}
		}
	}

	@Override
	public void unbindView()
	{
		// Cancels the pending reminder so no reload is requested after the view is unbound.
		resetChannelsView(view());
		super.unbindView();
	}
}
