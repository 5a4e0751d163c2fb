package com.melsatra.comiccms.Uitl;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * UI线程工具类
 * 提供统一的UI操作方法，确保所有UI更新操作都在主线程中执行
 * 使用示例：
 * 1. 在主线程中更新UI
 *    UiThreadUtils.runOnUiThread(() -> {
 *        textView.setText("要显示的文本");
 *    });
 * 2. 在后台线程完成后更新UI
 *    backgroundExecutor.execute(() -> {
 *        // 后台任务
 *        UiThreadUtils.runOnUiThreadSafe(() -> {
 *            // UI更新代码
 *        });
 *    });
 */
public class UiThreadUtils {
    
    /**
     * Bound to the main looper when the class loads, so it can post from any thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Maps taskId to the wrapped Runnable that was actually posted; removeCallbacks matches that
     * exact instance.
     */
    private static final ConcurrentHashMap<String, Runnable> DELAYED_TASKS = new ConcurrentHashMap<>();
    /**
     * Makes each generated id unique, even for the same Runnable posted twice in one millisecond.
     */
    private static final AtomicLong TASK_SEQUENCE = new AtomicLong();
    
    private UiThreadUtils() {
        // 私有构造函数，防止实例化
    }
    
    /**
     * 检查是否在主线程中运行
     * @return true表示在主线程中，false表示不在主线程中
     */
    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
    
    /**
     * 在主线程中执行任务
     * 如果当前在主线程，直接执行；否则提交到主线程
     * @param task 要执行的任务
     */
    public static void runOnUiThread(Runnable task) {
        if (task == null) {
            return;
        }
        
        // On the main thread the task runs right away, before this returns; otherwise it is
        // queued.
        if (isOnMainThread()) {
            task.run();
        } else {
            MAIN_HANDLER.post(task);
        }
    }
    
    /**
     * 安全地在主线程中执行任务
     * 捕获任务执行中抛出的异常
     * @param task 要执行的任务
     * @param errorHandler 错误处理器，可为null
     */
    public static void runOnUiThreadSafe(Runnable task, ErrorHandler errorHandler) {
        // The catch sits inside the posted Runnable, so a failing task does not reach the main
        // looper. Only Exception is caught; Errors still propagate.
        runOnUiThread(() -> {
            if (task != null) {
                try {
                    task.run();
                } catch (Exception e) {
                    if (errorHandler != null) {
                        errorHandler.onError(e);
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * 安全地在主线程中执行任务（使用默认错误处理）
     * @param task 要执行的任务
     */
    public static void runOnUiThreadSafe(Runnable task) {
        runOnUiThreadSafe(task, null);
    }
    
    /**
     * 延迟在主线程中执行任务
     * 支持取消延迟任务
     * @param task 要执行的任务
     * @param delayMs 延迟时间（毫秒）
     * @param taskId 任务ID，用于取消任务
     */
    public static void runOnUiThreadDelayed(Runnable task, long delayMs, String taskId) {
        if (task == null) {
            return;
        }
        
        // 如果已存在相同ID的任务，先取消
        cancelDelayedTask(taskId);
        
        Runnable wrappedTask = new Runnable() {
            @Override
            public void run() {
                // The entry is removed before running, so the task can reuse its own id and
                // finished tasks do not stay in the map; a newer task posted under the same id
                // keeps its entry.
                DELAYED_TASKS.remove(taskId, this);
                task.run();
            }
        };
        
        DELAYED_TASKS.put(taskId, wrappedTask);
        MAIN_HANDLER.postDelayed(wrappedTask, delayMs);
    }
    
    /**
     * 延迟在主线程中执行任务（自动生成任务ID）
     * @param task 要执行的任务
     * @param delayMs 延迟时间（毫秒）
     */
    public static void runOnUiThreadDelayed(Runnable task, long delayMs) {
        // The generated id is not returned, so a task posted this way can only be removed by
        // clearAllDelayedTasks.
        String taskId = "task_" + System.currentTimeMillis() + "_" + task.hashCode() + "_" + TASK_SEQUENCE.incrementAndGet();
        runOnUiThreadDelayed(task, delayMs, taskId);
    }
    
    /**
     * 取消延迟任务
     * @param taskId 任务ID
     */
    public static void cancelDelayedTask(String taskId) {
        Runnable task = DELAYED_TASKS.get(taskId);
        if (task != null) {
            MAIN_HANDLER.removeCallbacks(task);
            DELAYED_TASKS.remove(taskId);
        }
    }
    
    /**
     * 批量更新UI
     * 将多个UI更新操作合并执行，减少线程切换
     * @param tasks 要执行的任务列表
     */
    public static void batchUpdate(Runnable... tasks) {
        if (tasks == null || tasks.length == 0) {
            return;
        }
        
        // All tasks run in one posted Runnable; an exception in one is logged and the rest still
        // run.
        runOnUiThread(() -> {
            for (Runnable task : tasks) {
                if (task != null) {
                    try {
                        task.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * 在主线程中更新View
     * 仅在弱引用的对象仍存在时执行
     * @param viewRef 弱引用的View
     * @param updateTask 更新任务
     */
    public static void safeViewUpdate(WeakReference<?> viewRef, ViewUpdateTask updateTask) {
        runOnUiThread(() -> {
            Object view = viewRef != null ? viewRef.get() : null;
            if (view != null && updateTask != null) {
                try {
                    updateTask.update(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * 获取主线程Handler
     * @return 主线程Handler
     */
    public static Handler getMainHandler() {
        return MAIN_HANDLER;
    }
    
    /**
     * 清除所有延迟任务
     */
    public static void clearAllDelayedTasks() {
        for (Runnable task : DELAYED_TASKS.values()) {
            MAIN_HANDLER.removeCallbacks(task);
        }
        DELAYED_TASKS.clear();
    }
    
    /**
     * 错误处理器接口
     */
    public interface ErrorHandler {
        /**
         * 处理错误
         * @param e 异常
         */
        void onError(Exception e);
    }
    
    /**
     * View更新任务接口
     */
    public interface ViewUpdateTask<T> {
        /**
         * 更新View
         * @param view View对象
         */
        void update(T view);
    }
    
    /**
     * Context感知的UI任务
     * 用于在Activity生命周期中安全地执行UI操作
     */
    public static class ContextAwareTask {
        /**
         * A weak reference, so the pending task does not keep the context object alive.
         */
        private final WeakReference<Object> contextRef;
        private final Runnable task;
        private final String taskId;
        
        public ContextAwareTask(Object context, Runnable task, String taskId) {
            this.contextRef = new WeakReference<>(context);
            this.task = task;
            this.taskId = taskId;
        }
        
        public void execute() {
            execute(0);
        }
        
        public void execute(long delayMs) {
            // A delay of 0 or less runs through runOnUiThread: at once if already on the main
            // thread, and cancel() cannot stop it.
            if (delayMs > 0) {
                runOnUiThreadDelayed(() -> {
                    if (contextRef.get() != null && task != null) {
                        task.run();
                    }
                }, delayMs, taskId);
            } else {
                runOnUiThread(() -> {
                    if (contextRef.get() != null && task != null) {
                        task.run();
                    }
                });
            }
        }
        
        public void cancel() {
            // Only removes a pending delayed run; a taskId of null throws here.
            cancelDelayedTask(taskId);
        }
    }
}
