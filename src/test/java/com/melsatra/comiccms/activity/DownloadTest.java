/*
 * Drives chapter downloads and offline reading through the real activities against the test
 * server. The first test spends download credits, which are kept in static counters on vwcomic and
 * vwchapter. It downloads a chapter from the detail sheet, then downloads it again from the
 * reader's sheet. The second test writes fake chapter folders, lists them on the downloads tab and
 * opens the offline reader. It then switches chapters there with the test server removed.
 */
package com.melsatra.comiccms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.melsatra.comiccms.AppTestSupport;
import com.melsatra.comiccms.R;
import com.melsatra.comiccms.Uitl.FileStorageUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class DownloadTest extends AppTestSupport {
    /**
     * Reads the app's files directory, the same place downloads write to.
     */
    private final FileStorageUtils files = new FileStorageUtils(RuntimeEnvironment.getApplication());

    /**
     * Takes a child index, not an adapter position, so it only works for rows currently laid out.
     */
    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Checks the newest dialog's message before clicking, so an unexpected dialog fails the test
     * instead of receiving the click.
     */
    private static void answerDialog(String message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(message));
        dialog.getButton(button).performClick();
    }

    @Test
    public void rewardAdGivesCreditsThenChapterIsDownloaded() {
        Robolectric.buildActivity(main.class, startApp()).setup();
        // The counter is static and outlives earlier tests, so it is reset to 0 to force the
        // zero-credit dialog on the first tap.
        vwcomic.thisdowns = 0;
        vwcomic detail = Robolectric.buildActivity(vwcomic.class, new Intent().putExtra("cid", "1")).setup().get();
        RecyclerView downlist = detail.findViewById(R.id.downlist);
        detail.findViewById(R.id.showdown).performClick();
        // The test server's comic 1 has three chapters, so the sheet fills with three rows.
        waitUntil(() -> downlist.getChildCount() == 3);

        downlist.getChildAt(0).findViewById(R.id.click).performClick();
        // In the zero-credit dialog the negative button is the one that grants credits: the
        // counter goes from 0 to 10.
        answerDialog("可缓存章节次数为 0", DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> vwcomic.thisdowns == 10);

        downlist.getChildAt(0).findViewById(R.id.click).performClick();
        // Once credits exist, the negative button of the confirm dialog starts the download.
        answerDialog("是否缓存该章节", DialogInterface.BUTTON_NEGATIVE);
        // The row title gains the status suffix only when all three pages are saved.
        waitUntil(() -> rowText(downlist, 0, R.id.bt).endsWith("|完成|下载数量:3总共:3"));
        // One chapter costs one credit: 10 becomes 9.
        assertEquals(9, vwcomic.thisdowns);
        assertEquals(Arrays.asList("1.jpg", "2.jpg", "3.jpg"), files.getDirListByNumber("down/龙之战记/第1话", true));

        // The status stays in the sheet's rows: the reader shows the plain title and saves there again.
        main.readMode = "vertical";
        // The reader keeps its own static counter, set to 10 so no credit dialog appears.
        vwchapter.thisdowns = 10;
        vwchapter reader = Robolectric.buildActivity(vwchapter.class, VwcomicTest.tapChapter(detail, 0)).setup().get();
        waitUntil(() -> vwchapter.imagelist.getChildCount() > 0);
        // In vertical mode the first item of the image list is a TextView holding the chapter
        // name.
        assertEquals("第1话", ((TextView) vwchapter.imagelist.getChildAt(0)).getText().toString());
        assertEquals("第1话", VwcomicTest.text(reader, R.id.chapter_name_text));
        reader.findViewById(R.id.showdown).performClick();
        waitUntil(() -> vwchapter.downlist.getChildCount() == 3);
        vwchapter.downlist.getChildAt(0).findViewById(R.id.click).performClick();
        answerDialog("是否缓存该章节", DialogInterface.BUTTON_NEGATIVE);
        // Checks the whole text, so the status is appended once to the plain title, separated by a
        // space.
        waitUntil(() -> rowText(vwchapter.downlist, 0, R.id.bt).equals("第1话 |完成|下载数量:3总共:3"));
        // Downloading the same chapter again reuses its folder: the comic still has exactly one
        // chapter directory.
        assertEquals(Arrays.asList("第1话"), files.getDirListByNumber("down/龙之战记", true));
    }

    @Test
    public void downloadsTabListsComicsAndOfflineReaderShowsPages() throws Exception {
        main home = Robolectric.buildActivity(main.class, startApp()).setup().get();
        // Page contents do not matter, only the file names and the folder structure.
        for (int i = 1; i <= 4; i++) files.writeFile("down/龙之战记/第10话/" + i + ".jpg", "x");
        for (int i = 1; i <= 3; i++) files.writeFile("down/龙之战记/第2话/" + i + ".jpg", "x");
        files.writeFile("down/Dragon Road/第1话/1.jpg", "x");
        ((BottomNavigationView) home.findViewById(R.id.bottomnav)).setSelectedItemId(R.id.main_menu_down);
        ((SmartRefreshLayout) home.findViewById(R.id.hcsmart)).autoRefresh();
        RecyclerView hclist = home.findViewById(R.id.hclist);
        // One row per comic folder, so the two comics give two rows.
        waitUntil(() -> hclist.getChildCount() == 2);
        // The order of the two rows is not fixed here, so the test finds the row by its title.
        int row = rowText(hclist, 0, R.id.title).equals("龙之战记") ? 0 : 1;
        // The comic has two chapter folders, so the row shows a count of 2.
        assertEquals("已缓存2话", rowText(hclist, row, R.id.uptext));
        hclist.getChildAt(row).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();

        // With no server, the reader must work from local files alone; the finally block restarts
        // the shared server.
        useServer(null);
        try {
            vwdownchapter reader = Robolectric.buildActivity(vwdownchapter.class, open).setup().get();
            RecyclerView images = reader.findViewById(R.id.imagelist), chapters = reader.findViewById(R.id.chapterlist);
            TextView title = reader.findViewById(R.id.bt);
            idle(200);
            // Chapters sort by number, so 第2话 (3 pages) comes before 第10话 (4 pages); a plain
            // string sort would reverse them.
            assertEquals("第2话", title.getText().toString());
            assertEquals(3, images.getAdapter().getItemCount());

            images.getChildAt(0).findViewById(R.id.pic).performClick();
            // Tapping a page hides the control header.
            assertEquals(View.GONE, reader.findViewById(R.id.control_header).getVisibility());

            reader.findViewById(R.id.showml).performClick();
            idle(500);
            chapters.getChildAt(1).findViewById(R.id.click).performClick();
            idle(500);
            assertEquals("第10话", title.getText().toString());
            assertEquals(4, images.getAdapter().getItemCount());
            // Picking the second row sets position 1, opens 第10话 with its four pages and hides the
            // sheet.
            assertEquals(1, vwdownchapter.chapterposition);
            assertEquals(BottomSheetBehavior.STATE_HIDDEN, vwdownchapter.bottomSheetBehavior.getState());

            reader.findViewById(R.id.end).performClick();
            // The end button finishes the reader.
            assertTrue(reader.isFinishing());
        } finally {
            startServer();
        }
    }
}
