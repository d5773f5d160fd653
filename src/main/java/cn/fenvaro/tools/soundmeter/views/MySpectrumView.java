/*
 * Draws a scrolling level curve. addValue appends timed readings and trims the list to the 30 s
 * window, and setMarkList replaces the marks. onDraw maps both into the plot area that
 * onSizeChanged computes. The window's right edge follows the newest sample, so the curve scrolls
 * left as readings arrive, while early in a session the window starts at 0 ms. Colours come from
 * setIsLight, and the fill gradient is rebuilt whenever the theme or the size changes.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import cn.fenvaro.tools.soundmeter.models.ItemStatus;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.util.ArrayList;
import java.util.List;

import utils.DisplayUtils;

/**
 * Level curve of the meter screen, drawn over a CoordinateAxisView of the same size and in its
 * plot area (0..120 dB upwards, the last 30 s of the session across), with the marks in view.
 */
public class MySpectrumView extends View {
    /**
     * Readings above 120 dB draw on the top line and readings below 0 on the axis.
     */
    private static final float MAX_DB = 120;
    private static final long WINDOW_MS = 30000;
    private static final long LABEL_STEP_MS = 5000;

    /**
     * Samples must arrive in rising ms order, because trimming looks only at the head of the list.
     */
    private final List<Sample> samples = new ArrayList<>();
    private final List<ItemStatus> marks = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    private final Path fillPath = new Path();
    private int gradientStartColor, gradientEndColor;
    // Plot area, as CoordinateAxisView.onSizeChanged lays it out.
    private float originX, endX, marginTop, originY;

    public MySpectrumView(Context context) {
        this(context, null);
    }

    public MySpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DisplayUtils.dp2px(context, 2));
        markLinePaint.setStyle(Paint.Style.STROKE);
        markLinePaint.setStrokeWidth(DisplayUtils.dp2px(context, 1));
        markLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        textPaint.setTextSize(DisplayUtils.dp2px(context, 10));
        textPaint.setTextAlign(Paint.Align.CENTER);
        markPaint.setTextSize(textPaint.getTextSize());
        markPaint.setTextAlign(Paint.Align.CENTER);
        setIsLight(true);
    }

    public void clear() {
        samples.clear();
        marks.clear();
        invalidate();
    }

    /**
     * Appends a reading taken at the session's elapsed time ms. Samples that have left the window
     * are dropped, except the last of them, which starts the visible curve at the left edge.
     */
    public void addValue(float db, long ms) {
        samples.add(new Sample(ms, db));
        long windowStart = ms - WINDOW_MS;
        // For example, with samples at 0, 1000 and 31500 ms the window starts at 1500. The sample
        // at 0 goes, since the one after it is also before the window. The sample at 1000 stays,
        // because the next one, 31500, is inside the window. It is drawn left of originX and
        // clipped, so the curve enters from the edge.
        while (samples.size() > 1 && samples.get(1).ms <= windowStart) {
            samples.remove(0);
        }
        invalidate();
    }

    public void setMarkList(List<ItemStatus> markList) {
        marks.clear();
        marks.addAll(markList);
        invalidate();
    }

    public void setIsLight(boolean isLight) {
        if (isLight) {
            linePaint.setColor(getResources().getColor(R.color.sound_meter_theme_01_amplitude_line));
            markPaint.setColor(getResources().getColor(R.color.mark_list_selected_btn_stroke));
            textPaint.setColor(getResources().getColor(R.color.light_des_text_color));
            gradientStartColor = getResources().getColor(R.color.camera_theme_01_amplitude_gradient_bg_start);
            gradientEndColor = getResources().getColor(R.color.camera_theme_01_amplitude_gradient_bg_end);
        } else {
            linePaint.setColor(getResources().getColor(R.color.sound_meter_theme_02_amplitude_line));
            markPaint.setColor(getResources().getColor(R.color.mark_list_selected_btn_stroke_dark));
            textPaint.setColor(getResources().getColor(R.color.dark_des_text_color));
            gradientStartColor = getResources().getColor(R.color.camera_theme_02_amplitude_gradient_bg_start);
            gradientEndColor = getResources().getColor(R.color.camera_theme_02_amplitude_gradient_bg_end);
        }
        markLinePaint.setColor(markPaint.getColor());
        updateGradient();
        invalidate();
    }

    public void release() {
        samples.clear();
        marks.clear();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The plot spans 0.8/7 to 6.8/7 of the width and 0.2/5 to 4.2/5 of the height; for a 700
        // by 500 view that is x 80..680 and y 20..420.
        originX = (float) 0.8 * w / 7;
        endX = (float) 6.8 * w / 7;
        marginTop = (float) 0.2 * h / 5;
        originY = (float) 4.2 * h / 5;
        updateGradient();
    }

    private void updateGradient() {
        fillPaint.setShader(new LinearGradient(0, marginTop, 0, originY,
                gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP));
    }

    private float xOf(long ms, long windowStart) {
        // Maps time linearly: windowStart falls on originX and windowStart + 30000 on endX. On the
        // 80..680 plot, 15 s into the window lands at 80 + 15000 * 600 / 30000 = 380.
        return originX + (ms - windowStart) * (endX - originX) / WINDOW_MS;
    }

    private float yOf(float db) {
        // The reading is clamped to 0..120 first; on the 20..420 plot, 60 dB maps to 420 - 0.5 *
        // 400 = 220.
        return originY - Math.max(0, Math.min(MAX_DB, db)) / MAX_DB * (originY - marginTop);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (samples.isEmpty()) {
            return;
        }
        // Until 30 s have passed, the window starts at 0 and the curve grows from the left edge.
        long windowStart = Math.max(0, samples.get(samples.size() - 1).ms - WINDOW_MS);
        // Seconds along the time axis, below it.
        float labelY = originY + textPaint.getTextSize() * 1.2f;
        // The first label is windowStart rounded up to a multiple of 5000. For example, a start of
        // 12300 gives 15000, and labels follow every 5000 up to 40000, shown as 15, 20, ... 40.
        for (long t = (windowStart + LABEL_STEP_MS - 1) / LABEL_STEP_MS * LABEL_STEP_MS;
             t <= windowStart + WINDOW_MS; t += LABEL_STEP_MS) {
            canvas.drawText(String.valueOf(t / 1000), xOf(t, windowStart), labelY, textPaint);
        }
        canvas.save();
        // The labels are drawn before the clip so they are not cut; the clip hides the kept sample
        // left of originX and anything beyond endX.
        canvas.clipRect(originX, 0, endX, getHeight());
        linePath.reset();
        fillPath.reset();
        float x = 0;
        for (int i = 0; i < samples.size(); i++) {
            Sample sample = samples.get(i);
            x = xOf(sample.ms, windowStart);
            float y = yOf(sample.db);
            if (i == 0) {
                linePath.moveTo(x, y);
                // The fill starts on the axis below the first sample, follows the curve, and drops
                // back to the axis at the last x, so it closes the area under the line.
                fillPath.moveTo(x, originY);
            } else {
                linePath.lineTo(x, y);
            }
            fillPath.lineTo(x, y);
        }
        fillPath.lineTo(x, originY);
        fillPath.close();
        canvas.drawPath(fillPath, fillPaint);
        canvas.drawPath(linePath, linePaint);
        // Marks count time in tenths of a second and hold their dB in position; each is numbered
        // by its place in the list.
        float dotRadius = linePaint.getStrokeWidth() * 2;
        for (int i = 0; i < marks.size(); i++) {
            ItemStatus mark = marks.get(i);
            // For example, an item count of 125 is 12.5 s, that is 12500 ms. Marks outside the
            // plot are skipped, but the numbering still counts them.
            float markX = xOf(mark.getItemCount() * 100L, windowStart);
            if (markX < originX || markX > endX) {
                continue;
            }
            canvas.drawLine(markX, marginTop, markX, originY, markLinePaint);
            float markY = yOf(mark.getPosition());
            canvas.drawCircle(markX, markY, dotRadius, markPaint);
            canvas.drawText(String.valueOf(i + 1), markX + dotRadius * 2, markY - dotRadius, markPaint);
        }
        canvas.restore();
    }

    private static final class Sample {
        final long ms;
        final float db;

        Sample(long ms, float db) {
            this.ms = ms;
            this.db = db;
        }
    }
}
