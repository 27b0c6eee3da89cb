/*
 * Shows one program's details: the channel icon and name, a preview image, the title, the time and
 * the description. Unlike the other fragments here, it extends the platform android.app.Fragment.
 * setChannelInfo needs the views that onCreateView looks up, so it is valid only after the view
 * exists. The channel icon is loaded through IconViewWorker, and the preview image through
 * Picasso.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;

public class ProgramInfoViewFragment extends Fragment {

    ImageView previewImage;
    ImageView channelImageCh;

    TextView channelNameTextViewCh;
    TextView programName;
    TextView programTimeView;
    TextView description;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.program_info_layout, container, false);

        channelImageCh = (ImageView) v.findViewById(R.id.channelImageCh);
        previewImage = (ImageView) v.findViewById(R.id.previewImage);

        channelNameTextViewCh = (TextView) v.findViewById(R.id.channelNameTextViewCh);

        programName = (TextView) v.findViewById(R.id.programName);
        programTimeView = (TextView) v.findViewById(R.id.programTime);
        description = (TextView) v.findViewById(R.id.subscription);

        return v;
    }

    public void setProgramRowId(long rowId) {

    }

    public void setChannelInfo(String channelIconUrl, String channelName, String programDescription,
                               String programName, String previewUrl, String programTime) {

        // The channel icon and name are shown together only when both the name and the icon URL
        // are non-empty. Otherwise both are hidden with GONE, so they take no space.
        if (!TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(channelIconUrl)) {
            new IconViewWorker(getActivity(), false).setDefaultImage(R.drawable.banner)
                    .setIconFromCacheOrReload(channelImageCh, channelIconUrl);

            channelNameTextViewCh.setText(channelName);
            channelImageCh.setVisibility(View.VISIBLE);
            channelNameTextViewCh.setVisibility(View.VISIBLE);
        } else {
            channelImageCh.setVisibility(View.GONE);
            channelNameTextViewCh.setVisibility(View.GONE);
        }
        // When previewUrl is empty, nothing is loaded and the image view keeps whatever it showed
        // before.
        downloadWithPicasso(previewImage, previewUrl);
        this.programName.setText(programName);
        programTimeView.setText(programTime);
        description.setText(programDescription);
    }

    private void downloadWithPicasso(final ImageView imageView, String imageUrl) {

        // Skipped when the fragment is detached, since Picasso needs the activity as its context.
        if (getActivity() == null || imageView == null)
            return;

        final Callback imageLoadCallback = new Callback() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                // A failed load is only logged at verbose level, and the view is left as it was.
                Log.v("Picasso", "Could not fetch image");
            }
        };

        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.with(getActivity())
                    .load(imageUrl)
                    .into(imageView, imageLoadCallback);
        }
    }

}
