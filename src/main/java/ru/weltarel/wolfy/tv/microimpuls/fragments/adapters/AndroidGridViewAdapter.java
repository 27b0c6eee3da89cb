/*
 * Grid variant of the channel list: it reuses the parent's inflater and constructor wiring but
 * inflates card views. Each card shows the channel name, an HTML program summary with a bold start
 * time, a progress bar driven by its secondary progress, and a preview image. newView tags each
 * card with a holder and bindView casts that tag back, so cards must come from newView. The cache
 * flag goes both to the parent and to the image loader created on every bind.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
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

public class AndroidGridViewAdapter extends ChannelsListAdapter {
	private final int cardLayoutRes = R.layout.card_channel;
	private final boolean offlineCache;
	/**
	 * Formats in the device's default time zone.
	 */
	private final SimpleDateFormat startTimeFormat = new SimpleDateFormat("HH:mm");

	private static class GridViewHolder {
		TextView    channelName;
		TextView    programName;
		ProgressBar progressBar;
		ImageView   channelImage;
	}

	public AndroidGridViewAdapter(Context context, FasterBaseAdapter.FasterAdapterDataSource dataSource, boolean cache) {
		super(context, dataSource, cache);
		offlineCache = cache;
	}

	/**
	 * Times are epoch seconds, hence the multiply by 1000. With positive times and the name "News"
	 * this gives "<b>18:00</b>  News" with two spaces. An empty name leaves only the bold time,
	 * and a zero or negative time leaves only the name.
	 */
	private String buildProgramSummary(String programName, long programBegin, long programEnd) {
		StringBuilder programSummary = new StringBuilder();

		if (programBegin > 0 && programEnd > 0) {
			programSummary.append("<b>");
			programSummary.append(startTimeFormat.format(new Date(programBegin * 1000)));
			programSummary.append("</b>");

			if (!programName.equals("")) {
				programSummary.append("  ");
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
		GridViewHolder holder = (GridViewHolder) view.getTag();

		// Only the first row of the given cursor is read, and the cursor is closed right after, so
		// nothing may read it once bindView returns.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			String channelName = cursor.getString(cursor.getColumnIndex("channelName"));
			String programName = cursor.getString(cursor.getColumnIndex("programName"));
			long programBegin  = cursor.getLong(cursor.getColumnIndex("programBeginTime"));
			long programEnd    = cursor.getLong(cursor.getColumnIndex("programEndTime"));
			String previewUrl  = cursor.getString(cursor.getColumnIndex("program_preview_url"));

			cursor.close();

			String programSummary = buildProgramSummary(programName, programBegin, programEnd);
			// Both values are in seconds: a one-hour program (3600) bound 15 minutes in gets 900,
			// a quarter of the bar. The secondary progress track is used rather than the primary
			// one.
			int programProgressMax = (int) (programEnd - programBegin);
			int programProgress = (int) (nowSeconds - programBegin);

			holder.channelName.setText(channelName);
			// FROM_HTML_MODE_LEGACY exists only from Android N; older versions use the
			// single-argument fromHtml.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				holder.programName.setText(Html.fromHtml(programSummary, Html.FROM_HTML_MODE_LEGACY));
			else
				holder.programName.setText(Html.fromHtml(programSummary));
			holder.progressBar.setMax(programProgressMax);
			holder.progressBar.setSecondaryProgress(programProgress);

			// Each bind makes a fresh loader with the banner as its default. Without a preview URL
			// the banner is set directly, so a recycled card does not keep the previous image.
			if (previewUrl != null && !"".equals(previewUrl)) {
				IconViewWorker worker = new IconViewWorker(context.getApplicationContext(), offlineCache);

				worker.setDefaultImage(R.drawable.banner);
				worker.setIconFromCacheOrReload(holder.channelImage, previewUrl);
			} else {
				holder.channelImage.setImageResource(R.drawable.banner);
			}
		}
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Cursor getItem(int position) {
		// The base item is cast, so it must be a Cursor or this throws ClassCastException.
		return (Cursor) super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public View newView(Context context, Cursor data, ViewGroup container) {
		// Uses the inflater inherited from ChannelsListAdapter; the holder tag set below is what
		// bindView casts back.
		View rowView                       = inflater.inflate(cardLayoutRes, container, false);
		AndroidGridViewAdapter.GridViewHolder holder = new AndroidGridViewAdapter.GridViewHolder();

		holder.channelName  = (TextView) rowView.findViewById(R.id.channelName);
		holder.programName  = (TextView) rowView.findViewById(R.id.programName);
		holder.channelImage = (ImageView) rowView.findViewById(R.id.channelImage);
		holder.progressBar  = (ProgressBar) rowView.findViewById(R.id.progressBar);

		rowView.setTag(holder);

		return rowView;
	}
}
