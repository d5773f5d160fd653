/*
 * Draws a round gauge from one clamped value. setValue stores the reading and invalidates, and
 * onDraw rebuilds the whole dial from the view's current size each time, so no size is stored. The
 * faint track, the coloured part and the pointer all lie on one circle centred in the view.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import utils.DisplayUtils;

/**
 * Dial of the meter screen: a 0..120 dB scale on a 240 degree arc, opening at the bottom, with the
 * part up to the current reading coloured and a pointer at its end.
 */
public class SoundDiscView extends View {
    private static final float MAX_DB = 120;
    // Angles in degrees, clockwise from 3 o'clock, so 0 dB sits at the lower left.
    private static final float START_ANGLE = 150;
    private static final float SWEEP_ANGLE = 240;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final float arcWidth;
    /**
     * value always stays within 0..120, since only setValue writes it.
     */
    private float value;

    public SoundDiscView(Context context) {
        this(context, null);
    }

    public SoundDiscView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcWidth = DisplayUtils.dp2px(context, 8);
        int scaleColor = getResources().getColor(R.color.my_spectrum_view_outside_axis);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(arcWidth);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(scaleColor);
        trackPaint.setAlpha(80);
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeWidth(arcWidth);
        valuePaint.setStrokeCap(Paint.Cap.ROUND);
        valuePaint.setColor(getResources().getColor(R.color.sound_meter_theme_01_amplitude_line));
        tickPaint.setStrokeWidth(DisplayUtils.dp2px(context, 1));
        tickPaint.setColor(scaleColor);
        textPaint.setColor(scaleColor);
        textPaint.setTextSize(DisplayUtils.dp2px(context, 10));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Moves the dial to the reading, held within 0..120 dB.
     */
    public void setValue(float db) {
        // For example, 135 is held at 120 and -4 at 0.
        value = Math.max(0, Math.min(MAX_DB, db));
        invalidate();
    }

    public void reset() {
        setValue(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Leaves room for the pointer, which reaches 1.5 arc widths past the arc line.
        float radius = Math.min(cx, cy) - arcWidth * 2;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // For example, 60 dB fills half the scale, 120 degrees, so the coloured arc ends straight
        // up at 270 degrees.
        float valueSweep = SWEEP_ANGLE * value / MAX_DB;
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        canvas.drawArc(arcRect, START_ANGLE, valueSweep, false, valuePaint);
        // A tick every 10 dB inside the arc, longer and labelled every 20 dB.
        float tickOuter = radius - arcWidth;
        // The loop runs 13 times, from 0 to 120 dB, and labels 7 of them: 0, 20, ... 120.
        for (int db = 0; db <= MAX_DB; db += 10) {
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * db / MAX_DB);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            // Ticks start one arc width inside the arc line and point toward the centre: a full
            // arc width long on multiples of 20, half as long otherwise.
            float tickInner = tickOuter - (db % 20 == 0 ? arcWidth : arcWidth / 2);
            canvas.drawLine(cx + cos * tickOuter, cy + sin * tickOuter,
                    cx + cos * tickInner, cy + sin * tickInner, tickPaint);
            if (db % 20 == 0) {
                // Labels sit one text size further in. drawText places text by its baseline, so
                // adding a third of the text size to y brings the digits roughly level with that
                // point.
                float textRadius = tickInner - textPaint.getTextSize();
                canvas.drawText(String.valueOf(db), cx + cos * textRadius,
                        cy + sin * textRadius + textPaint.getTextSize() / 3, textPaint);
            }
        }
        double angle = Math.toRadians(START_ANGLE + valueSweep);
        // Drawn with the stroke paint, the pointer is a ring of radius arcWidth and stroke width
        // arcWidth at the end of the coloured arc.
        canvas.drawCircle(cx + (float) Math.cos(angle) * radius, cy + (float) Math.sin(angle) * radius,
                arcWidth, valuePaint);
    }
}
