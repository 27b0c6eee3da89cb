/*
 * Binds channel list rows: each shows the channel icon and name, a "start - end - title" summary
 * of the current program and a bar for how far it has run. An archive icon is tinted by recording
 * state, and tapping it posts a sticky bus event carrying the channel id. One icon loader and one
 * time formatter are made in the constructor and shared by every row. Subclasses reuse the
 * protected inflater.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestProgramShowStickyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class ChannelsListAdapter extends FasterBaseAdapter {
	private final boolean archiveEnabled      = false;
	private final IconViewWorker iconWorker;
	protected final LayoutInflater inflater;
	private final int layoutRes;
	private final SimpleDateFormat timeFormat;

	public ChannelsListAdapter(Context context, FasterAdapterDataSource dataSource, boolean cacheEnabled) {
		super(context, dataSource);

		inflater = LayoutInflater.from(context);
		layoutRes = R.layout.layout_channels_list_item;
		timeFormat = new SimpleDateFormat("HH:mm");
		// Captures the default time zone at construction time.
		timeFormat.setTimeZone(Calendar.getInstance().getTimeZone());

		// Keeps the application context rather than the given one. cacheEnabled decides whether
		// each image is first tried from cache only.
		iconWorker = new IconViewWorker(context.getApplicationContext(), cacheEnabled);
	}

	private static class ChannelViewHolder {
		ImageView   icon;
		TextView    channelName;
		TextView    programName;
		ProgressBar progressBar;
		ImageView   archiveIcon;
	}

	/**
	 * With positive times and the name "News" this gives "18:00 - 19:00 - News". An empty name
	 * drops the trailing separator, and a zero or negative time leaves only the name.
	 */
	private String buildProgramSummary(String programName, long programBegin, long programEnd) {
		StringBuilder programSummary = new StringBuilder();

		if (programBegin > 0 && programEnd > 0) {
			programSummary.append(timeFormat.format(new Date(programBegin * 1000)));
			programSummary.append(" - ");
			programSummary.append(timeFormat.format(new Date(programEnd * 1000)));

			if (!programName.equals("")) {
				programSummary.append(" - ");
			}
		}

		if (!"".equals(programName)) {
			programSummary.append(programName);
		}

		return programSummary.toString();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Calendar currentTime = Calendar.getInstance();
		long nowSeconds = currentTime.getTimeInMillis() / 1000;
		ChannelViewHolder holder = (ChannelViewHolder) view.getTag();

		// Reads just the first row and closes the cursor, so the cursor is used up by this call.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			final int channelId     = cursor.getInt(cursor.getColumnIndex("channelId"));
			String channelName 		= cursor.getString(cursor.getColumnIndex("channelName"));
			String programName 		= cursor.getString(cursor.getColumnIndex("programName"));
			long programBegin  		= cursor.getLong(cursor.getColumnIndex("programBeginTime"));
			long programEnd    		= cursor.getLong(cursor.getColumnIndex("programEndTime"));
			int hasRecord      		= cursor.getInt(cursor.getColumnIndex("has_record"));
			String channelIconUrl 	= cursor.getString(cursor.getColumnIndex("icon"));
			// channelId is captured as final, so the listener posts the id of the row bound last;
			// rebinding a recycled view replaces the listener.
			holder.archiveIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BusProvider.postStickyDefault(new RequestProgramShowStickyEvent(channelId));
				}
			});
			cursor.close();

			String programSummary = buildProgramSummary(programName, programBegin, programEnd);

			// Elapsed seconds on a scale of the program length, e.g. 1800 of 3600 fills half the
			// bar.
			holder.progressBar.setMax((int) (programEnd - programBegin));
			holder.progressBar.setProgress((int) (nowSeconds - programBegin));
			holder.channelName.setText(channelName);
			holder.programName.setText(programSummary);

			// Tint order: a recording (has_record equal to 1) leaves the icon untinted, a start
			// time of zero or less greys it, and any other program gets the yellow tint.
			if (hasRecord == 1) {
				holder.archiveIcon.setColorFilter(null);
			} else if (programBegin <= 0) {
				holder.archiveIcon.setColorFilter(Color.GRAY);
			} else {
				holder.archiveIcon.setColorFilter(Color.parseColor("#F7E650"));
			}

			// An empty or null URL shows the blank channel icon, so a recycled row loses the old
			// channel's image.
			if (TextUtils.isEmpty(channelIconUrl)) {
				holder.icon.setImageResource(R.drawable.channel_blank_icon);
			} else {
				iconWorker.setIconFromCacheOrReload(holder.icon, channelIconUrl);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor data, ViewGroup container) {
		// Builds one holder per inflated row and stores it as the tag that bindView casts back.
		View rowView                       = inflater.inflate(layoutRes, container, false);
		ChannelsListAdapter.ChannelViewHolder holder = new ChannelsListAdapter.ChannelViewHolder();

		holder.icon        = (ImageView) rowView.findViewById(R.id.channelIcon);
		holder.channelName = (TextView) rowView.findViewById(R.id.channelName);
		holder.programName = (TextView) rowView.findViewById(R.id.programName);
		holder.progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar);
		holder.archiveIcon = (ImageView) rowView.findViewById(R.id.hasArchiveIcon);

		rowView.setTag(holder);

		return rowView;
	}
}
