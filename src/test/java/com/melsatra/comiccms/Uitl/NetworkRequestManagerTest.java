/*
 * Checks that `cancelRequestsByTag` aborts every in-flight request that shares a tag. Two requests
 * tagged "Screen" go to a loopback socket that accepts but never answers. The tag is cancelled,
 * and the test waits until the server sees both connections closed. It then requires that no
 * callback fired at all.
 */
package com.melsatra.comiccms.Uitl;

import static org.junit.Assert.assertTrue;

import com.melsatra.comiccms.AppTestSupport;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;

public class NetworkRequestManagerTest extends AppTestSupport {

    /** Reads what the app sent until it closes the connection; a read time-out means it stayed open. */
    private static void waitForClose(Socket socket) throws IOException {
        // The five-second cap turns a connection that stays open into a SocketTimeoutException, so
        // the test fails instead of hanging.
        socket.setSoTimeout(5000);
        InputStream in = socket.getInputStream();
        // `read` returns -1 only at end of stream, which here means the app closed its side.
        while (in.read() != -1) { }
    }

    @Test
    public void cancellingATagCancelsEveryRequestSentWithIt() throws Exception {
        // A server that accepts and never answers keeps both requests in flight.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // Copy-on-write list because callbacks may land on OkHttp's worker threads while the
            // test thread reads it.
            List<String> delivered = new CopyOnWriteArrayList<>();
            NetworkRequestManager.NetworkCallback callback = new NetworkRequestManager.NetworkCallback() {
                @Override public void onSuccess(String response) { delivered.add(response); }
                @Override public void onError(IOException e) { delivered.add(e.getMessage()); }
            };
            Request request = new Request.Builder().url("http://127.0.0.1:" + silent.getLocalPort() + "/").build();
            NetworkRequestManager.getInstance().executeRequest(request, callback, "Screen");
            NetworkRequestManager.getInstance().executeRequest(request, callback, "Screen");
            // Accepting both sockets before cancelling proves both requests were in flight when
            // the tag was cancelled.
            try (Socket first = silent.accept(); Socket second = silent.accept()) {
                NetworkRequestManager.getInstance().cancelRequestsByTag("Screen");
                waitForClose(first);
                waitForClose(second);
            }
            // Gives any late callback time to arrive; a cancelled call must reach neither
            // onSuccess nor onError.
            idle(200);
            assertTrue(delivered.isEmpty());
        }
    }
}
