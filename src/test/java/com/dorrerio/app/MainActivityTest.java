/*
 * Drives MainActivity under Robolectric. anime() builds a launch intent with all six extras plus
 * "fromList", and start() creates and resumes the activity, drains the main looper and returns the
 * ListView that onCreate set as content. The tests check the row's texts, the reuse of a row for
 * another item, the intent started by a click and the loading of an image through Picasso.
 */
package com.dorrerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrerio.app.type.AnimeInfo;
import com.dorrerio.app.view.FavAnimeView;

import io.nlopez.smartadapters.adapters.MultiAdapter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // The tracker that MainActivity starts sends to a closed local port
        System.setProperty("myroitracking.server", "http://127.0.0.1:9");
    }

    /**
     * The extras come from the name: "Bebop" gives genres "Bebop genres", description "Bebop
     * story" and permalink "bebop".
     */
    private static Intent anime(String name, String image, String status) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("name", name).putExtra("genres", name + " genres")
                .putExtra("description", name + " story").putExtra("image", image)
                .putExtra("permalink", name.toLowerCase()).putExtra("status", status)
                .putExtra("fromList", true);
    }

    private static ListView start(Intent intent) {
        // setup() runs create, start and resume; idling the main looper then runs the work they
        // posted before the rows are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The content frame's first child is the ListView that onCreate passed to setContentView.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAnimeOfItsExtrasAsARow() {
        ListView list = start(anime("Bebop", "", "Completed"));
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertTrue(row instanceof FavAnimeView);
        assertEquals("Bebop", text(row, R.id.anime_name_fav));
        assertEquals("Bebop genres", text(row, R.id.anime_genre_fav));
        assertEquals("Bebop story", text(row, R.id.desc_fav));
        // The status is expected after a space and inside asterisks; a "Currently Airing" status
        // below is expected to show as empty.
        assertEquals(" *Completed*", text(row, R.id.anime_status_fav));

        // The list recycles the row for an anime with another status
        ((MultiAdapter) list.getAdapter()).setItems(List.of(
                new AnimeInfo("Frieren", "", "", "", "frieren", "Currently Airing")));
        // Passing the old row as convertView must return the same instance rebound, so binding has
        // to overwrite every field left from Bebop.
        assertTrue(row == list.getAdapter().getView(0, row, list));
        assertEquals("Frieren", text(row, R.id.anime_name_fav));
        assertEquals("", text(row, R.id.anime_status_fav));
        // An image of "" asks Picasso for nothing
        assertNull(((ImageView) row.findViewById(R.id.anime_image_fav)).getDrawable());

        // A launch without extras yields no rows.
        assertEquals(0, start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class))
                .getAdapter().getCount());
    }

    @Test
    public void clickOpensTheAnimeInMainActivity() {
        ListView list = start(anime("Bebop", "", "Completed"));
        List<Integer> actions = new ArrayList<>();
        ((MultiAdapter) list.getAdapter()).setViewEventListener(
                (action, item, position, view) -> actions.add(action));
        // A row built with a null convertView picks up the listener that was just set.
        View row = list.getAdapter().getView(0, null, list);
        row.performClick();
        assertEquals(List.of(1000), actions);

        // The click is expected to start MainActivity again with FLAG_ACTIVITY_CLEAR_TOP and the
        // anime's extras, including "fromList".
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP,
                next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals("bebop", next.getStringExtra("permalink"));
        assertTrue(next.getBooleanExtra("fromList", false));
        // Starting the activity from that intent must rebuild the same row from the extras.
        assertEquals("Bebop story", text(start(next).getChildAt(0), R.id.desc_fav));
    }

    @Test
    public void loadsTheImageThroughPicasso() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        ImageView image = (ImageView) start(anime("Bebop", "file://" + png.getPath(), ""))
                .getChildAt(0).findViewById(R.id.anime_image_fav);
        // Picasso decodes off the main thread, so each of up to 100 rounds sleeps 50 ms, then
        // advances the main looper 250 ms to deliver the result.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertNotNull(image.getDrawable());
    }
}
