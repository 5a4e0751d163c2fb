/*
 * Runs ImageDownloader over three page URLs, one of which fails, and checks the callbacks and the
 * files left on disk. The callbacks record results into arrays and lists, and `waitUntil` polls
 * until the completion callback has written a total. Success and completion callbacks must arrive
 * on the main looper, and only pages that downloaded may appear in the chapter folder.
 */
package com.melsatra.comiccms.Uitl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.melsatra.comiccms.AppTestSupport;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageDownloaderTest extends AppTestSupport {

    @Test
    public void savesPagesInOrderAndCountsFailures() {
        Context context = RuntimeEnvironment.getApplication();
        String base = "http://app.comichost.example/img/page/101/";
        List<String> urls = Arrays.asList(base + "1.png", base + "missing", base + "3.png");
        List<String> saved = new ArrayList<>(), failed = new ArrayList<>();
        // Holds success, fail and total in that order; total stays 0 until onAllDownloadCompleted
        // runs, which is the condition `waitUntil` polls.
        int[] result = new int[3];
        // One-element array so the anonymous callback can AND into it; a single callback off the
        // main looper leaves it false for good.
        boolean[] onMain = {true};
        ImageDownloader downloader = new ImageDownloader(context);
        downloader.downloadImages(urls, "down/龙之战记/第1话", new ImageDownloader.DownloadCallback() {
            public void onDownloadProgress(String imageUrl, int progress, long downloadedBytes, long totalBytes) {}
            public void onDownloadSuccess(String imageUrl, String savePath) {
                onMain[0] &= Looper.myLooper() == Looper.getMainLooper();
                // Pairs the saved file name with the URL tail, e.g. "1.jpg<1.png", so the
                // assertion shows a .png source is stored under a .jpg name.
                saved.add(new File(savePath).getName() + "<" + imageUrl.substring(base.length()));
            }
            public void onDownloadFailed(String imageUrl, String errorMessage) {
                failed.add(imageUrl);
            }
            public void onAllDownloadCompleted(int success, int fail, int total) {
                onMain[0] &= Looper.myLooper() == Looper.getMainLooper();
                result[0] = success; result[1] = fail; result[2] = total;
            }
        });
        waitUntil(() -> result[2] > 0);
        // Released only after completion, so no download is cut short.
        downloader.release();
        assertArrayEquals(new int[]{2, 1, 3}, result);
        assertEquals(Arrays.asList("1.jpg<1.png", "3.jpg<3.png"), saved);
        assertEquals(Arrays.asList(base + "missing"), failed);
        assertTrue(onMain[0]);
        // The failed middle URL leaves no file, so the numbered listing skips from 1.jpg to 3.jpg.
        assertEquals(Arrays.asList("1.jpg", "3.jpg"), new FileStorageUtils(context).getDirListByNumber("down/龙之战记/第1话", true));
    }
}
