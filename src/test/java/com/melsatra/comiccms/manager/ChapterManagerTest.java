package com.melsatra.comiccms.manager;

import static org.junit.Assert.assertEquals;

import com.melsatra.comiccms.AppTestSupport;
import com.melsatra.comiccms.list.list_chapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;

public class ChapterManagerTest extends AppTestSupport {

    @Test
    public void refusesBadIndicesReportsServerFailuresAndServesCachedChaptersAtOnce() {
        List<String> events = new ArrayList<>();
        ChapterManager m = new ChapterManager(RuntimeEnvironment.getApplication(), new OkHttpClient(),
                Arrays.asList(new list_chapter("第1话", "", "101"), new list_chapter("第2话", "", "102"), new list_chapter("坏", "", "199")));
        ChapterManager.ChapterLoadCallback record = new ChapterManager.ChapterLoadCallback() {
            @Override
            public void onChapterLoaded(int i, List<String> images, String name) {
                events.add(i + ":" + images.size() + ":" + name);
            }

            @Override
            public void onChapterLoadFailed(int i, String error) {
                events.add(i + "!" + error);
            }
        };
        m.loadChapter(-1, record);
        m.loadChapter(3, record);
        assertEquals(Arrays.asList("-1!章节索引无效", "3!章节索引无效"), events);
        m.loadChapter(2, record);
        waitUntil(() -> events.size() == 3);
        m.loadChapter(1, record);
        waitUntil(() -> events.size() == 4);
        assertEquals(Arrays.asList("2!章节不存在", "1:4:第2话"), events.subList(2, 4));
        m.loadChapter(1, record);
        assertEquals("1:4:第2话", events.get(4));
    }
}
