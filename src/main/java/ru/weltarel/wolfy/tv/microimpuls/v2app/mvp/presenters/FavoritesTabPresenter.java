package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.FavoritesFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.StickyListHeadersListViewAdapterWithoutHeaders;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnFavoritesListModifyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

/**
 * A Presenter containing the logic for controlling the {@link FavoritesFragment} UI.
 * It displays the list of user's favorite channels.
 */
public class FavoritesTabPresenter extends
		BasePresenter<ServiceModuleCommon, FavoritesFragment>
{
	/**
	 * Reference to the app. context.
	 */
	private Application application;

	/**
	 * Constructor
	 */
	FavoritesTabPresenter(Application application)
	{
		this.application = application;
	}

	/**
	 * Shows an empty list.
	 */
	private void showEmptyList()
	{
		FavoritesFragment view = view();
		if (view != null)
		{
			view.showEmptyList(0L);
		}
	}

	/**
	 * First clears the list, then updates it.
	 */
	private void refreshList()
	{
		// Clearing first removes stale rows even when the new adapter is empty. In that case only
		// showNoChannels is called and no adapter is set.
		FavoritesFragment view = view();
		if (view != null)
		{
			view.clearList();
		}
		updateList();
	}

	/**
	 * Shows given adapter. If items count is positive.
	 */
	private void updateList()
	{
		FavoritesFragment view = view();
		if (view != null)
		{
			StickyListHeadersListViewAdapterWithoutHeaders listAdapter = createChannelsAdapter();
			// An empty favorites list shows the no-channels state instead of an adapter.
			if (listAdapter.getCount() > 0)
			{
				view.setChannelsAdapter(listAdapter);
			}
			else
			{
				view.showNoChannels();
			}
		}
	}

	/**
	 * Creates an adapter for displaying channels in the list.
	 */
	private StickyListHeadersListViewAdapterWithoutHeaders createChannelsAdapter()
	{
		//noinspection UnnecessaryLocalVariable
		FasterBaseAdapter.FasterAdapterDataSource adapterDataSource = new FasterBaseAdapter.FasterAdapterDataSource()
		{
			@Override
			public Cursor getRowById(long id)
			{
				// The row _id from getRowIds is concatenated as a decimal number.
				Cursor result;
				DBHelper dbInstance = DBHelper.getInstance();
				if (dbInstance != null)
				{
					result = dbInstance.rawQuery("SELECT * FROM channels WHERE _id = "
							+ Long.toString(id), null);
				}
				else
				{
					// Return an empty cursor instead of null.
					result = new MatrixCursor(new String[]{"_id"});
				}
				return result;
			}

			@Override
			public Cursor getRowIds()
			{
				Cursor result;
				DBHelper dbInstance = DBHelper.getInstance();
				if (dbInstance != null)
				{
					// Row ids come from the join of channels with favorites.
					result = dbInstance.getChannelsFavoritesJoin();
				}
				else
				{
					// Return an empty cursor instead of null.
					result = new MatrixCursor(new String[]{"_id"});
				}
				return result;
			}
		};

		return new StickyListHeadersListViewAdapterWithoutHeaders(application,
				adapterDataSource, AppVariables.isSettingsChannelsIconsCacheEnabled());
	}

	@Override
	protected void initView()
	{
		// Nothing is drawn unless the fragment is attached.
		FavoritesFragment view = view();
		if (view != null && view.isAdded())
		{
			// Until channels and categories are ACTIVE an empty list is shown. The database-loaded
			// event below fills it later.
			if (model == null
					|| model.getChannelsAndCategoriesStatus() != ServiceModuleCommon.State.ACTIVE)
			{
				showEmptyList();
			}
			else
			{
				refreshList();
			}
		}
	}

	/**
	 * Refreshes the list when the favorites list has been modified.
	 */
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(OnFavoritesListModifyEvent event)
	{
		// ThreadMode.MAIN delivers on the main thread, so the view may be touched. A missing view
		// is tolerated by refreshList.
		refreshList();
	}

	/**
	 * An Event receiver which refreshes the channels UI View.
	 */
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(OnChannelsListDatabaseEntriesUpdatedEvent event)
	{
		refreshList();
	}

	/**
	 * A handler for the 'channels and categories database loaded' event.
	 */
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onChannelsDatabaseLoadedEvent(OnChannelsAndCategoriesListStateSetsActiveEvent event)
	{
		// Refreshes without checking the model state; the list is rebuilt from the database.
		refreshList();
	}

}
