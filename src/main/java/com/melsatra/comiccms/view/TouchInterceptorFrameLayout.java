/*
 * Wraps child views and reports taps to an external listener while passing every touch event on to
 * the children. dispatchTouchEvent records the down position, marks the gesture as moved once it
 * travels past a threshold on either axis, and on up or cancel calls the listener only if the
 * gesture never moved.
 */
package com.melsatra.comiccms.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 触摸拦截布局
 * 区分点击和滑动，只在点击时触发外部监听器
 */
public class TouchInterceptorFrameLayout extends FrameLayout {

    /**
     * Its type is the nested interface, so setOnTouchListener overloads View's method rather than
     * replacing it.
     */
    private OnTouchListener externalTouchListener;
    private float touchX, touchY;
    private boolean isMoved = false;
    /**
     * Pixels, compared on each axis separately, so a drift of 25 on both axes still counts as a
     * tap.
     */
    private static final int MOVE_THRESHOLD = 30;  // 移动距离阈值

    public TouchInterceptorFrameLayout(Context context) {
        super(context);
    }

    public TouchInterceptorFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchInterceptorFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 触摸事件回调接口
     */
    public interface OnTouchListener {
        void onTouchEvent(float x, float y, int action, int width, int height);
    }

    /**
     * 设置触摸监听器
     */
    public void setOnTouchListener(OnTouchListener listener) {
        this.externalTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts here: isMoved is reset, and the start point is recorded in
                // this layout's own coordinates.
                touchX = event.getX();
                touchY = event.getY();
                isMoved = false;
                // 继续传递给子View处理
                return super.dispatchTouchEvent(event);

            case MotionEvent.ACTION_MOVE:
                // 检测是否发生明显移动（滑动）
                float deltaX = Math.abs(event.getX() - touchX);
                float deltaY = Math.abs(event.getY() - touchY);
                // Once set, isMoved stays true even if the finger returns close to the start.
                if (deltaX > MOVE_THRESHOLD || deltaY > MOVE_THRESHOLD) {
                    isMoved = true;
                }
                // 继续传递事件
                return super.dispatchTouchEvent(event);

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 只有当没有发生明显移动（即点击）时才触发外部监听器
                if (!isMoved && externalTouchListener != null) {
                    externalTouchListener.onTouchEvent(
                            event.getX(),
                            event.getY(),
                            event.getAction(),
                            getWidth(),
                            getHeight()
                    );
                }
                // 继续传递给子View处理
                return super.dispatchTouchEvent(event);
        }
        // getAction is not masked, so multi-touch pointer actions land here and are passed on
        // unchanged.
        return super.dispatchTouchEvent(event);
    }
}
