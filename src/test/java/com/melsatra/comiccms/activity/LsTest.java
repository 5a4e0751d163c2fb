/*
 * Tests the reading history on its own screen and on the "my" page strip. `saveLs` writes one JSON
 * file per comic under ls/ and sets its modification time, which decides the order. Both lists
 * must put the newest entry first and show the saved chapter index plus one. A tap on a row must
 * open vwcomic straight into reading. The history screen's clear button must empty the list and
 * delete the folder.
 */
package com.melsatra.comiccms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melsatra.comiccms.AppTestSupport;
import com.melsatra.comiccms.R;
import com.melsatra.comiccms.Uitl.FileStorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class LsTest extends AppTestSupport {

    /** Writes ls/<title>.comic with the fields vwchapter saves every 500 ms while reading. */
    private static void saveLs(String title, String id, int chapter, long modified) throws Exception {
        // "this" is a zero-based chapter index stored as a string; the list shows it plus one, so
        // 4 becomes "看到:5章" and 2 becomes "看到:3章".
        JSONObject o = new JSONObject().put("title", title).put("pic", "http://app.comichost.example/img/cover/" + id)
                .put("uptext", "连载中").put("id", id).put("this", String.valueOf(chapter)).put("count", "3").put("imgposition", 2);
        new FileStorageUtils(RuntimeEnvironment.getApplication()).writeFile("ls/" + title + ".comic", o.toString());
        // The modification time sets the list order; the assert fails if the filesystem refuses
        // the new time.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ls/" + title + ".comic").setLastModified(modified));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Drains intents already queued, so the intent checked next belongs to this click.
     */
    private static void assertOpensReader(Activity a, View row, String cid) {
        while (shadowOf(a).getNextStartedActivity() != null) ;
        row.findViewById(R.id.click).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(vwcomic.class.getName(), i.getComponent().getClassName());
        assertEquals(cid, i.getStringExtra("cid"));
        // The history row asks the detail screen to go straight to reading.
        assertTrue(i.getBooleanExtra("direct_to_read", false));
    }

    @Test
    public void historyScreenListsNewestFirstReadsOnClearsAndCloses() throws Exception {
        long now = System.currentTimeMillis();
        // Set a minute older than the next entry, so it must appear second.
        saveLs("龙之战记", "1", 1, now - 60000);
        saveLs("Dragon Road", "2", 4, now);
        ls a = Robolectric.buildActivity(ls.class).setup().get();
        RecyclerView list = a.findViewById(R.id.lslist);
        idle(100);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Dragon Road", text(list.getChildAt(0), R.id.title));
        assertEquals("看到:5章", text(list.getChildAt(0), R.id.lsjl));
        assertEquals("龙之战记", text(list.getChildAt(1), R.id.title));
        assertOpensReader(a, list.getChildAt(0), "2");

        // Clearing empties the adapter and deletes the whole ls folder, not just its files.
        a.findViewById(R.id.clear).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(new FileStorageUtils(a).isFileExists("ls"));
        a.findViewById(R.id.end).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void myPageStripShowsHistoryAndReadsOn() throws Exception {
        long now = System.currentTimeMillis();
        saveLs("星河旅人", "4", 0, now - 60000);
        saveLs("雾港谜案", "8", 2, now);
        main m = Robolectric.buildActivity(main.class, startApp()).setup().get();
        ((BottomNavigationView) m.findViewById(R.id.bottomnav)).setSelectedItemId(R.id.main_menu_my);
        idle(200);
        RecyclerView strip = m.findViewById(R.id.lslist);
        // On the "my" page the history shows as a horizontal strip rather than a vertical list.
        assertEquals(LinearLayoutManager.HORIZONTAL, ((LinearLayoutManager) strip.getLayoutManager()).getOrientation());
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals("雾港谜案", text(strip.getChildAt(0), R.id.title));
        assertEquals("看到:3章", text(strip.getChildAt(0), R.id.lsjl));
        assertOpensReader(m, strip.getChildAt(0), "8");
    }
}
