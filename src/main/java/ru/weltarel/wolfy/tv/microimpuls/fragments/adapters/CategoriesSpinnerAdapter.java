/*
 * Adapts category rows for a spinner. The closed spinner shows a row from the
 * transparent-background layout built in newView, while dropdown entries use the regular row
 * layout. Both show the category name and an icon tinted with the category's hex color.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;

public class CategoriesSpinnerAdapter extends FasterBaseAdapter {
	private final Context ownerContext;
	private int rowLayout;
	private final int transparentRowLayout;

	public CategoriesSpinnerAdapter(Context context, FasterAdapterDataSource dataSource) {
		super(context, dataSource);

		ownerContext = context;
		transparentRowLayout = R.layout.categories_spinner_row_transparent_bg;
		rowLayout = R.layout.categories_spinner_row;
	}

	private static class CategoryViewHolder {
		TextView    nameView;
		ImageView   iconView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		CategoryViewHolder holder = (CategoryViewHolder) view.getTag();

		String categoryName = cursor.getString(cursor.getColumnIndex("name"));
		holder.nameView.setText(categoryName);
		// Selecting the text lets a marquee-ellipsized TextView scroll a long name.
		holder.nameView.setSelected(true);

		String categoryColor = cursor.getString(cursor.getColumnIndex("color"));
		int color;
		try {
			// The stored color lacks the leading #, e.g. "FF8800". A value that parseColor rejects
			// is shown in yellow and logged as a warning instead of failing the row.
			color = Color.parseColor("#" + categoryColor);
		}catch (IllegalArgumentException e) {
			color = Color.YELLOW;
			SentryLogger.captureException(e, SentryLogger.ErrorLevel.WARNING, "Color category incorrect " + categoryColor);
		}

		holder.iconView.setColorFilter(color);
	}

	@Override
	public View getDropDownView(int position, View view, ViewGroup container) {
		// A view is inflated only when none is recycled. The holder is rebuilt and re-tagged on
		// every call, then the work goes to getView with this view as the recycled one.
		if (view == null) {
			view = LayoutInflater.from(ownerContext).inflate(rowLayout, container, false);
		}

		CategoryViewHolder holder = new CategoryViewHolder();

		holder.nameView = (TextView) view.findViewById(R.id.categoryRowName);
		holder.iconView = (ImageView) view.findViewById(R.id.categoryRowIcon);

		view.setTag(holder);

		return getView(position, view, container);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup container) {
		CategoryViewHolder holder = new CategoryViewHolder();
		View view = LayoutInflater.from(context).inflate(transparentRowLayout, container, false);

		holder.nameView = (TextView) view.findViewById(R.id.categoryRowName);
		holder.iconView = (ImageView) view.findViewById(R.id.categoryRowIcon);

		view.setTag(holder);

		return view;
	}
}
