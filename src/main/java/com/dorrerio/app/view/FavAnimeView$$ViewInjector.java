/*
 * Wires the five child views of a FavAnimeView to its fields and later clears them. inject looks
 * up each view by resource id in the source, casts it to the field's type and assigns it. reset
 * nulls the same fields. inject has to run before the fields are read, which FavAnimeView arranges
 * by calling ButterKnife.inject in onViewInflated.
 */
package com.dorrerio.app.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dorrerio.app.R;

public class FavAnimeView$$ViewInjector<T extends com.dorrerio.app.view.FavAnimeView>
  implements ButterKnife.Injector<T> {

    /**
     * Every lookup is required, so an id missing from the layout makes findRequiredView fail, and
     * the quoted field name appears in that failure's message.
     */
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The single view variable is reused for each id, and castView turns it into the field's
        // type, such as ImageView here.
        view = finder.findRequiredView(source, R.id.anime_image_fav, "field 'animeImageView'");
        target.animeImageView =
          finder.castView(view, R.id.anime_image_fav, "field 'animeImageView'");

        view = finder.findRequiredView(source, R.id.anime_name_fav, "field 'animeNameView'");
        target.animeNameView =
          finder.castView(view, R.id.anime_name_fav, "field 'animeNameView'");

        view = finder.findRequiredView(source, R.id.anime_genre_fav, "field 'animeGenreView'");
        target.animeGenreView =
          finder.castView(view, R.id.anime_genre_fav, "field 'animeGenreView'");
        view = finder.findRequiredView(source, R.id.desc_fav, "field 'animeDescView'");
        target.animeDescView =
          finder.castView(view, R.id.desc_fav, "field 'animeDescView'");

        view = finder.findRequiredView(source, R.id.anime_status_fav, "field 'animeStatusView'");
        target.animeStatusView =
          finder.castView(view, R.id.anime_status_fav, "field 'animeStatusView'");

    }

    /**
     * Nulls exactly the five fields that inject set, so the target stops holding references to
     * those views.
     */
    public void reset(T target) {

        target.animeImageView = null;
        target.animeNameView = null;
        target.animeGenreView = null;
        target.animeDescView = null;
        target.animeStatusView = null;
    }

}
