package com.melsatra.comiccms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melsatra.comiccms.AppTestSupport;
import com.melsatra.comiccms.R;
import com.melsatra.comiccms.Uitl.FileStorageUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class VwcomicTest extends AppTestSupport {

    @After
    public void backToTheServer() throws Exception {
        startServer();
    }

    static vwcomic openDetail(Intent intent) {
        vwcomic detail = Robolectric.buildActivity(vwcomic.class, intent.putExtra("cid", "1")).setup().get();
        waitUntil(() -> "龙之战记".equals(text(detail, R.id.bt)));
        return detail;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The reader Intent the detail screen starts when chapter row n is tapped. */
    static Intent tapChapter(vwcomic detail, int n) {
        RecyclerView chapters = detail.findViewById(R.id.chapterlist);
        chapters.findViewHolderForAdapterPosition(n).itemView.performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void detailFillsFieldsListsChaptersAndTogglesShelf() {
        vwcomic detail = openDetail(new Intent());
        assertEquals("52000|9.2|连载中|少年与龙并肩作战的热血冒险。|2024-05-01更新|共3话",
                String.join("|", text(detail, R.id.hot), text(detail, R.id.pf), text(detail, R.id.uptime),
                        text(detail, R.id.desc), text(detail, R.id.gxsj), text(detail, R.id.alltext)));
        assertEquals(3, ((RecyclerView) detail.findViewById(R.id.tjlist)).getAdapter().getItemCount());

        Intent read = tapChapter(detail, 2);
        assertEquals(vwchapter.class.getName(), read.getComponent().getClassName());
        assertEquals(2, read.getIntExtra("chapter_position", -1));

        File shelf = new File(detail.getFilesDir(), "book/龙之战记.comic");
        detail.findViewById(R.id.jrsjbtn).performClick();
        assertTrue(shelf.exists());
        assertEquals("移除书架", text(detail, R.id.jrsjtxt));
        detail.findViewById(R.id.jrsjbtn).performClick();
        assertFalse(shelf.exists());
        assertEquals("加入书架", text(detail, R.id.jrsjtxt));
    }

    @Test
    public void historyRowWinsOverShelfAndDirectReadOpensReaderThere() {
        FileStorageUtils files = new FileStorageUtils(RuntimeEnvironment.getApplication());
        files.writeFile("book/龙之战记.comic", "{\"this\":\"0\",\"imgposition\":1}");
        files.writeFile("ls/龙之战记.comic", "{\"this\":\"1\",\"imgposition\":3}");
        vwcomic detail = openDetail(new Intent().putExtra("direct_to_read", true));
        assertEquals("上次看到:2章", text(detail, R.id.lstext));
        Intent read = shadowOf(detail).getNextStartedActivity();
        assertEquals(vwchapter.class.getName(), read.getComponent().getClassName());
        assertEquals(1, read.getIntExtra("chapter_position", -1));
        assertEquals(3, read.getIntExtra("img_position", -1));
    }

    @Test
    public void backFromARecommendedComicActsOnThisComicAgain() throws Exception {
        ActivityController<vwcomic> first = Robolectric.buildActivity(vwcomic.class, new Intent().putExtra("cid", "1")).setup();
        vwcomic detail = first.get();
        waitUntil(() -> "龙之战记".equals(text(detail, R.id.bt)));
        RecyclerView recommended = detail.findViewById(R.id.tjlist);
        waitUntil(() -> recommended.findViewHolderForAdapterPosition(0) != null);
        recommended.findViewHolderForAdapterPosition(0).itemView.performClick();
        first.pause().stop();
        vwcomic other = Robolectric.buildActivity(vwcomic.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        waitUntil(() -> text(other, R.id.bt).length() > 0);
        new FileStorageUtils(other).writeFile("ls/" + text(other, R.id.bt) + ".comic", "{\"this\":\"1\",\"imgposition\":2}");

        first.restart().resume();
        assertEquals(View.GONE, detail.findViewById(R.id.startls).getVisibility());
        detail.findViewById(R.id.jrsjbtn).performClick();
        JSONObject shelf = new JSONObject(new FileStorageUtils(detail).readFile("book/龙之战记.comic"));
        assertEquals("3", shelf.getString("count"));
    }

    @Test
    public void failedRequestOffersRetryAndNothingActsOnTheComicShownBefore() throws Exception {
        vwcomic earlier = openDetail(new Intent());
        earlier.findViewById(R.id.jrsjbtn).performClick();
        File shelf = new File(earlier.getFilesDir(), "book/龙之战记.comic");
        useServer(null);
        vwcomic detail = Robolectric.buildActivity(vwcomic.class, new Intent().putExtra("cid", "2")).setup().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        detail.findViewById(R.id.jrsjbtn).performClick();
        detail.findViewById(R.id.ljydbtn).performClick();
        assertTrue(shelf.exists());
        assertNull(shadowOf(detail).getNextStartedActivity());
        startServer();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> "Dragon Road".equals(text(detail, R.id.bt)));
    }
}
