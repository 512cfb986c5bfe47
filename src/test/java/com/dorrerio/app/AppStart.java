package com.dorrerio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start: Robolectric plays the phone. Mounts external storage, starts MainActivity as
 * the launcher does (with an anime's extras when -Danime.name=... is given), waits for the
 * tracker's sends and prints the rows shown. Not a test: plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (System.getProperty("anime.name") != null) {
            for (String key : new String[] {"name", "genres", "description", "image", "permalink", "status"}) {
                intent.putExtra(key, System.getProperty("anime." + key, ""));
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The tracker waits 5 s for a referrer, then sends on threads of its own
        long waitUntil = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < waitUntil || trackerBusy()) {
            Thread.sleep(100);
        }

        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MainActivity shows " + list.getChildCount() + " row(s)");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("row " + (i + 1) + ": " + text(row, R.id.anime_name_fav)
                    + text(row, R.id.anime_status_fav) + " | " + text(row, R.id.anime_genre_fav)
                    + " | " + text(row, R.id.desc_fav));
        }
    }

    private static boolean trackerBusy() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith("com.dalrira.myroitracking")));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
