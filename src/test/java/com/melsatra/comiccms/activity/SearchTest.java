/*
 * Tests the search screen: grid results, the empty state, the empty-keyword toast and the keyword
 * history chips. Searches run asynchronously, and the tests wait on the private `sou` flag read by
 * reflection. History persists across activity instances, which the tests rely on when they fill
 * it from one instance and check it in another. The history keeps at most ten chips, newest first,
 * and replaces a repeated keyword that differs only in case.
 */
package com.melsatra.comiccms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.melsatra.comiccms.AppTestSupport;
import com.melsatra.comiccms.R;
import com.melsatra.comiccms.adapter.comicadapter;
import com.melsatra.comiccms.list.list_comic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class SearchTest extends AppTestSupport {

    /**
     * The tests treat `sou` as true while a search runs, so waiting for false means the search
     * finished.
     */
    private static boolean busy(search a) {
        try {
            Field f = search.class.getDeclaredField("sou");
            f.setAccessible(true);
            return f.getBoolean(a);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field becomes an AssertionError, so the wait fails loudly
            // instead of passing silently.
            throw new AssertionError(e);
        }
    }

    private static void search(search a, String keyword) {
        ((EditText) a.findViewById(R.id.edittext)).setText(keyword);
        a.findViewById(R.id.search_btn).performClick();
        waitUntil(() -> !busy(a));
    }

    private static List<String> chips(search a) {
        ChipGroup group = a.findViewById(R.id.history_chip_group);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) texts.add(((Chip) group.getChildAt(i)).getText().toString());
        return texts;
    }

    @Test
    public void searchShowsGridNoResultAndEmptyKeywordToast() {
        search a = Robolectric.buildActivity(search.class).setup().get();
        RecyclerView soulist = a.findViewById(R.id.soulist);
        View noResult = a.findViewById(R.id.no_result_layout);

        EditText edit = a.findViewById(R.id.edittext);
        edit.setText("dragon");
        // The keyboard's search action starts a search just as the button does.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> !busy(a));
        assertEquals(View.VISIBLE, soulist.getVisibility());
        assertEquals(View.GONE, noResult.getVisibility());
        // Results show in a three-column grid.
        assertEquals(3, ((GridLayoutManager) soulist.getLayoutManager()).getSpanCount());
        List<String> titles = new ArrayList<>();
        for (list_comic c : ((comicadapter) soulist.getAdapter()).getListComicList()) titles.add(c.getTitle());
        assertEquals(Arrays.asList("Dragon Road", "The Silent Key"), titles);

        search(a, "zzz");
        assertEquals(View.GONE, soulist.getVisibility());
        assertEquals(View.VISIBLE, noResult.getVisibility());

        // An empty keyword only shows a toast and is not stored. A set comparison is used because
        // this check ignores chip order.
        search(a, "");
        assertEquals("搜索关键词不可为空！", ShadowToast.getTextOfLatestToast());
        assertEquals(new HashSet<>(Arrays.asList("dragon", "zzz")), new HashSet<>(chips(a)));
    }

    @Test
    public void historyChipsDedupeLimitSearchRemoveAndClear() {
        search earlier = Robolectric.buildActivity(search.class).setup().get();
        // Ten searches in one instance fill the history; a fresh instance then shows all ten
        // chips, proving they were persisted.
        for (String keyword : Arrays.asList("kw0", "kw1", "kw2", "kw3", "kw4", "kw5", "kw6", "kw7", "kw8", "Hero")) search(earlier, keyword);
        search a = Robolectric.buildActivity(search.class).setup().get();
        View container = a.findViewById(R.id.history_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(10, chips(a).size());

        // "hero" matches the stored "Hero" ignoring case; the new spelling replaces the old one,
        // and the count stays at 10.
        search(a, "hero");
        assertEquals(10, chips(a).size());
        assertTrue(chips(a).contains("hero"));
        assertFalse(chips(a).contains("Hero"));

        // 11 keywords: the oldest goes, and the newest come first
        search(a, "new");
        assertEquals(10, chips(a).size());
        // The two latest keywords come first, followed by kw8, the newest of the older ones.
        assertEquals(Arrays.asList("new", "hero", "kw8"), chips(a).subList(0, 3));
        assertFalse(chips(a).contains("kw0"));

        ChipGroup group = a.findViewById(R.id.history_chip_group);
        Chip kw1 = null;
        for (int i = 0; i < group.getChildCount(); i++) if (((Chip) group.getChildAt(i)).getText().toString().equals("kw1")) kw1 = (Chip) group.getChildAt(i);
        // Tapping a chip puts its keyword in the box, hides the history and runs the search; kw1
        // matches nothing.
        kw1.performClick();
        assertEquals("kw1", ((EditText) a.findViewById(R.id.edittext)).getText().toString());
        assertEquals(View.GONE, container.getVisibility());
        waitUntil(() -> !busy(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_result_layout).getVisibility());

        ((Chip) group.getChildAt(0)).performCloseIconClick();
        assertEquals(9, chips(a).size());

        a.findViewById(R.id.clear_history).performClick();
        assertEquals(View.GONE, container.getVisibility());
        // Clearing is persisted, so a new instance shows no history either.
        assertEquals(View.GONE, Robolectric.buildActivity(search.class).setup().get().findViewById(R.id.history_container).getVisibility());
        assertEquals("搜索历史已清空", ShadowToast.getTextOfLatestToast());
    }
}
