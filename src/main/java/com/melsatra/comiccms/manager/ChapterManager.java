/*
 * Turns a list of chapters into per-chapter image URL lists for a reader, fetching each chapter's
 * pictures over HTTP with OkHttp and caching them by chapter index. loadChapter is the entry
 * point: it validates the index, answers from the cache, or hands off to fetchChapterImages, which
 * caches and trims the result and then posts it to the main thread. The preload methods wrap
 * loadChapter for the chapter after or before currentChapterIndex, so the caller must keep that
 * index current through setCurrentChapter, since trimming and neighbour checks measure from it.
 * buildChapterImageList and shouldPreload turn a loaded chapter into display items and decide when
 * the reader is near its end.
 */
package com.melsatra.comiccms.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melsatra.comiccms.list.SeamlessImageItem;
import com.melsatra.comiccms.list.list_chapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 章节管理器
 */
public class ChapterManager {
    /**
     * Percentage of a chapter's items left, at or below which shouldPreload returns true.
     */
    private static final int PRELOAD_THRESHOLD_PERCENT = 10;
    /**
     * Largest number of chapters kept in chapterImageCache; each successful fetch adds one entry,
     * and trimCacheIfNeeded then removes at most one.
     */
    private static final int MAX_CACHED_CHAPTERS = 5;
    
    private Context context;
    private OkHttpClient client;
    /**
     * Bound to the main looper; every network result is posted through it, so those callbacks run
     * on the UI thread.
     */
    private Handler mainHandler;
    
    // 当前章节信息: volatile, since trimCacheIfNeeded reads it on OkHttp's worker threads
    private volatile int currentChapterIndex = 0;
    /**
     * Indices used throughout this class are positions in this list.
     */
    private List<list_chapter> chapterList;
    /**
     * Concurrent maps, because fetch results are written from OkHttp worker threads while the
     * caller reads on its own thread.
     */
    private Map<Integer, List<String>> chapterImageCache; // 章节缓存
    /**
     * Filled only after a successful fetch, and checked by getChapterName before the list;
     * trimming removes image entries but leaves names here.
     */
    private Map<Integer, String> chapterNames; // 章节名缓存
    
    // 预加载状态
    private boolean isPreloading = false;
    /**
     * Together with isPreloading, this holds the index preloadNextChapter is fetching, or -1, so
     * repeated calls for the same next chapter send no second request.
     */
    private int preloadTargetChapter = -1;
    
    // 回调接口
    public interface ChapterLoadCallback {
        /**
         * Called on the main thread after a network fetch, but synchronously on the caller's
         * thread for cache hits and validation failures.
         */
        void onChapterLoaded(int chapterIndex, List<String> images, String chapterName);
        void onChapterLoadFailed(int chapterIndex, String error);
    }
    
    public interface PreloadCallback {
        void onPreloadComplete(int chapterIndex);
        void onPreloadFailed(int chapterIndex, String error);
    }
    
    /**
     * A null chapterList is allowed; getTotalChapters and loadChapter treat it as having no
     * chapters.
     */
    public ChapterManager(Context context, OkHttpClient client, List<list_chapter> chapterList) {
        this.context = context;
        this.client = client;
        this.chapterList = chapterList;
        this.chapterImageCache = new ConcurrentHashMap<>();
        this.chapterNames = new ConcurrentHashMap<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * 设置当前章节索引
     */
    public void setCurrentChapter(int index) {
        this.currentChapterIndex = index;
    }
    
    /**
     * 获取当前章节索引
     */
    public int getCurrentChapterIndex() {
        return currentChapterIndex;
    }
    
    /**
     * 获取章节总数
     */
    public int getTotalChapters() {
        return chapterList != null ? chapterList.size() : 0;
    }
    
    /**
     * 是否有下一章
     */
    public boolean hasNextChapter() {
        // For a list of 3 chapters this is true only while the index is 0 or 1; for a null list it
        // is false.
        return chapterList != null && currentChapterIndex < chapterList.size() - 1;
    }
    
    /**
     * 是否有上一章
     */
    public boolean hasPreviousChapter() {
        // Only the lower bound is checked, so the result does not depend on chapterList.
        return currentChapterIndex > 0;
    }
    
    /**
     * 获取章节名称
     */
    public String getChapterName(int index) {
        // A cached name is used before the list title, and an index outside the list falls back to
        // the fixed unknown-chapter text.
        if (chapterNames.containsKey(index)) {
            return chapterNames.get(index);
        }
        if (chapterList != null && index >= 0 && index < chapterList.size()) {
            return chapterList.get(index).getBt();
        }
        return "未知章节";
    }
    
    /**
     * 检查章节是否已缓存
     */
    public boolean isChapterCached(int chapterIndex) {
        return chapterImageCache.containsKey(chapterIndex);
    }
    
    /**
     * 获取章节图片列表
     */
    public List<String> getCachedChapterImages(int chapterIndex) {
        // Returns null when the chapter is not cached; otherwise it returns the stored list object
        // itself.
        return chapterImageCache.get(chapterIndex);
    }
    
    /**
     * 加载章节图片
     */
    public void loadChapter(int chapterIndex, ChapterLoadCallback callback) {
        // An invalid index is reported synchronously, before any cache lookup or request.
        if (chapterList == null || chapterIndex < 0 || chapterIndex >= chapterList.size()) {
            if (callback != null) {
                callback.onChapterLoadFailed(chapterIndex, "章节索引无效");
            }
            return;
        }
        
        // 检查缓存
        if (chapterImageCache.containsKey(chapterIndex)) {
            // A cache hit answers synchronously with no request.
            if (callback != null) {
                callback.onChapterLoaded(chapterIndex, 
                    chapterImageCache.get(chapterIndex), 
                    getChapterName(chapterIndex));
            }
            return;
        }
        
        // 通过API获取章节图片
        String chapterId = chapterList.get(chapterIndex).getId();
        // A missing or empty id is reported synchronously, and no request is sent.
        if (chapterId == null || chapterId.isEmpty()) {
            if (callback != null) {
                callback.onChapterLoadFailed(chapterIndex, "章节ID为空");
            }
            return;
        }
        
        // 异步获取图片列表
        fetchChapterImages(chapterIndex, chapterId, callback);
    }
    
    /**
     * 从API获取章节图片
     */
    private void fetchChapterImages(int chapterIndex, String chapterId, ChapterLoadCallback callback) {
        // The chapter id is appended to the query string as is.
        Request request = new Request.Builder()
                .get()
                .url("http://comic-api.example/api.php?action=getChapterPics&cid=" + chapterId)
                .build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure posts the IOException message and leaves the cache unchanged.
                mainHandler.post(() -> {
                    if (callback != null) {
                        callback.onChapterLoadFailed(chapterIndex, e.getMessage());
                    }
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseText = response.body().string().trim();
                    // The envelope's data field is itself JSON text that is parsed again, and each
                    // pics element is parsed once more as an object holding img.
                    JSONObject jsonObject = new JSONObject(responseText);
                    String msg = jsonObject.optString("msg");
                    
                    // Any msg containing the success text counts as success; otherwise msg itself
                    // becomes the error text.
                    if (msg.contains("成功")) {
                        String dataText = jsonObject.optString("data");
                        JSONObject dataObject = new JSONObject(dataText);
                        JSONArray jsonArray = dataObject.optJSONArray("pics");
                        
                        List<String> images = new ArrayList<>();
                        // A missing or empty pics array yields an empty list, which is still
                        // cached and delivered as a loaded chapter.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String jsonString = jsonArray.optString(i);
                                JSONObject data = new JSONObject(jsonString);
                                String imgUrl = data.optString("img");
                                if (imgUrl != null && !imgUrl.isEmpty()) {
                                    images.add(imgUrl);
                                }
                            }
                        }
                        
                        // 缓存结果
                        chapterImageCache.put(chapterIndex, images);
                        // The images are cached on the worker thread before the result is posted,
                        // so isChapterCached can turn true before the callback runs.
                        String chapterName = getChapterName(chapterIndex);
                        chapterNames.put(chapterIndex, chapterName);
                        
                        // 清理旧缓存
                        trimCacheIfNeeded();
                        
                        // The posted list is the local one, so the callback still receives the
                        // images even if trimming has just evicted this chapter as the one
                        // farthest from currentChapterIndex.
                        mainHandler.post(() -> {
                            if (callback != null) {
                                callback.onChapterLoaded(chapterIndex, images, chapterName);
                            }
                        });
                    } else {
                        mainHandler.post(() -> {
                            if (callback != null) {
                                callback.onChapterLoadFailed(chapterIndex, msg);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Parse errors from any of the three JSON levels end up here and are reported
                    // with the exception message.
                    mainHandler.post(() -> {
                        if (callback != null) {
                            callback.onChapterLoadFailed(chapterIndex, e.getMessage());
                        }
                    });
                }
            }
        });
    }
    
    /**
     * 预加载下一章
     */
    public void preloadNextChapter(PreloadCallback callback) {
        int nextIndex = currentChapterIndex + 1;
        if (nextIndex >= chapterList.size()) {
            return; // 已是最后一章
        }
        
        // An already cached chapter reports completion synchronously, without a request.
        if (chapterImageCache.containsKey(nextIndex)) {
            if (callback != null) {
                callback.onPreloadComplete(nextIndex);
            }
            return;
        }
        
        // Only a repeat request for the same index is suppressed; if the current chapter has
        // moved, the new target replaces the old one, and whichever load finishes first clears
        // both flags.
        if (isPreloading && preloadTargetChapter == nextIndex) {
            return; // 已在预加载中
        }
        
        // The flags are set before loadChapter because loadChapter can call back synchronously and
        // clear them.
        isPreloading = true;
        preloadTargetChapter = nextIndex;
        
        loadChapter(nextIndex, new ChapterLoadCallback() {
            @Override
            public void onChapterLoaded(int chapterIndex, List<String> images, String chapterName) {
                isPreloading = false;
                preloadTargetChapter = -1;
                if (callback != null) {
                    callback.onPreloadComplete(chapterIndex);
                }
            }
            
            @Override
            public void onChapterLoadFailed(int chapterIndex, String error) {
                isPreloading = false;
                preloadTargetChapter = -1;
                if (callback != null) {
                    callback.onPreloadFailed(chapterIndex, error);
                }
            }
        });
    }
    
    /**
     * 预加载上一章
     */
    public void preloadPreviousChapter(PreloadCallback callback) {
        // Mirrors preloadNextChapter but keeps no in-flight state, so each call that misses the
        // cache starts its own request.
        int prevIndex = currentChapterIndex - 1;
        if (prevIndex < 0) {
            return; // 已是第一章
        }
        
        if (chapterImageCache.containsKey(prevIndex)) {
            if (callback != null) {
                callback.onPreloadComplete(prevIndex);
            }
            return;
        }
        
        loadChapter(prevIndex, new ChapterLoadCallback() {
            @Override
            public void onChapterLoaded(int chapterIndex, List<String> images, String chapterName) {
                if (callback != null) {
                    callback.onPreloadComplete(chapterIndex);
                }
            }
            
            @Override
            public void onChapterLoadFailed(int chapterIndex, String error) {
                if (callback != null) {
                    callback.onPreloadFailed(chapterIndex, error);
                }
            }
        });
    }
    
    /**
     * 清理缓存（保留离当前章节较近的章节）
     */
    private synchronized void trimCacheIfNeeded() {
        // Synchronized: responses finishing together on two worker threads trim one at a time,
        // so each removes its own entry.
        if (chapterImageCache.size() <= MAX_CACHED_CHAPTERS) {
            return;
        }
        
        // 简单策略：删除离当前章节最远的缓存
        int minIndex = Integer.MAX_VALUE;
        int maxIndex = Integer.MIN_VALUE;
        
        // Only the lowest and highest cached indices are candidates for eviction.
        for (Integer key : chapterImageCache.keySet()) {
            minIndex = Math.min(minIndex, key);
            maxIndex = Math.max(maxIndex, key);
        }
        
        // Example: with chapters 0 to 5 cached and current index 3, the distance to 0 is 3 and to
        // 5 is 2, so chapter 0 is removed; a tie removes the highest index.
        if (Math.abs(minIndex - currentChapterIndex) > Math.abs(maxIndex - currentChapterIndex)) {
            chapterImageCache.remove(minIndex);
        } else {
            chapterImageCache.remove(maxIndex);
        }
    }
    
    /**
     * 构建无缝阅读列表
     */
    public List<SeamlessImageItem> buildChapterImageList(int chapterIndex, List<String> images, String chapterName) {
        // Builds a new list holding one header item followed by one item per image.
        List<SeamlessImageItem> result = new ArrayList<>();
        
        // 添加章节开始标记
        SeamlessImageItem chapterStart = SeamlessImageItem.createChapterHeader(chapterIndex, chapterName);
        result.add(chapterStart);
        
        // 添加图片
        for (int i = 0; i < images.size(); i++) {
            // Each image item carries its position and the chapter's image count; for 3 images the
            // positions are 0, 1 and 2, each with a count of 3.
            SeamlessImageItem item = SeamlessImageItem.createImage(
                images.get(i),
                chapterIndex,
                chapterName,
                i,
                images.size()
            );
            result.add(item);
        }
        
        return result;
    }
    
    /**
     * 判断是否需要预加载（基于阅读进度）
     */
    public boolean shouldPreload(int currentItemIndex, int totalItems) {
        // This guard also prevents division by zero.
        if (totalItems <= 0) return false;
        
        // Integer arithmetic: with 100 items, index 90 gives 10 remaining and triggers a preload,
        // while index 89 gives 11 and does not; an index past the end gives a negative value and
        // also triggers.
        int remainingPercent = 100 - (currentItemIndex * 100 / totalItems);
        return remainingPercent <= PRELOAD_THRESHOLD_PERCENT; // 剩余10%时预加载
    }
    
    /**
     * 清理所有缓存
     */
    public void clearCache() {
        // Both maps are emptied, but currentChapterIndex and the preload flags are kept, and
        // fetches still in flight can refill the cache.
        chapterImageCache.clear();
        chapterNames.clear();
    }
    
    /**
     * 释放资源
     */
    public void release() {
        // Only the caches are cleared; the client and the handler are untouched.
        clearCache();
    }
}
