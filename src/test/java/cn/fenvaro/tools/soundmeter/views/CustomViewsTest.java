/*
 * Exercises four custom views on their own inside a bare Activity, calling measure, layout and
 * onTouchEvent directly rather than going through a window. The horizontal scroll view is the
 * timed one: after a touch it reports its scroll state from checks posted to the main looper. The
 * test therefore advances that looper's clock in 50 ms steps and moves the view between checks to
 * steer what gets reported.
 */
package cn.fenvaro.tools.soundmeter.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import cn.fenvaro.tools.soundmeter.R;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * A plain Activity supplies the context and theme the views need; it sets no layout of its
     * own.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static MotionEvent event(int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at point (10, 10) with no meta state.
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    @Test
    public void maxHeightCapsTheMeasuredHeight() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.maxHeight, "100px").build();
        MaxHeightRecyclerView capped = new MaxHeightRecyclerView(activity, attrs);
        // Both the minimum height of 500 and the exact 800 offered by the parent give way to the
        // 100 px cap.
        capped.setMinimumHeight(500);
        capped.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertEquals(100, capped.getMeasuredHeight());

        MaxHeightRecyclerView uncapped = new MaxHeightRecyclerView(activity);
        uncapped.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Without the attribute no cap applies and the exact spec of 800 is kept.
        assertEquals(800, uncapped.getMeasuredHeight());
    }

    @Test
    public void scrollViewReportsTouchUpOnly() {
        MyScrollView scrollView = new MyScrollView(activity);
        int[] ups = {0};
        // The counter sits in an array so the lambda can change it.
        scrollView.setOnTouchEventCallBack(() -> ups[0]++);
        scrollView.onTouchEvent(event(MotionEvent.ACTION_DOWN));
        assertEquals(0, ups[0]);
        scrollView.onTouchEvent(event(MotionEvent.ACTION_UP));
        // Only ACTION_UP reaches the callback; the DOWN before it left the count at 0.
        assertEquals(1, ups[0]);
    }

    @Test
    public void horizontalScrollViewGoesFromTouchScrollToIdle() {
        MyHorizontalScrollView scrollView = new MyHorizontalScrollView(activity);
        View content = new View(activity);
        // Content 1000 px wide in a 100 px viewport leaves a scroll range of up to 900 px.
        content.setMinimumWidth(1000);
        scrollView.addView(content);
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        // Layout after measure gives the view its size and therefore its scroll range.
        scrollView.layout(0, 0, 100, 10);
        List<Object> events = new ArrayList<>();
        scrollView.setOnScrollListener(new MyHorizontalScrollView.ScrollListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
            }

            @Override
            public void onTouchDown() {
                events.add("down");
            }

            @Override
            public void onScrollStateChanged(MyHorizontalScrollView.ScrollType scrollState) {
                events.add(scrollState);
            }
        });
        // The DOWN, MOVE, UP sequence produces "down" and then TOUCH_SCROLL in the list asserted
        // below.
        scrollView.onTouchEvent(event(MotionEvent.ACTION_DOWN));
        scrollView.onTouchEvent(event(MotionEvent.ACTION_MOVE));
        scrollView.onTouchEvent(event(MotionEvent.ACTION_UP));
        shadowOf(Looper.getMainLooper()).idle();
        // the first poll never matches the sentinel; a fling moves it on before the next poll
        scrollView.scrollTo(40, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(List.of("down", MyHorizontalScrollView.ScrollType.TOUCH_SCROLL,
                MyHorizontalScrollView.ScrollType.FLING, MyHorizontalScrollView.ScrollType.FLING), events);
        // the poll after that finds the position unchanged
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(MyHorizontalScrollView.ScrollType.IDLE, events.get(4));
    }

    @Test
    public void markListBackgroundReportsSizeChanges() {
        MarkListBgView view = new MarkListBgView(activity);
        int[] changes = {0};
        view.setOnSizeChangeListener(() -> changes[0]++);
        view.layout(0, 0, 120, 40);
        // The first layout changes the size from 0 × 0 to 120 × 40, which is reported once.
        assertEquals(1, changes[0]);
        view.layout(0, 0, 120, 40);
        // The same bounds again are no size change and report nothing.
        assertEquals(1, changes[0]);
        view.layout(0, 0, 150, 40);
        // A new width of 150 reports a second change.
        assertEquals(2, changes[0]);
    }
}
