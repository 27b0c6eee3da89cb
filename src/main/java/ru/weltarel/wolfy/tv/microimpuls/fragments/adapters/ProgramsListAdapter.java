/*
 * Binds program guide rows with the start time, title and rating text. Depending on the current
 * time and recording state, it also shows a progress bar and a play icon. getView positions the
 * shared cursor at the row and passes it to bindView, calling newView only when no view is
 * recycled. A read-only adapter hides the play icon and makes every row non-clickable, whatever
 * its state.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.R;

public class ProgramsListAdapter extends FasterBaseAdapter {
	private static class ProgramViewHolder {
		TextView startTime;
		TextView programName;
		ProgressBar progressBar;
		ImageView playIcon;
		TextView ratingView;
	}
	private final Context context;
	private final int layoutRes = R.layout.layout_programs_list_item;
	protected LayoutInflater mInflater;
	/**
	 * Set only through the three-argument constructor; false otherwise.
	 */
	private boolean readOnly = false;

	public ProgramsListAdapter(Context context, FasterAdapterDataSource dataSource) {
		super(context, dataSource);

		this.context = context;
		mInflater = LayoutInflater.from(this.context);
	}

	public ProgramsListAdapter(Context context, FasterAdapterDataSource dataSource, boolean readOnly) {
		this(context, dataSource);
		this.readOnly = readOnly;
	}

	/**
	 * Strict bounds: with begin 1000 and end 2000 (seconds), the times 1000 and 2000 are not
	 * airing and 1500 is.
	 */
	private boolean isAiring(long currentTime, long programBegin, long programEnd) {
		return (currentTime > programBegin && currentTime < programEnd);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// A null cursor, or one past its last row, leaves the view as it was.
		if (cursor == null || cursor.isAfterLast()) return;

		ProgramsListAdapter.ProgramViewHolder holder = (ProgramsListAdapter.ProgramViewHolder) view.getTag();

		final String programName  = cursor.getString(cursor.getColumnIndex("programName"));
		final long   programBegin = cursor.getLong(cursor.getColumnIndex("programBeginTime"));
		final long   programEnd   = cursor.getLong(cursor.getColumnIndex("programEndTime"));
		final int    hasRecord    = cursor.getInt(cursor.getColumnIndex("hasRecord"));
		final String programUrl   = cursor.getString(cursor.getColumnIndex("url"));
		final String programRating = cursor.getString(cursor.getColumnIndex("programRating"));

		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		timeFormat.setTimeZone(TimeZone.getDefault());
		Date currentDate = new Date();
		long currentTime = currentDate.getTime() / 1000;

		// The rating is passed as a format argument to the string resource.
		holder.ratingView.setText(context.getString(R.string.programRatingTextField, programRating));
		holder.programName.setText(programName);
		// Begin is in seconds, while DateFormat.format(Object) reads a Number as milliseconds,
		// hence the multiply by 1000.
		holder.startTime.setText(timeFormat.format(programBegin * 1000));

		// Three states. Airing shows a yellow play icon and progress; for example 1500 in a
		// 1000–2000 program is 500 of 1000. A recording with a non-empty URL shows an untinted
		// play icon. Anything else hides the icon but keeps its space (INVISIBLE) and marks the
		// row clickable.
		if (isAiring(currentTime, programBegin, programEnd)) {
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.progressBar.setMax((int) (programEnd - programBegin));
			holder.progressBar.setProgress((int) (currentTime - programBegin));
			holder.playIcon.setColorFilter(Color.YELLOW);
			holder.playIcon.setVisibility(View.VISIBLE);
			view.setClickable(false);
		} else if (hasRecord != 0 && !programUrl.equals("")) {
			holder.playIcon.clearColorFilter();
			holder.playIcon.setVisibility(View.VISIBLE);
			holder.progressBar.setVisibility(View.GONE);
			view.setClickable(false);
		} else {
			holder.playIcon.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.GONE);
			view.setClickable(true);
		}

		// Applied last, so it overrides whichever state was set above.
		if (readOnly) {
			view.setClickable(false);
			holder.playIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public Object getItem(int position) {
		// Moves the shared cursor and returns that same object, so a later move by getView or
		// another getItem changes what the caller sees.
		mRowIds.moveToPosition(position);

		return mRowIds;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Binding uses the adapter's own context field. With no cursor, convertView is returned as
		// given, which may be null.
		if (mRowIds != null) {
			mRowIds.moveToPosition(position);
			View rv = convertView;
			if (rv == null) {
				rv = newView(context, mRowIds, parent);
			}
			bindView(rv, context, mRowIds);
			return rv;
		}
		return convertView;
	}

	@Override
	public View newView(Context context, Cursor data, ViewGroup container) {
		// The holder tag set here is what bindView casts back.
		View rowView                             = mInflater.inflate(layoutRes, container, false);
		ProgramsListAdapter.ProgramViewHolder holder = new ProgramsListAdapter.ProgramViewHolder();

		holder.startTime   = (TextView) rowView.findViewById(R.id.programStartTime);
		holder.programName = (TextView) rowView.findViewById(R.id.programName);
		holder.progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar);
		holder.playIcon    = (ImageView) rowView.findViewById(R.id.playStream);
		holder.ratingView = (TextView)rowView.findViewById(R.id.programRatingTextView);

		rowView.setTag(holder);

		return rowView;
	}
}
