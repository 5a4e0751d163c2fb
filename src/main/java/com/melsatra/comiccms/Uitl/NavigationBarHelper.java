package com.melsatra.comiccms.Uitl;

import android.content.Context;

public class NavigationBarHelper {

    private NavigationBarHelper() {
    }

    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
