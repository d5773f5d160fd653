/*
 * A ScrollView that tells an optional callback when a finger lifts, before the scroll view itself
 * handles that up event, so the callback runs before any fling starts.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    private TouchEventCallback touchEventCallback;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface TouchEventCallback {
        void onTouchUp();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (touchEventCallback != null)
                touchEventCallback.onTouchUp();
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Passing null turns the callback off, as onTouchEvent checks for it.
     */
    public void setOnTouchEventCallBack(TouchEventCallback touchEventCallBack) {
        this.touchEventCallback = touchEventCallBack;
    }
}
