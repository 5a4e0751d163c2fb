package com.melsatra.comiccms.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melsatra.comiccms.AppTestSupport;
import com.melsatra.comiccms.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import comicserver.ComicServer;

public class StartTest extends AppTestSupport {

    private HttpServer other;

    @After
    public void backToTheServer() throws Exception {
        if (other != null) other.stop(0);
        startServer();
    }

    private static start launch() {
        return Robolectric.buildActivity(start.class).setup().get();
    }

    private static Dialog dialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void waitForMain(start s) {
        waitUntil(() -> shadowOf(s).peekNextStartedActivity() != null);
        assertEquals(main.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    @Test
    public void launchOpensMainAndFinishes() {
        waitForMain(launch());
        assertEquals("2", String.valueOf(start.AD_CS));
        assertEquals("ok", start.ANNOUNCEMENT_SWITCH);
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        Path data = Files.createTempDirectory("comicdata");
        String tsv = Files.readString(DATA.resolve("comics.tsv"), UTF_8);
        Files.writeString(data.resolve("comics.tsv"), tsv.replace("set\tver\t110", "set\tver\t111"), UTF_8);
        other = ComicServer.start(0, data);
        useServer(other);
        start s = launch();
        Dialog update = dialog();
        assertEquals("V111", ((TextView) update.findViewById(R.id.update_version)).getText().toString());
        assertEquals("修复已知问题，优化阅读体验", ((TextView) update.findViewById(R.id.update_content)).getText().toString());
        update.findViewById(R.id.update_download).performClick();
        Intent browser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://app.comichost.example/download/comic.apk", browser.getDataString());
        assertTrue(s.isFinishing());
        assertFalse(update.isShowing());
    }

    @Test
    public void noServerOffersRetry() throws Exception {
        useServer(null);
        start s = launch();
        AlertDialog failed = (AlertDialog) dialog();
        assertTrue(((TextView) failed.findViewById(android.R.id.message)).getText().toString().contains("网络可能未连接"));
        startServer();
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMain(s);
    }

    @Test
    public void badConfigOffersExit() throws Exception {
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            byte[] body = "<html>维护中</html>".getBytes(UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        useServer(other);
        start s = launch();
        AlertDialog failed = (AlertDialog) dialog();
        assertTrue(((TextView) failed.findViewById(android.R.id.message)).getText().toString().startsWith("App数据解析失败"));
        assertEquals("退出", failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(s.isFinishing());
    }
}
