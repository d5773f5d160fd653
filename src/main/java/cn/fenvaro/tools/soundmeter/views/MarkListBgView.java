/*
 * Draws a 4-pixel border along the view's four edges in one fixed color and reports each size
 * change to a listener. onSizeChanged stores the size that onDraw reads, then notifies the
 * listener.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import fenvaro.app.tools.soundmeter.noisedetector.R;

/**
 * @Description:测量完成时列表对应的控件
 */
public class MarkListBgView extends View {
    private final Paint borderPaint = new Paint();
    private int width;
    private int height;
    private SizeChangeListener sizeChangeListener;

    public MarkListBgView(Context context) {
        this(context, null);
    }

    public MarkListBgView(Context context, AttributeSet attrs) {
        super(context, attrs);

        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getResources().getColor(R.color.my_spectrum_view_outside_axis));
        // The strokes are centered on the edges, so part of each line at 0, width or height falls
        // outside the view.
        borderPaint.setStrokeWidth(4.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(0, 0, width, 0, borderPaint);
        canvas.drawLine(0, 0, 0, height, borderPaint);
        canvas.drawLine(0, height, width, height, borderPaint);
        canvas.drawLine(width, 0, width, height, borderPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // A listener must be set before the first layout pass, since it is called without a null
        // check.
        sizeChangeListener.onSizeChange();
    }

    public void setOnSizeChangeListener(SizeChangeListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }

    public interface SizeChangeListener {
        void onSizeChange();
    }
}
