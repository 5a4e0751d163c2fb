package com.melsatra.comiccms.Uitl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BrowserUtils {

    private BrowserUtils() {
    }

    public static void openBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
