package com.melsatra.comiccms.activity;

import static com.melsatra.comiccms.activity.VwcomicTest.openDetail;
import static com.melsatra.comiccms.activity.VwcomicTest.tapChapter;
import static com.melsatra.comiccms.activity.VwcomicTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.melsatra.comiccms.AppTestSupport;
import com.melsatra.comiccms.R;
import com.melsatra.comiccms.Uitl.FileStorageUtils;
import com.melsatra.comiccms.adapter.SeamlessComicAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class VwchapterTest extends AppTestSupport {

    @Before
    public void touchMode() {
        // As on a phone after the first touch: list rows do not take focus and scroll themselves.
        ((Instrumentation) ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation")).setInTouchMode(true);
    }

    private static vwchapter open(String mode, Intent intent) {
        main.readMode = mode;
        return Robolectric.buildActivity(vwchapter.class, intent).setup().get();
    }

    // The vertical list's header rows (chapter index), loading rows (L) and end row (E).
    private static String rows() {
        SeamlessComicAdapter a = (SeamlessComicAdapter) vwchapter.imagelist.getAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.getItemCount(); i++) {
            int type = a.getItem(i).getType();
            if (type != 0) b.append(type == 1 ? String.valueOf(a.getItem(i).getChapterIndex()) : type == 2 ? "L" : "E");
        }
        return b.toString();
    }

    private static int savedPage() throws Exception {
        return new JSONObject(new FileStorageUtils(RuntimeEnvironment.getApplication()).readFile("ls/龙之战记.comic")).getInt("imgposition");
    }

    private static void scrollUntil(int dy, String expected) {
        for (int i = 0; i < 30 && !rows().equals(expected); i++) {
            vwchapter.imagelist.scrollBy(0, dy);
            idle(200);
        }
        assertEquals(expected, rows());
    }

    @Test
    public void verticalLoadsNextAndPreviousChaptersOnceAndEnds() throws Exception {
        vwchapter reader = open("vertical", tapChapter(openDetail(new Intent()), 1));
        waitUntil(() -> vwchapter.imagelist.getChildCount() > 1 && vwchapter.imagelist.getChildAt(1).getHeight() > 0);
        assertEquals("1", rows());
        assertEquals("第2话", text(reader, R.id.chapter_name_text));
        idle(600);
        assertEquals("1/4", text(reader, R.id.chapter_progress_text));
        assertEquals(1, savedPage());
        // Page 2 comes into view and loads, then is scrolled to the top.
        vwchapter.imagelist.scrollBy(0, vwchapter.imagelist.getChildAt(1).getBottom() - 100);
        idle(600);
        vwchapter.imagelist.scrollBy(0, vwchapter.imagelist.findViewHolderForAdapterPosition(2).itemView.getTop());
        idle(600);
        assertEquals("2/4", text(reader, R.id.chapter_progress_text));
        assertEquals(2, savedPage());
        scrollUntil(300, "12E");
        // At the last chapter's end, the seek bar's maximum stays in that chapter.
        for (int i = 0; i < 10; i++) {
            vwchapter.imagelist.scrollBy(0, 300);
            idle(200);
        }
        assertEquals("第3话", text(reader, R.id.chapter_name_text));
        SeekBar bar = reader.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(300);
        assertEquals("第3话 2/2", text(reader, R.id.chapter_name_text) + " " + text(reader, R.id.chapter_progress_text));
        scrollUntil(-300, "012E");

        idle(400);
        vwchapter.imagelist.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, vwchapter.controlContainer.getVisibility());
        assertEquals(View.GONE, vwchapter.chapterInfoContainer.getVisibility());
        idle(3100);
        assertEquals(View.GONE, vwchapter.controlContainer.getVisibility());

        ((RecyclerView) reader.findViewById(R.id.chapterlist)).findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("2", rows());
        idle(200);
        assertEquals("1/2", text(reader, R.id.chapter_progress_text));
        reader.findViewById(R.id.xyz).performClick();
        assertEquals("没有下一章了！", ShadowToast.getTextOfLatestToast());
        reader.findViewById(R.id.syz).performClick();
        assertEquals("1", rows());
        idle(200);
        assertEquals("1/4", text(reader, R.id.chapter_progress_text));
        assertEquals(4, ((SeekBar) reader.findViewById(R.id.seekbar)).getMax());
    }

    private static void tap(View pager, float fraction) {
        float x = pager.getWidth() * fraction;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
    }

    @Test
    public void pagerModesTurnByTapZoneVolumeKeyAndSeekBar() {
        main.volumePageEnabled = false;
        vwchapter reader = open("normal", tapChapter(openDetail(new Intent()), 1));
        ViewPager2 pager = reader.findViewById(R.id.viewPager2);
        View zones = reader.findViewById(R.id.pagerContainer);
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() == 4);
        tap(zones, 0.9f);
        assertEquals(1, pager.getCurrentItem());
        tap(zones, 0.1f);
        assertEquals(0, pager.getCurrentItem());
        tap(zones, 0.5f);
        assertEquals(View.VISIBLE, vwchapter.controlContainer.getVisibility());

        reader.findViewById(R.id.modeJapanese).performClick();
        waitUntil(() -> pager.getAdapter().getItemCount() == 4 && pager.getCurrentItem() == 0);
        idle(200);
        assertEquals(View.LAYOUT_DIRECTION_RTL, pager.getLayoutDirection());
        tap(zones, 0.1f);
        assertEquals(1, pager.getCurrentItem());
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, pager.getCurrentItem());
        reader.findViewById(R.id.volumePageSwitch).performClick();
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(2, pager.getCurrentItem());

        SeekBar seekbar = reader.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekbar).getOnSeekBarChangeListener();
        drag.onProgressChanged(seekbar, 1, true);
        drag.onStopTrackingTouch(seekbar);
        assertEquals(0, pager.getCurrentItem());
        reader.findViewById(R.id.xyz).performClick();
        waitUntil(() -> pager.getAdapter().getItemCount() == 2);
        assertEquals("第3话", text(reader, R.id.chapter_name_text));
    }

    @Test
    public void positionIsSavedToHistoryAndShelfAndReopensThere() throws Exception {
        FileStorageUtils files = new FileStorageUtils(RuntimeEnvironment.getApplication());
        files.writeFile("ls/龙之战记.comic", "{\"this\":\"1\",\"imgposition\":3}");
        files.writeFile("book/龙之战记.comic", "{\"this\":\"0\",\"imgposition\":1}");
        vwcomic detail = openDetail(new Intent());
        detail.findViewById(R.id.ljydbtn).performClick();
        vwchapter reader = open("normal", shadowOf(detail).getNextStartedActivity());
        ViewPager2 pager = reader.findViewById(R.id.viewPager2);
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() == 4);
        assertEquals(2, pager.getCurrentItem());
        tap(reader.findViewById(R.id.pagerContainer), 0.9f);
        idle(600);
        tap(reader.findViewById(R.id.pagerContainer), 0.1f);
        idle(600);
        assertEquals("3/4", text(reader, R.id.chapter_progress_text));
        for (String path : new String[]{"ls/龙之战记.comic", "book/龙之战记.comic"}) {
            JSONObject saved = new JSONObject(files.readFile(path));
            assertEquals(path, "1", saved.getString("this"));
            assertEquals(path, 3, saved.getInt("imgposition"));
        }
    }

    @Test
    public void dailyAdsUnlockTheDayFromMyPageOrReader() {
        Intent mainIntent = startApp();
        main my = Robolectric.buildActivity(main.class, mainIntent).setup().get();
        File marker = new File(my.getFilesDir(), start.YMD_FILE);
        assertEquals(View.VISIBLE, my.findViewById(R.id.sggg).getVisibility());
        my.findViewById(R.id.gkgg).performClick();
        waitUntil(marker::exists);
        assertEquals(View.GONE, my.findViewById(R.id.sggg).getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        open("vertical", tapChapter(openDetail(new Intent()), 0));
        assertEquals(before, ShadowDialog.getLatestDialog());

        assertTrue(marker.delete());
        vwchapter.dayads = 0;
        open("vertical", tapChapter(openDetail(new Intent()), 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(marker::exists);
        assertEquals("今日无广告权益解锁成功！", ShadowToast.getTextOfLatestToast());
        main next = Robolectric.buildActivity(main.class, mainIntent).setup().get();
        assertEquals(View.GONE, next.findViewById(R.id.sggg).getVisibility());
    }
}
