/*
 * Reports horizontal scrolling to one listener as raw offset changes, touch-down events and a
 * state among TOUCH_SCROLL, FLING and IDLE. Moving a finger sets TOUCH_SCROLL and cancels any
 * pending poll. Lifting it starts scrollChecker, which polls every 50 ms on the handler and
 * reports IDLE once the scroll position stops changing.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {

    /**
     * Created without a Looper argument, so it posts to the thread that built the view.
     */
    private Handler handler = new Handler();
    private ScrollListener scrollListener = null;
    /**
     * Position seen by the last poll; the starting value differs from any usual offset, so the
     * first poll after the first lift sees a change and reports FLING.
     */
    private int lastScrollX = -9999999;
    private ScrollType scrollState = ScrollType.IDLE;

    public MyHorizontalScrollView(Context context) {
        this(context, null);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    // 手指抬起后轮询滚动位置，位置不再变化时视为停止
    private Runnable scrollChecker = new Runnable() {
        @Override
        public void run() {
            // A lift with no movement since the last poll reports IDLE at once; any change reports
            // FLING first, even after a plain drag.
            if (getScrollX() == lastScrollX) {
                scrollState = ScrollType.IDLE;
                if (scrollListener != null)
                    scrollListener.onScrollStateChanged(scrollState);
                handler.removeCallbacks(this);
            } else {
                scrollState = ScrollType.FLING;
                if (scrollListener != null)
                    scrollListener.onScrollStateChanged(scrollState);
                lastScrollX = getScrollX();
                // The next poll waits for the scroll to move on, so a running fling is not taken
                // for a stop.
                handler.postDelayed(this, 50);
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The listener must be set before touches arrive, since MOVE and DOWN call it without a
        // null check.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                scrollState = ScrollType.TOUCH_SCROLL;
                scrollListener.onScrollStateChanged(scrollState);
                handler.removeCallbacks(scrollChecker);
                break;
            case MotionEvent.ACTION_DOWN:
                scrollListener.onTouchDown();
                break;
            case MotionEvent.ACTION_UP:
                handler.post(scrollChecker);
                break;
        }
        return super.onTouchEvent(ev);
    }


    public interface ScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onTouchDown();

        void onScrollStateChanged(ScrollType scrollState);
    }

    public enum ScrollType {
        IDLE, TOUCH_SCROLL, FLING
    }
}
