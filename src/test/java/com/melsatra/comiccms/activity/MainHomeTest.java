/*
 * Exercises the home activity against the test comic server. The tests cover the tabs built from
 * server classes, paging on the recommend list, lazy loading of class pages, and the ranking
 * period buttons. They also cover the "my" page login, the start-up dialogs and the board web
 * page. The helpers reach pages through ViewPager2's inner RecyclerView and wait for rows to bind
 * before reading them. Tests that replace the server restore the shared one in finally.
 */
package com.melsatra.comiccms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.melsatra.comiccms.AppTestSupport;
import com.melsatra.comiccms.R;
import com.sun.net.httpserver.HttpServer;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import comicserver.ComicServer;

public class MainHomeTest extends AppTestSupport {

    private main openMain() {
        main m = Robolectric.buildActivity(main.class, startApp()).setup().get();
        // Five tabs: two fixed ones plus the three classes in the default data.
        waitUntil(() -> ((TabLayout) m.findViewById(R.id.shortcut)).getTabCount() == 5);
        return m;
    }

    private static View page(main m, int position) {
        // ViewPager2's first child is its internal RecyclerView; a page that is not yet bound
        // gives null.
        RecyclerView pages = (RecyclerView) ((ViewPager2) m.findViewById(R.id.sortpgview)).getChildAt(0);
        RecyclerView.ViewHolder holder = pages.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static int count(RecyclerView list) {
        // A list with no adapter yet counts as empty rather than throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static String title(RecyclerView list, int position) {
        // Waits until the row is bound, since an unbound position has no view holder to read.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    private static void pull(SmartRefreshLayout smart, boolean loadMore) {
        // Waits for the idle state first, because a pull started while another is running is
        // refused; `autoLoadMore` and `autoRefresh` return false when they do not start, hence the
        // assert.
        waitUntil(() -> smart.getState() == RefreshState.None);
        assertTrue(loadMore ? smart.autoLoadMore() : smart.autoRefresh());
    }

    @Test
    public void homeTabsListsPagingAndDetail() {
        main m = openMain();
        TabLayout tabs = m.findViewById(R.id.shortcut);
        String[] names = {"推荐", "排行", "热血", "恋爱", "悬疑"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }
        RecyclerView list = page(m, 0).findViewById(R.id.Recommendlist);
        SmartRefreshLayout smart = page(m, 0).findViewById(R.id.Recommendsmart);
        // The first page holds 6 comics; one load-more adds the remaining 4 to reach 10. A further
        // load-more finds nothing and shows a toast, and a refresh drops back to the first 6.
        waitUntil(() -> count(list) == 6);
        assertEquals("雾港谜案", title(list, 0));

        pull(smart, true);
        waitUntil(() -> count(list) == 10);
        pull(smart, true);
        waitUntil(() -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, count(list));
        pull(smart, false);
        waitUntil(() -> count(list) == 6);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(m).getNextStartedActivity();
        assertEquals(vwcomic.class.getName(), detail.getComponent().getClassName());
        // Row 0 is 雾港谜案, whose id is 8.
        assertEquals("8", detail.getStringExtra("cid"));

        RecyclerView sortlist = page(m, 3).findViewById(R.id.sortlist);
        // A class page loads nothing until its tab is selected.
        assertEquals(0, count(sortlist));
        tabs.getTabAt(3).select();
        waitUntil(() -> count(sortlist) == 3);
        assertEquals(View.VISIBLE, page(m, 3).findViewById(R.id.Sort).getVisibility());
        assertEquals("樱花之约", title(sortlist, 0));
    }

    @Test
    public void failedLoadMoreStopsTheSpinnerAndAsksForThatPageAgain() throws Exception {
        // A private server lets this test stop it mid-run without affecting the shared one.
        HttpServer own = ComicServer.start(0, DATA);
        useServer(own);
        try {
            main m = openMain();
            RecyclerView list = page(m, 0).findViewById(R.id.Recommendlist);
            SmartRefreshLayout smart = page(m, 0).findViewById(R.id.Recommendsmart);
            waitUntil(() -> count(list) == 6);
            // Stopping the server after the first page makes the next load-more fail.
            own.stop(0);
            pull(smart, true);
            // After the failure the layout must return to idle, so the spinner does not keep
            // turning.
            waitUntil(() -> smart.getState() == RefreshState.None);
            assertEquals("推荐加载失败！服务器或网络未连接！", ShadowToast.getTextOfLatestToast());
            startServer();
            pull(smart, true);
            // Reaching 10 (6 + 4) after the restart shows the failed second page was requested
            // again, not skipped.
            waitUntil(() -> count(list) == 10);
        } finally {
            startServer();
        }
    }

    @Test
    public void farClassTabOpensAndEveryTabKeepsOneLabel() throws Exception {
        // A copy of the data with classes 4 to 7 added gives 2 + 7 = 9 tabs; tab 8 is class 7,
        // whose only comic is 远方来信.
        Path data = Files.createTempDirectory("comics");
        List<String> lines = new ArrayList<>(Files.readAllLines(DATA.resolve("comics.tsv")));
        for (int c = 4; c <= 7; c++) lines.add("class\t" + c + "\t分类" + c);
        lines.add("comic\t11\t7\t远方来信\t连载中\t8.0\t2024-05-02\t1,1,1,1\t一封远方的来信。\t2");
        Files.write(data.resolve("comics.tsv"), lines);
        HttpServer server = ComicServer.start(0, data);
        useServer(server);
        try {
            main m = Robolectric.buildActivity(main.class, startApp()).setup().get();
            TabLayout tabs = m.findViewById(R.id.shortcut);
            waitUntil(() -> tabs.getTabCount() == 9);
            tabs.getTabAt(8).select();
            waitUntil(() -> page(m, 8) != null);
            RecyclerView sortlist = page(m, 8).findViewById(R.id.sortlist);
            waitUntil(() -> count(sortlist) == 1);
            assertEquals("远方来信", title(sortlist, 0));

            // Selects every tab, last to first, then requires each tab view to show exactly one
            // visible child, so a label is never shown twice.
            for (int i = 8; i >= 0; i--) tabs.getTabAt(i).select();
            for (int i = 0; i < 9; i++) {
                ViewGroup tab = tabs.getTabAt(i).view;
                int shown = 0;
                for (int c = 0; c < tab.getChildCount(); c++) if (tab.getChildAt(c).getVisibility() != View.GONE) shown++;
                assertEquals(1, shown);
            }
        } finally {
            // Stops the temporary server before restoring the shared one.
            server.stop(0);
            startServer();
        }
    }

    @Test
    public void rankButtonsSwitchThePeriod() {
        main m = openMain();
        ((TabLayout) m.findViewById(R.id.shortcut)).getTabAt(1).select();
        View rank = page(m, 1);
        RecyclerView list = rank.findViewById(R.id.ranklist);
        waitUntil(() -> count(list) == 6);
        assertEquals("Dragon Road", title(list, 0));

        // Button b switches the ranking to a period led by 雾港谜案, and the chosen button's text
        // turns white; button d switches to one led by The Silent Key.
        rank.findViewById(R.id.ritemlayoutb).performClick();
        waitUntil(() -> "雾港谜案".equals(title(list, 0)));
        assertEquals(Color.WHITE, ((TextView) rank.findViewById(R.id.ritemtwb)).getCurrentTextColor());
        rank.findViewById(R.id.ritemlayoutd).performClick();
        waitUntil(() -> "The Silent Key".equals(title(list, 0)));
    }

    @Test
    public void myPageShowsTheLogin() {
        main m = openMain();
        m.findViewById(R.id.main_menu_my).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.mylayout).getVisibility());
        TextView username = m.findViewById(R.id.username);
        waitUntil(() -> username.getText().length() > 0);
        // The name is the prefix 漫友 followed by a numeric id, and the same id appears after "ID:".
        String id = username.getText().toString().replace("漫友", "");
        assertTrue(id.matches("\\d+"));
        assertEquals("ID:" + id, ((TextView) m.findViewById(R.id.user)).getText().toString());
    }

    @Test
    public void announcementShowsAtStartElseTheNotice() {
        main m = openMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("使用须知", ((TextView) dialog.findViewById(R.id.announcement_title)).getText().toString());
        ViewGroup sections = dialog.findViewById(R.id.announcement_content_container);
        // The announcement content comes from the server and renders as two sections.
        assertEquals(2, sections.getChildCount());
        assertEquals("更新内容", ((TextView) sections.getChildAt(0).findViewById(R.id.content_subtitle)).getText().toString());
        assertEquals("本应用内容仅供学习交流", ((TextView) dialog.findViewById(R.id.announcement_highlight_text)).getText().toString());
        dialog.findViewById(R.id.announcement_button).performClick();
        assertFalse(dialog.isShowing());

        Intent intent = startApp();
        // Set after `startApp()` builds its intent and before the second main is built, so this
        // start shows the plain notice instead of the announcement.
        start.ANNOUNCEMENT_SWITCH = "no";
        Robolectric.buildActivity(main.class, intent).setup();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("欢迎使用漫画阅读器，祝您阅读愉快！", ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        assertEquals("收到", notice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void boardOpensTheWebPage() {
        main m = openMain();
        m.findViewById(R.id.main_menu_qbook).performClick();
        Intent board = shadowOf(m).getNextStartedActivity();
        // The board menu opens the webview activity with the board address in the weburl extra,
        // which the webview then loads.
        assertEquals("http://board.comic.example/", board.getStringExtra("weburl"));
        webview w = Robolectric.buildActivity(webview.class, board).setup().get();
        assertEquals("http://board.comic.example/", shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
        w.findViewById(R.id.end).performClick();
        assertTrue(w.isFinishing());
    }
}
