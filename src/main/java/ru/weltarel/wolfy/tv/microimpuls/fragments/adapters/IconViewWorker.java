/*
 * Loads an image URL into an ImageView through Picasso. With cache-first on, it tries the cache
 * with network access off and falls back to a normal load if that fails. With it off it loads
 * straight away, using the default drawable as placeholder and error image. Paths starting with a
 * slash get the client base URL prepended first.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.ClientIdHelper;
import ru.weltarel.wolfy.tv.microimpuls.R;

public class IconViewWorker {
	private final boolean cacheFirst;
	private final Context context;
	/**
	 * Used as placeholder and error image; each load reads it at that moment, so setDefaultImage
	 * must come before loading.
	 */
	private int defaultImageRes = R.drawable.channel_blank_icon;

	public IconViewWorker(Context context, boolean cacheFirst) {
		this.context = context;
		this.cacheFirst = cacheFirst;
	}

	/**
	 * Exceptions thrown while starting a load are logged, not rethrown: IllegalArgumentException
	 * only at debug level, anything else as an error.
	 */
	private void loadWithFallback(final ImageView imageView, final String url) {
		try {
			if (cacheFirst) {
				loadFromCacheOnly(imageView, url);
			} else {
				loadWithPlaceholder(imageView, url);
			}
		} catch (IllegalArgumentException e) { // то бывает если вьюха спрйта уже уничтожена
			//TODO: разобраться в чем дело. Пока скипаем это исключение
			SentryLogger.debugCapture("ImageView destroyed before loading done " + e.getMessage());
		} catch (Exception e) {
			SentryLogger.captureException(e, SentryLogger.ErrorLevel.ERROR, "Error loading image");
		}
	}

	private void loadFromCacheOnly(final ImageView imageView, final String url) {
		if (context == null || imageView == null) {
			return;
		}

		Picasso.with(context).load(url).networkPolicy(NetworkPolicy.OFFLINE).into(imageView, new Callback() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onError() {
				// Cache miss: retry over the network with placeholder and error image.
				loadWithPlaceholder(imageView, url);
			}
		});
	}

	private void loadWithPlaceholder(ImageView imageView, String url) {
		if (context == null || imageView == null) {
			return;
		}

		Callback callback = new Callback() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onError() {
				Log.v("Picasso","Could not fetch image");
			}
		};

		// An empty URL shows the default image directly.
		if (TextUtils.isEmpty(url)) {
			Picasso.with(context).load(defaultImageRes).into(imageView, callback);
		} else {
			Picasso.with(context).
					load(url).
					error(defaultImageRes).
					placeholder(defaultImageRes).
					into(imageView, callback);
		}
	}

	/**
	 * Returns this so the call can be chained before setIconFromCacheOrReload.
	 */
	public IconViewWorker setDefaultImage(@DrawableRes int imageRes) {
		defaultImageRes = imageRes;

		return this;
	}

	public void setIconFromCacheOrReload(ImageView imageView, String url) {
		// A null view, or a null or empty URL, leaves the view untouched with whatever image it
		// had.
		if (imageView == null || url == null || "".equals(url)) {
			return;
		}

		// E.g. "/logo.png" becomes the base URL followed by "/logo.png". Absolute URLs pass
		// through as they are, and so does any URL when the base is empty.
		if (url.startsWith("/") && !"".equals(ClientIdHelper.getBaseUrl())) {
			url = ClientIdHelper.getBaseUrl() + url;
		}

		loadWithFallback(imageView, url);
	}
}
