/*
 * Routes exceptions to the log, and for uncaught ones also shows a long toast on the UI thread
 * before passing them to whatever default handler was installed before init. The singleton holds
 * only the application context set by init, which the toast needs. The static helpers run tasks,
 * catch any Exception (Errors still propagate) and send it to logException plus an optional
 * callback or fallback. RetryExecutor reruns a failing task after a delay while
 * isRecoverableException accepts the failure, up to maxRetries extra attempts.
 */
package com.melsatra.comiccms.Uitl;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;

/**
 * 统一异常处理工具
 */
public class ExceptionHandler {
    private static final String TAG = "ExceptionHandler";
    /**
     * Volatile so that, with the double-checked locking in getInstance, another thread never sees
     * a partly built instance.
     */
    private static volatile ExceptionHandler instance;

    // 只保存应用上下文，避免Activity内存泄漏
    private Context appContext;

    // 默认的未捕获异常处理器
    private Thread.UncaughtExceptionHandler defaultHandler;

    private ExceptionHandler() {}

    public static ExceptionHandler getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer check from each creating one.
        if (instance == null) {
            synchronized (ExceptionHandler.class) {
                if (instance == null) {
                    instance = new ExceptionHandler();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化异常处理器
     */
    public void init(Context context) {
        // 只保存应用上下文，避免Activity内存泄漏
        this.appContext = context.getApplicationContext();
        // Captured before being replaced so the new handler can still chain to the previous one.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Order inside the handler: log first, then queue the toast, then hand off to the previous
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // 记录异常信息
            logException(throwable);

            // 处理未捕获的异常
            handleUncaughtException(throwable);

            // 调用默认处理器
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });
    }

    /**
     * 安全执行任务，捕获异常
     * @param task 要执行的任务
     * @param errorCallback 错误回调
     */
    public static void safeExecute(Runnable task, ErrorCallback errorCallback) {
        // A null task is a no-op.
        try {
            if (task != null) {
                task.run();
            }
        } catch (Exception e) {
            logException(e);
            if (errorCallback != null) {
                errorCallback.onError(e);
            }
        }
    }

    /**
     * 安全执行任务，异常只记录日志
     */
    public static void safeExecute(Runnable task) {
        safeExecute(task, null);
    }

    /**
     * 安全执行网络回调，捕获异常
     */
    public static void safeNetworkCallback(Runnable callback, Runnable fallback) {
        try {
            if (callback != null) {
                callback.run();
            }
        } catch (Exception e) {
            logException(e);
            if (fallback != null) {
                // The fallback has its own try so that its failure is logged rather than thrown to
                // the caller.
                try {
                    fallback.run();
                } catch (Exception fallbackException) {
                    logException(fallbackException);
                }
            }
        }
    }

    /**
     * 记录异常信息
     */
    public static void logException(Throwable throwable) {
        // Null input logs nothing.
        if (throwable == null) return;
        
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        
        String stackTrace = sw.toString();
        
        // 使用系统日志
        Log.e(TAG, "未捕获异常: " + throwable.getMessage());
        // The full trace is logged on its own line because getMessage may be null.
        Log.e(TAG, "堆栈追踪: " + stackTrace);
    }

    /**
     * 处理未捕获的异常
     */
    private void handleUncaughtException(Throwable throwable) {
        // Toast must be shown from the UI thread, so the message is built and shown inside the
        // posted runnable.
        UiThreadUtils.runOnUiThread(() -> {
            try {
                if (appContext != null) {
                    String message = "应用遇到问题，请稍后重试";

                    // The first matching branch wins and subclasses match too, so
                    // java.net.SocketException gets the network message.
                    if (throwable instanceof IOException) {
                        message = "网络连接异常，请检查网络";
                    } else if (throwable instanceof JSONException) {
                        message = "数据解析错误，请稍后重试";
                    } else if (throwable instanceof NullPointerException) {
                        message = "程序内部错误，请重启应用";
                    }

                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // 忽略Toast相关的异常
            }
        });
    }

    /**
     * 获取堆栈跟踪信息
     */
    public static String getStackTraceString(Throwable throwable) {
        if (throwable == null) return "";
        
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * 检查异常是否可恢复
     */
    public static boolean isRecoverableException(Throwable throwable) {
        if (throwable == null) return false;
        
        // 网络相关异常视为可恢复
        if (throwable instanceof IOException) {
            // Any IOException counts as recoverable without its message being checked.
            return true;
        }
        
        // 检查异常消息
        String message = throwable.getMessage();
        if (message != null) {
            // Otherwise it is decided by the message text alone; for example, an
            // IllegalStateException whose message contains "JSON" returns true, while a
            // JSONException with none of these words returns false.
            return message.contains("网络") || 
                   message.contains("连接") || 
                   message.contains("超时") ||
                   message.contains("JSON") ||
                   message.contains("解析");
        }
        
        return false;
    }

    /**
     * 错误回调接口
     */
    public interface ErrorCallback {
        void onError(Exception e);
    }

    /**
     * 重试机制工具
     */
    public static class RetryExecutor {
        private final Runnable task;
        private final int maxRetries;
        private final long retryDelay;
        /**
         * Never reset, so calling execute again on the same instance draws on the same retry
         * budget.
         */
        private int retryCount = 0;

        public RetryExecutor(Runnable task, int maxRetries, long retryDelay) {
            this.task = task;
            this.maxRetries = maxRetries;
            this.retryDelay = retryDelay;
        }

        public void execute() {
            executeWithRetry();
        }

        private void executeWithRetry() {
            try {
                if (task != null) {
                    task.run();
                }
            } catch (Exception e) {
                retryCount++;
                // With maxRetries 2 the task runs at most three times; the third failure makes
                // retryCount 3, which exceeds 2, so it is only logged.
                if (retryCount <= maxRetries && isRecoverableException(e)) {
                    Log.w(TAG, "任务执行失败，第" + retryCount + "次重试，错误: " + e.getMessage());
                    // A retry runs where the first attempt ran: on the UI thread, or else on a
                    // worker thread of its own, so network work never lands on the UI thread.
                    if (UiThreadUtils.isOnMainThread()) {
                        UiThreadUtils.runOnUiThreadDelayed(this::executeWithRetry, retryDelay);
                    } else {
                        new Thread(() -> {
                            // The delay is spent on the new thread, so the thread that failed is
                            // not blocked.
                            SystemClock.sleep(retryDelay);
                            executeWithRetry();
                        }).start();
                    }
                } else {
                    logException(e);
                }
            }
        }
    }
}
