/*
 * Shows at most one anime as a list row. onCreate first records a tracker session, then makes a
 * bare ListView the whole content. It builds one AnimeInfo from the launching intent's extras when
 * a "name" extra is present, and lets SmartAdapter bind the list, mapping each AnimeInfo to a
 * FavAnimeView row.
 */
package com.dorrerio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.dalrira.myroitracking.Tracker;
import com.dorrerio.app.type.AnimeInfo;
import com.dorrerio.app.view.FavAnimeView;

import java.util.ArrayList;
import java.util.List;

import io.nlopez.smartadapters.SmartAdapter;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.initTracker(getApplicationContext()).trackSession("MainActivity");

        ListView list = new ListView(this);
        setContentView(list);

        // The anime handed in by FavAnimeView's click, if any
        List<AnimeInfo> items = new ArrayList<>();
        Intent intent = getIntent();
        // Only "name" is checked, so any other extra that is missing reaches AnimeInfo as null.
        if (intent.hasExtra("name")) {
            items.add(new AnimeInfo(intent.getStringExtra("name"), intent.getStringExtra("genres"),
                    intent.getStringExtra("description"), intent.getStringExtra("image"),
                    intent.getStringExtra("permalink"), intent.getStringExtra("status")));
        }
        // With no "name" extra the item list stays empty and the adapter reports a count of 0, as
        // MainActivityTest checks.
        SmartAdapter.items(items).map(AnimeInfo.class, FavAnimeView.class).into(list);
    }
}
