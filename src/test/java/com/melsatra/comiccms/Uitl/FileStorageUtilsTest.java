package com.melsatra.comiccms.Uitl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.melsatra.comiccms.AppTestSupport;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class FileStorageUtilsTest extends AppTestSupport {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FileStorageUtils files = new FileStorageUtils(context);

    @Test
    public void chaptersAndPagesSortInNumberOrderAndAreCounted() {
        for (String chapter : new String[]{"第10话", "第2话", "第1话"}) {
            for (String page : new String[]{"10.jpg", "2.jpg", "1.jpg"}) {
                assertTrue(files.writeFile("down/龙之战记/" + chapter + "/" + page, "x"));
            }
        }
        assertEquals(Arrays.asList("第1话", "第2话", "第10话"), files.getDirListByNumber("down/龙之战记", true));
        assertEquals(Arrays.asList("第10话", "第2话", "第1话"), files.getDirListByNumber("down/龙之战记", false));
        assertEquals(Arrays.asList("1.jpg", "2.jpg", "10.jpg"), files.getDirListByNumber("down/龙之战记/第2话", true));
        assertEquals(3, files.getDirCountInDirRecursive("down/龙之战记"));
        assertEquals(Collections.emptyList(), files.getDirListByNumber("down/none", false));
    }

    @Test
    public void listByTimeGivesNewestFirstAndDeleteDirRemovesAll() {
        String[] names = {"a.comic", "b.comic", "c.comic"};
        long[] times = {2_000_000L, 3_000_000L, 1_000_000L};
        for (int i = 0; i < names.length; i++) {
            files.writeFile("ls/" + names[i], "{\"n\":" + i + "}");
            new File(context.getFilesDir(), "ls/" + names[i]).setLastModified(times[i]);
        }
        assertEquals(Arrays.asList("b.comic", "a.comic", "c.comic"), files.getDirListByTime("ls", false));
        assertEquals("{\"n\":1}", files.readFile("ls/b.comic"));
        files.deleteDir("ls");
        assertFalse(files.isFileExists("ls"));
        assertEquals(Collections.emptyList(), files.getDirListByTime("ls", false));
    }
}
