/*
 * Sends OkHttp requests asynchronously through one shared client and delivers their results to a
 * caller's callback on the Android main thread. Each sent call is stored in a concurrent map under
 * an id that begins with its tag, and a counter tracks how many calls are in flight. Callbacks
 * arrive on OkHttp worker threads, and untrack settles the map and the counter there. Cancelling
 * by tag prefix or cancelling everything also settles them. A cancelled call never reaches the
 * caller's callback. The nested wrappers add a weak-context guard around a single request, or
 * group several requests under a batch tag with a completion callback.
 */
package com.melsatra.comiccms.Uitl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求管理器
 * 统一管理应用中的所有网络请求，提供请求取消功能
 * <p>
 * 使用说明：
 * 
 * 1. 基础使用：
 *    NetworkRequestManager.getInstance().executeRequest(request, new NetworkCallback() {
 *      @Override public void onSuccess(String response) { ... }
 *      @Override public void onError(IOException e) { ... }
 *    });
 * 
 * 2. 带标签的请求（用于按Activity取消）：
 *    NetworkRequestManager.getInstance()
 *        .executeRequest(request, callback, "MainActivity");
 * 
 * 3. 取消特定Activity的所有请求：
 *    NetworkRequestManager.getInstance()
 *        .cancelRequestsByTag("MainActivity");
 * 
 * 4. 取消所有请求：
 *    NetworkRequestManager.getInstance().cancelAllRequests();
 * 
 * 5. Context感知的请求（Context被回收后不再回调）：
 *    NetworkRequestManager.ContextAwareRequest contextRequest = 
 *        new NetworkRequestManager.ContextAwareRequest(this, request, "MainActivity");
 *    contextRequest.execute(callback);
 * 
 * 6. 批量请求执行：
 *    NetworkRequestManager.BatchRequestExecutor executor = 
 *        new NetworkRequestManager.BatchRequestExecutor("batch_1");
 *    executor.addRequest(request1, callback1);
 *    executor.addRequest(request2, callback2);
 *    executor.setBatchCallback(() -> { ... });
 */
public class NetworkRequestManager {
    private static final String TAG = "NetworkRequestManager";
    /**
     * Volatile, so a thread that sees a non-null instance in getInstance's unlocked check also
     * sees the fully built object.
     */
    private static volatile NetworkRequestManager instance;
    /**
     * Shared by every request, so all calls use the same connection pool and the timeouts set in
     * the constructor.
     */
    private final OkHttpClient client;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     * BatchRequestExecutor also uses it to post its completion callback.
     */
    private final Handler mainHandler;
    
    // 请求跟踪
    private final ConcurrentHashMap<String, Call> activeCalls;
    
    // 配置参数
    private static final int MAX_CONCURRENT_REQUESTS = 10;
    /**
     * Timeouts in seconds: 15 to connect, 20 to read and 20 to write.
     */
    private static final long DEFAULT_CONNECT_TIMEOUT = 15;
    private static final long DEFAULT_READ_TIMEOUT = 20;
    private static final long DEFAULT_WRITE_TIMEOUT = 20;
    
    // 计数器: changed from the caller's thread and from OkHttp's worker threads
    private final AtomicInteger activeRequestCount;
    /**
     * Appended to each generated id, so two ids never collide even when millis and hash match.
     */
    private final AtomicInteger requestSequence = new AtomicInteger();

    /**
     * Private; the only instance is created by getInstance.
     */
    private NetworkRequestManager() {
        this.activeRequestCount = new AtomicInteger();
        // 初始化OkHttpClient，配置超时
        this.client = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
                
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.activeCalls = new ConcurrentHashMap<>();
    }

    /**
     * 获取单例实例
     */
    public static NetworkRequestManager getInstance() {
        // Double-checked locking: the lock is only taken while the instance is still null, and the
        // inner check stops two racing threads from each building one.
        if (instance == null) {
            synchronized (NetworkRequestManager.class) {
                if (instance == null) {
                    instance = new NetworkRequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取OkHttpClient实例
     */
    public OkHttpClient getClient() {
        return client;
    }

    /**
     * 执行网络请求
     * @param request 请求对象
     * @param callback 回调接口
     * @param tag 请求标签（用于按Activity管理）
     */
    public void executeRequest(Request request, final NetworkCallback callback, 
                                               String tag) {
        // 检查并发请求数限制
        if (activeRequestCount.get() >= MAX_CONCURRENT_REQUESTS) {
            // This error reaches the callback synchronously on the caller's thread, not through
            // mainHandler. No call is created or counted. For example, with 10 calls in flight the
            // 11th request fails at once.
            callback.onError(new IOException("并发请求数达到上限，请稍后重试"));
            return;
        }
        
        // 生成请求ID: the tag leads it, so that requests sharing a tag each keep their own entry
        String requestId = (tag != null) ? 
            tag + "_" + generateRequestId(request) : 
            generateRequestId(request);
        
        // 创建Call对象
        Call call = client.newCall(request);
        // The map key starts with the tag when one is given; cancelRequestsByTag matches these keys
        // by prefix.
        activeCalls.put(requestId, call);
        
        // 增加活跃请求计数
        activeRequestCount.incrementAndGet();
        
        // OkHttp runs the call on its dispatcher threads, and both callbacks below run there,
        // carrying the requestId captured above.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleFailure(requestId, call, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(requestId, call, response, callback);
            }
        });
    }

    /**
     * 执行网络请求（无标签）
     * @param request 请求对象
     * @param callback 回调接口
     */
    public void executeRequest(Request request, NetworkCallback callback) {
        // Without a tag the key starts with "req_", so cancelAllRequests reaches it, and
        // cancelRequestsByTag reaches it only with a tag that is a prefix of that key.
        executeRequest(request, callback, null);
    }

    /**
     * 取消指定标签的所有请求（通常用于Activity销毁时）
     * @param tag 请求标签
     */
    public void cancelRequestsByTag(String tag) {
        // A null tag cancels nothing.
        if (tag == null) return;
        
        // ConcurrentHashMap iteration tolerates removal during the loop, so untrack inside it
        // throws no ConcurrentModificationException.
        for (String requestId : activeCalls.keySet()) {
            // Prefix match. Tag "MainActivity" matches a key like
            // "MainActivity_req_<millis>_<hash>_<seq>".
            if (requestId.startsWith(tag)) {
                Call call = activeCalls.get(requestId);
                if (call != null && !call.isCanceled()) {
                    // OkHttp then reports the cancelled call through onFailure. handleFailure
                    // finds the entry already gone and the call cancelled, so it neither counts
                    // down again nor calls back.
                    call.cancel();
                }
                untrack(requestId);
            }
        }
    }

    /**
     * 取消所有请求
     */
    public void cancelAllRequests() {
        // Cancelled calls still fire onFailure later. Their entries are gone by then, so untrack
        // does not count them down a second time.
        for (Call call : activeCalls.values()) {
            if (call != null && !call.isCanceled()) {
                call.cancel();
            }
        }
        activeCalls.clear();
        // Reset directly instead of counting each call down, since the map was just emptied.
        activeRequestCount.set(0);
    }

    /**
     * 获取当前活跃请求数
     */
    public int getActiveRequestCount() {
        // Counts calls that were sent and are not yet untracked or cancelled.
        return activeRequestCount.get();
    }

    /**
     * 生成请求ID
     */
    private String generateRequestId(Request request) {
        // Gives an id like "req_<millis>_<hash>_<sequence>"; the sequence keeps the same request
        // sent twice in one millisecond in two entries.
        return "req_" + System.currentTimeMillis() + "_" + request.hashCode() + "_" + requestSequence.incrementAndGet();
    }

    /**
     * Takes a call's entry out of the map. Whoever takes it out, a cancel or the call's own
     * callback, counts the call down, so each call is counted down once. Clamped so the count
     * never goes below zero.
     */
    private void untrack(String requestId) {
        // remove returns non-null only for the first caller, so whichever of cancel and callback
        // arrives second does nothing here.
        if (activeCalls.remove(requestId) != null) {
            // updateAndGet applies the clamp atomically, even against concurrent updates from
            // other worker threads.
            activeRequestCount.updateAndGet(count -> Math.max(0, count - 1));
        }
    }

    /**
     * 处理请求失败
     */
    private void handleFailure(String requestId, Call call, IOException e, 
                              NetworkCallback callback) {
        // Bookkeeping runs before the cancel check so every finished call leaves the map,
        // cancelled or not; a call that a cancel already took out was counted down there.
        untrack(requestId);
        
        // 检查是否已被取消
        if (call.isCanceled()) {
            // Cancelled calls end silently; the caller's callback is not invoked.
            return;
        }
        
        // 在主线程回调
        mainHandler.post(() -> callback.onError(e));
    }

    /**
     * 处理请求响应
     */
    private void handleResponse(String requestId, Call call, Response response, 
                               NetworkCallback callback) {
        // Untracked before the cancel check for the same reason as in handleFailure.
        untrack(requestId);
        
        // 检查是否已被取消
        if (call.isCanceled()) {
            // Closes the body so the connection is released even though nothing is read.
            if (response.body() != null) {
                response.body().close();
            }
            return;
        }
        
        try {
            if (response.isSuccessful()) {
                // string() reads the whole body here on the worker thread, so only a ready String
                // is posted to the main thread. A null body gives "".
                String responseBody = response.body() != null ? response.body().string() : "";
                mainHandler.post(() -> callback.onSuccess(responseBody));
            } else {
                // Any status outside 200–299 becomes an error. A 404, for example, produces the
                // message ending "状态码: 404".
                mainHandler.post(() -> callback.onError(new IOException("请求失败，状态码: " + response.code())));
            }
        } catch (IOException e) {
            // Covers a failure while reading the body in string().
            mainHandler.post(() -> callback.onError(e));
        } finally {
            // Runs on every path. After string() the body is already consumed, and closing it
            // again is harmless.
            if (response.body() != null) {
                response.body().close();
            }
        }
    }

    /**
     * 网络请求回调接口
     */
    public interface NetworkCallback {
        /**
         * For queued calls both methods are invoked on the main thread. Only the concurrency-limit
         * error arrives on the caller's thread.
         */
        void onSuccess(String response);
        void onError(IOException e);
    }
    
    /**
     * 请求回调接口（用于批量请求）
     */
    public interface RequestCallback {
        /**
         * Same shape as NetworkCallback. BatchRequestExecutor takes this type for each request it
         * adds.
         */
        void onSuccess(String response);
        void onError(IOException e);
    }

    /**
     * Context感知的请求包装器
     * 用于在Activity生命周期中安全地执行网络请求
     */
    public static class ContextAwareRequest {
        /**
         * Weak, so a pending request does not keep the Context, such as an Activity, from being
         * collected.
         */
        private final WeakReference<Context> contextRef;
        private final Request request;
        private final String tag;
        
        public ContextAwareRequest(Context context, Request request, String tag) {
            this.contextRef = new WeakReference<>(context);
            this.request = request;
            this.tag = tag;
        }
        
        public void execute(final NetworkCallback callback) {
            // Checked before sending. If the context is already gone, nothing is sent and the
            // callback is never called.
            Context context = contextRef.get();
            if (context == null) {
                // Context已被回收，不执行请求
                return;
            }
            
            // Wraps the caller's callback so each result is dropped when the context was collected
            // while the request was in flight.
            NetworkRequestManager.getInstance().executeRequest(request, new NetworkCallback() {
                @Override
                public void onSuccess(String response) {
                    // Checked again at delivery time on the main thread.
                    if (contextRef.get() != null) {
                        callback.onSuccess(response);
                    }
                }
                
                @Override
                public void onError(IOException e) {
                    if (contextRef.get() != null) {
                        callback.onError(e);
                    }
                }
            }, tag);
        }
    }
    
    /**
     * 批量请求管理器
     * 用于管理多个相关的网络请求
     */
    public static class BatchRequestExecutor {
        private final NetworkRequestManager manager;
        private final String batchTag;
        /**
         * Maps each request id to whether its callback has run; entries start false.
         */
        private final ConcurrentHashMap<String, Boolean> completedRequests;
        private int totalRequests;
        /**
         * Plain ints. addRequest raises totalRequests, and the callbacks raise completedCount from
         * the main thread where mainHandler delivers them.
         */
        private int completedCount;
        private BatchCallback batchCallback;
        
        public BatchRequestExecutor(String batchTag) {
            this.manager = NetworkRequestManager.getInstance();
            this.batchTag = batchTag;
            this.completedRequests = new ConcurrentHashMap<>();
            this.totalRequests = 0;
            this.completedCount = 0;
        }
        
        public void addRequest(Request request, RequestCallback callback) {
            // Passed below as the request's tag, so its manager key begins with batchTag.
            // cancelBatch relies on that prefix.
            String requestId = batchTag + "_" + System.currentTimeMillis() + "_" + request.hashCode();
            completedRequests.put(requestId, false);
            totalRequests++;
            
            manager.executeRequest(request, new NetworkCallback() {
                @Override
                public void onSuccess(String response) {
                    completedRequests.put(requestId, true);
                    // Success and error both count as completed.
                    completedCount++;
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                    checkBatchCompletion();
                }
                
                @Override
                public void onError(IOException e) {
                    completedRequests.put(requestId, true);
                    completedCount++;
                    if (callback != null) {
                        callback.onError(e);
                    }
                    checkBatchCompletion();
                }
            }, requestId);
        }
        
        /**
         * Read only inside checkBatchCompletion, so it must be set before the last request
         * finishes to be called.
         */
        public void setBatchCallback(BatchCallback batchCallback) {
            this.batchCallback = batchCallback;
        }
        
        public void cancelBatch() {
            manager.cancelRequestsByTag(batchTag);
        }
        
        private void checkBatchCompletion() {
            // Fires whenever a completion finds completedCount ≥ totalRequests. For two requests
            // it fires after the second, since after the first 1 ≥ 2 is false.
            if (completedCount >= totalRequests && batchCallback != null) {
                // Posted, so onBatchComplete runs after the per-request callback already on the
                // main thread returns.
                manager.mainHandler.post(() -> batchCallback.onBatchComplete());
            }
        }
        
        public float getCompletionPercentage() {
            // A fraction from 0 to 1, not a percentage. For example, 1 of 4 done gives 0.25; with
            // no requests added it gives 0.
            return totalRequests > 0 ? (float) completedCount / totalRequests : 0;
        }
    }
    
    /**
     * 批量请求完成回调
     */
    public interface BatchCallback {
        void onBatchComplete();
    }
}
