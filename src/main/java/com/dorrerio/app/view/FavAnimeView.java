/*
 * Shows one favourite anime entry as a list row and opens its details when the row is tapped. Once
 * the layout from getLayoutId is inflated, onViewInflated binds the child view fields and sets row
 * layout params. bind then fills those fields from an AnimeInfo, so it depends on inflation having
 * run first. A click reports action 1000 to listeners and starts MainActivity with the item's
 * fields as extras.
 */
package com.dorrerio.app.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorrerio.app.MainActivity;
import com.dorrerio.app.R;
import com.dorrerio.app.type.AnimeInfo;
import com.squareup.picasso.Picasso;

import io.nlopez.smartadapters.views.BindableFrameLayout;

public class FavAnimeView extends BindableFrameLayout<AnimeInfo> {

    @InjectView(R.id.anime_image_fav) ImageView animeImageView;
    @InjectView(R.id.anime_name_fav) TextView animeNameView;
    @InjectView(R.id.anime_genre_fav) TextView animeGenreView;
    @InjectView(R.id.desc_fav) EllipsizedTextView animeDescView;
    @InjectView(R.id.anime_status_fav) TextView animeStatusView;



    public FavAnimeView(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_anime_fav;
    }

    @Override
    public void onViewInflated() {
        ButterKnife.inject(this);
        // List-style params make the row fill its parent's width and let its height follow the
        // content.
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void bind(final AnimeInfo item) {
        animeNameView.setText(TextUtils.concat(item.getName()));
        // Only the exact, case-sensitive status "Completed" shows the marker. Any other value,
        // null included, clears the text, so a reused row does not keep an earlier item's marker.
        if("Completed".equals(item.getStatus())){
            animeStatusView.setText(" *Completed*");
        } else {
            animeStatusView.setText("");
        }
        animeGenreView.setText(TextUtils.concat(item.getGenres()));
        animeDescView.setText(item.getDescription());


        // A non-empty image, or a null one, goes to Picasso for an asynchronous load. An empty
        // string instead cancels any pending load for this ImageView and blanks it, so a late
        // earlier request cannot fill it.
        if(!"".equals(item.getImage())){
            Picasso.with(getContext())
                    .load(item.getImage())
                    .into(animeImageView);
        } else {
            Picasso.with(getContext()).cancelRequest(animeImageView);
            animeImageView.setImageDrawable(null);
        }

        // Set a click listener
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send the event to the subscribers
                notifyItemAction(1000);
                Intent intent = new Intent(getContext(), MainActivity.class);
                Bundle extras = new Bundle();
                extras.putString("name", item.getName());
                extras.putString("genres", item.getGenres());
                extras.putString("description", item.getDescription());
                extras.putString("image", item.getImage());
                extras.putString("permalink", item.getPermalink());
                extras.putString("status", item.getStatus());
                extras.putBoolean("fromList", true);
                // CLEAR_TOP brings an existing MainActivity in the task to the front and finishes
                // the activities above it, instead of stacking a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(extras);
                getContext().startActivity(intent);
            }
        });



    }
}
