package com.melsatra.comiccms.Uitl;

import static org.junit.Assert.assertNotSame;

import android.os.Looper;

import com.melsatra.comiccms.AppTestSupport;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExceptionHandlerTest extends AppTestSupport {

    @Test
    public void aRetryRunsOffTheUiThreadWhenTheFirstTryDid() {
        List<Thread> tries = new CopyOnWriteArrayList<>();
        ExceptionHandler.RetryExecutor retry = new ExceptionHandler.RetryExecutor(() -> {
            tries.add(Thread.currentThread());
            if (tries.size() == 1) throw new IllegalStateException("网络超时");
        }, 2, 100);
        new Thread(retry::execute).start();
        waitUntil(() -> tries.size() == 2);
        assertNotSame(Looper.getMainLooper().getThread(), tries.get(1));
    }
}
