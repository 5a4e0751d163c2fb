package com.melsatra.comiccms.Uitl;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 防抖和节流工具类
 * 用于防止用户快速重复点击导致的问题
 */
public class ClickGuard {

    // 默认防抖间隔时间（毫秒）
    public static final long DEFAULT_DEBOUNCE_INTERVAL = 500;

    // 默认节流间隔时间（毫秒）
    public static final long DEFAULT_THROTTLE_INTERVAL = 300;

    // 主线程Handler
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    // 存储上次点击时间的Map
    private static final ConcurrentHashMap<String, Long> LAST_CLICK_TIMES = new ConcurrentHashMap<>();

    // 存储节流标记的Map
    private static final ConcurrentHashMap<String, Boolean> THROTTLE_FLAGS = new ConcurrentHashMap<>();

    private ClickGuard() {
        // 私有构造函数，防止实例化
    }

    /**
     * 防抖执行
     * 距上次执行不足指定时间间隔的点击将被忽略
     *
     * @param key 防抖键（用于区分不同的操作）
     * @param action 要执行的操作
     * @param interval 防抖间隔时间（毫秒）
     */
    public static void debounce(String key, Runnable action, long interval) {
        long currentTime = System.currentTimeMillis();
        Long lastTime = LAST_CLICK_TIMES.get(key);

        // 检查是否在防抖间隔内
        if (lastTime == null || (currentTime - lastTime) >= interval) {
            // 更新最后点击时间
            LAST_CLICK_TIMES.put(key, currentTime);

            // 执行操作
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // 在主线程中直接执行
                action.run();
            } else {
                // 在非主线程中，切换到主线程执行
                MAIN_HANDLER.post(action);
            }
        }
    }

    /**
     * 防抖执行（使用默认间隔）
     *
     * @param key 防抖键
     * @param action 要执行的操作
     */
    public static void debounce(String key, Runnable action) {
        debounce(key, action, DEFAULT_DEBOUNCE_INTERVAL);
    }

    /**
     * 节流执行
     * 在指定时间间隔内，只执行第一次点击事件
     *
     * @param key 节流键
     * @param action 要执行的操作
     * @param interval 节流间隔时间（毫秒）
     */
    public static void throttle(String key, Runnable action, long interval) {
        // A missing key or a false flag means open. A posted task resets the flag, so the gate
        // reopens only once the main looper runs it. The interval counts from this call, not from
        // when the action ends.
        if (!THROTTLE_FLAGS.containsKey(key) || !THROTTLE_FLAGS.get(key)) {
            // 标记为正在执行
            THROTTLE_FLAGS.put(key, true);

            // 执行操作
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // 在主线程中直接执行
                action.run();
            } else {
                // 在非主线程中，切换到主线程执行
                MAIN_HANDLER.post(action);
            }

            // 设置延迟清除标记
            MAIN_HANDLER.postDelayed(() -> THROTTLE_FLAGS.put(key, false), interval);
        }
    }

    /**
     * 节流执行（使用默认间隔）
     *
     * @param key 节流键
     * @param action 要执行的操作
     */
    public static void throttle(String key, Runnable action) {
        throttle(key, action, DEFAULT_THROTTLE_INTERVAL);
    }

    /**
     * 创建防抖的点击监听器
     *
     * @param view 目标视图
     * @param listener 原始点击监听器
     * @param interval 防抖间隔时间（毫秒）
     * @return 包装后的点击监听器
     */
    public static View.OnClickListener createDebouncedClickListener(
            View view, View.OnClickListener listener, long interval) {
        // Views with equal hash codes share one debounce window.
        final String key = "click_" + view.hashCode();
        return v -> debounce(key, () -> {
            // This is checked when the action runs, so a view disabled by then is skipped. A null
            // listener still uses up the window.
            if (listener != null && view.isEnabled()) {
                listener.onClick(v);
            }
        }, interval);
    }

    /**
     * 创建防抖的点击监听器（使用默认间隔）
     *
     * @param view 目标视图
     * @param listener 原始点击监听器
     * @return 包装后的点击监听器
     */
    public static View.OnClickListener createDebouncedClickListener(
            View view, View.OnClickListener listener) {
        return createDebouncedClickListener(view, listener, DEFAULT_DEBOUNCE_INTERVAL);
    }

    /**
     * 创建节流的点击监听器
     *
     * @param view 目标视图
     * @param listener 原始点击监听器
     * @param interval 节流间隔时间（毫秒）
     * @return 包装后的点击监听器
     */
    public static View.OnClickListener createThrottledClickListener(
            View view, View.OnClickListener listener, long interval) {
        final String key = "throttle_click_" + view.hashCode();
        return v -> throttle(key, () -> {
            if (listener != null && view.isEnabled()) {
                listener.onClick(v);
            }
        }, interval);
    }

    /**
     * 创建节流的点击监听器（使用默认间隔）
     *
     * @param view 目标视图
     * @param listener 原始点击监听器
     * @return 包装后的点击监听器
     */
    public static View.OnClickListener createThrottledClickListener(
            View view, View.OnClickListener listener) {
        return createThrottledClickListener(view, listener, DEFAULT_THROTTLE_INTERVAL);
    }

    /**
     * 为视图设置防抖点击监听器
     *
     * @param view 目标视图
     * @param listener 点击监听器
     * @param interval 防抖间隔时间（毫秒）
     */
    public static void setDebouncedClickListener(
            View view, View.OnClickListener listener, long interval) {
        // Replaces any listener already set on the view.
        view.setOnClickListener(createDebouncedClickListener(view, listener, interval));
    }

    /**
     * 为视图设置防抖点击监听器（使用默认间隔）
     *
     * @param view 目标视图
     * @param listener 点击监听器
     */
    public static void setDebouncedClickListener(View view, View.OnClickListener listener) {
        setDebouncedClickListener(view, listener, DEFAULT_DEBOUNCE_INTERVAL);
    }

    /**
     * 为视图设置节流点击监听器
     *
     * @param view 目标视图
     * @param listener 点击监听器
     * @param interval 节流间隔时间（毫秒）
     */
    public static void setThrottledClickListener(
            View view, View.OnClickListener listener, long interval) {
        view.setOnClickListener(createThrottledClickListener(view, listener, interval));
    }

    /**
     * 为视图设置节流点击监听器（使用默认间隔）
     *
     * @param view 目标视图
     * @param listener 点击监听器
     */
    public static void setThrottledClickListener(View view, View.OnClickListener listener) {
        setThrottledClickListener(view, listener, DEFAULT_THROTTLE_INTERVAL);
    }

    /**
     * 清除特定键的防抖状态
     *
     * @param key 防抖键
     */
    public static void clearDebounceState(String key) {
        LAST_CLICK_TIMES.remove(key);
    }

    /**
     * 清除特定键的节流状态
     *
     * @param key 节流键
     */
    public static void clearThrottleState(String key) {
        // The next throttle call runs at once. A reset already pending will later store false,
        // which keeps the key open.
        THROTTLE_FLAGS.remove(key);
    }

    /**
     * 清除所有防抖状态
     */
    public static void clearAllDebounceStates() {
        LAST_CLICK_TIMES.clear();
    }

    /**
     * 清除所有节流状态
     */
    public static void clearAllThrottleStates() {
        THROTTLE_FLAGS.clear();
    }

    /**
     * 获取特定键的最后点击时间
     *
     * @param key 防抖键
     * @return 最后点击时间（毫秒），如果没有记录则返回0
     */
    public static long getLastClickTime(String key) {
        Long time = LAST_CLICK_TIMES.get(key);
        // Returns 0 when the key was never recorded or has been cleared.
        return time != null ? time : 0;
    }

    /**
     * 检查特定键是否在节流中
     *
     * @param key 节流键
     * @return 是否在节流中
     */
    public static boolean isThrottled(String key) {
        Boolean throttled = THROTTLE_FLAGS.get(key);
        return throttled != null && throttled;
    }

    /**
     * 生成防抖或节流键
     *
     * @param params 参数数组
     * @return 生成的键
     */
    public static String generateKey(Object... params) {
        // Null params are skipped and each kept part gets a trailing underscore, so ("a", null, 3)
        // gives "a_3_", the same key as ("a", 3).
        StringBuilder sb = new StringBuilder();
        for (Object param : params) {
            if (param != null) {
                sb.append(param.toString()).append("_");
            }
        }
        return sb.toString();
    }
}
