package com.melsatra.comiccms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsatra.comiccms.activity.start;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): launches `start` as Android's launcher would, creates each activity that
 * the current one starts, lets the looper and the network run, then prints the visible texts of the screen
 * it ends on. Not part of the test run: surefire picks it only when named with -Dtest=AppLauncher.
 */
public class AppLauncher extends AppTestSupport {

    @Test
    public void launch() throws Exception {
        Activity current = Robolectric.buildActivity(start.class).setup().get();
        long seconds = Long.getLong("seconds", 6);
        for (long t = 0; t < seconds * 1000; t += 100) {
            idle(100);
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) continue;
            if (next.getComponent() == null) {
                System.out.println("[opens " + next.getAction() + " " + next.getData() + "]");
                continue;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, next).setup().get();
        }
        StringBuilder out = new StringBuilder("== screen: " + current.getClass().getSimpleName() + "\n");
        texts(current.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            out.append("== dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) out.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        System.out.print(out);
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
