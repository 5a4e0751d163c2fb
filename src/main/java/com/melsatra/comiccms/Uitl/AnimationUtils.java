package com.melsatra.comiccms.Uitl;

import android.animation.ValueAnimator;
import android.util.TypedValue;
import android.widget.TextView;

public class AnimationUtils {

    private AnimationUtils() {
    }

    // 字号从当前大小渐变到 toSize(sp)
    public static void textGrowAnimation(TextView textView, float toSize, long duration) {
        float fromSize = textView.getTextSize() / textView.getResources().getDisplayMetrics().scaledDensity;
        ValueAnimator animator = ValueAnimator.ofFloat(fromSize, toSize);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) a.getAnimatedValue()));
        animator.start();
    }
}
