/*
 * Tests the bookshelf tab on main with two saved book files. The older file records two chapters
 * while the server reports three for that comic. The shelf must list that book first with an
 * update badge and save the new count and flag back to its file. Opening the book must clear the
 * flag. A long press followed by confirming the dialog must delete the other book's file and its
 * row.
 */
package com.melsatra.comiccms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melsatra.comiccms.AppTestSupport;
import com.melsatra.comiccms.R;
import com.melsatra.comiccms.Uitl.FileStorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class ShelfTest extends AppTestSupport {

    @Test
    public void updatedBookComesFirstMarkedAndCanBeOpenedOrRemoved() throws Exception {
        FileStorageUtils files = new FileStorageUtils(RuntimeEnvironment.getApplication());
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book");
        // The saved count is "2", but the server reports 3 chapters for comic 1, which makes it
        // the updated book.
        files.writeFile("book/龙之战记.comic", "{\"title\":\"龙之战记\",\"id\":\"1\",\"this\":\"1\",\"count\":\"2\"}");
        files.writeFile("book/Dragon Road.comic", "{\"title\":\"Dragon Road\",\"id\":\"2\",\"this\":\"0\",\"count\":\"2\"}");
        // Modification times make Dragon Road the newer file, so 龙之战记 coming first shows that an
        // update outranks recency.
        new File(dir, "龙之战记.comic").setLastModified(1_000_000L);
        new File(dir, "Dragon Road.comic").setLastModified(2_000_000L);

        main home = Robolectric.buildActivity(main.class, startApp()).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.bottomnav)).setSelectedItemId(R.id.main_menu_book);
        RecyclerView list = home.findViewById(R.id.rbooklist);
        // The condition includes the title and the badge because the order and the badge change
        // only after the server check finishes.
        waitUntil(() -> list.getChildCount() == 2 && title(list, 0).equals("龙之战记")
                && list.getChildAt(0).findViewById(R.id.tv_update).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tv_update).getVisibility());
        // The check rewrites the book file with the new count and sets hasUpdate.
        JSONObject saved = new JSONObject(files.readFile("book/龙之战记.comic"));
        assertEquals("3", saved.getString("count"));
        assertTrue(saved.getBoolean("hasUpdate"));

        // Tapping the text area opens the reader directly and clears hasUpdate in the saved file.
        list.getChildAt(0).findViewById(R.id.text_area).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(vwcomic.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("cid"));
        assertTrue(open.getBooleanExtra("direct_to_read", false));
        assertFalse(new JSONObject(files.readFile("book/龙之战记.comic")).getBoolean("hasUpdate"));

        // Removal takes a long press followed by confirming with the positive button; this deletes
        // the file and the row.
        list.getChildAt(1).findViewById(R.id.click).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否移除书架？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getChildCount() == 1);
        assertFalse(files.isFileExists("book/Dragon Road.comic"));
        assertEquals("龙之战记", title(list, 0));
    }

    /**
     * Reads by child index, so the row must be laid out.
     */
    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }
}
