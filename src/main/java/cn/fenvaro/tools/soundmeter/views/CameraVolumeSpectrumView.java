/*
 * Turns amplitude values into a line chart that grows to the right and then scrolls left, with a
 * vertical gradient filled under each segment. appendAmplitude edits the shared points list under
 * the view's lock and uses postInvalidate, so it can be called off the UI thread. onDraw copies
 * that list under the same lock and draws one segment per point, mirrored for right-to-left
 * layouts. onSizeChanged supplies the margin, right limit and bottom the other methods rely on, so
 * values appended before the first layout are placed against zero sizes.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import cn.fenvaro.tools.soundmeter.models.WaveformPoint;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.util.ArrayList;
import java.util.List;

import utils.DisplayUtils;

/**
 * Draws a scrolling amplitude line with a gradient fill under each segment. points starts with a
 * (0,0) entry, and index 0 is never plotted as a real value; resetPoints and appendAmplitude
 * restore that entry when the list is emptied.
 */
public class CameraVolumeSpectrumView extends View {
    /**
     * Horizontal spacing in pixels between consecutive samples, and also the distance every point
     * moves on each scroll step.
     */
    private final static float ONE_X_POINT = 5.0f;
    private final Context context;
    private Paint fillPaint;
    private Paint linePaint;
    private float offsetY;//折线点y坐标的偏移量
    private float bottomY;//折线区域底部坐标y
    private boolean isLight;
    private float maxX;  // 折线点x坐标的上限
    private Path fillPath;
    private List<WaveformPoint> points = new ArrayList<>();
    private List<WaveformPoint> drawPoints = new ArrayList<>();

    //超过最大值时暂存数据的容器
    private List<WaveformPoint> scrollBuffer = new ArrayList<>();
    /**
     * Top and bottom colors of every fill gradient, set by setTheme and read fresh in each draw.
     */
    private int gradientStartColor, gradientEndColor;
    /**
     * Left inset taken from the watermark_margin dimension; the first real sample sits one step to
     * its right.
     */
    private float marginStart;

    public CameraVolumeSpectrumView(Context context) {
        this(context, null);
    }


    public CameraVolumeSpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to light when nothing is stored, and is read before initPaints because setTheme
        // uses it there.
        isLight = sharedPreferences.getBoolean("isLight", true);
        initPaints();
    }

    /**
     * 初始化所有的画笔
     */
    private void initPaints() {
        // 折线画笔
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(4);//设置线宽
        // 填充画笔
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPath = new Path();
        // setTheme must run after the paints exist because it sets linePaint's color; the (0,0)
        // entry is added last so points is not empty after construction.
        setTheme(isLight);
        points.add(new WaveformPoint(0, 0));
    }

    /**
     * 释放资源
     */
    public synchronized void release() {
        // After release, appendAmplitude does nothing because of its null check, while resetPoints
        // must not be called since points is then null.
        if (points!= null) {
            points.clear();
            points = null;
        }
        if (drawPoints != null) {
            drawPoints.clear();
            drawPoints = null;
        }
        if (scrollBuffer != null) {
            scrollBuffer.clear();
            scrollBuffer = null;
        }
    }

    /**
     * 重置所有的折现点
     */
    public synchronized void resetPoints() {
        points.clear();
        points.add(new WaveformPoint(0, 0));
        postInvalidate();
    }

    /**
     * 追加振幅
     *
     * @param amplitude 振幅值
     */
    public synchronized void appendAmplitude(float amplitude) {
        // Restoring the (0,0) entry keeps size - 1 below from going negative.
        if (points != null && points.isEmpty()) {
            points.add(new WaveformPoint(0, 0));
        }
        if (points != null) {
            // Before layout, getHeight and maxX are both 0, so the scroll branch below is taken.
            float height = getHeight();
            int size = points.size();
            // Scrolls when one more step would reach maxX: each point from index 1 moves left by
            // ONE_X_POINT and the new sample takes the old last x. Example: maxX 300, last x 296;
            // 301 >= 300, so the last point moves to 291 and the new one goes to 296.
            if (points.get(size - 1).getX() + ONE_X_POINT >= maxX) {
                for (int i =1;i<size;i++){
                    float x = points.get(i).getX();
                    points.get(i).setX(x -ONE_X_POINT);
                }
                for (int i =1;i<size;i++){
                    scrollBuffer.add(points.get(i));
                }
                // The rebuilt list holds only the shifted entries from index 1 on plus the new
                // sample, so the former index 1 becomes index 0. offsetY + height * (1 -
                // amplitude) maps amplitude 1 to offsetY and 0 to the full height; height 200 and
                // amplitude 0.25 give 150.
                scrollBuffer.add(new WaveformPoint(offsetY + height * (1 - amplitude), points.get(points.size() - 1).getX() + ONE_X_POINT));
                points.clear();
                points.addAll(scrollBuffer);
                scrollBuffer.clear();
            } else if (points.get(points.size() - 1).getX() < marginStart) {
                points.add(new WaveformPoint(offsetY + height * (1 - amplitude), marginStart + ONE_X_POINT));
            } else {
                points.add(new WaveformPoint(offsetY + height * (1 - amplitude), points.get(points.size() - 1).getX() + ONE_X_POINT));
            }
            postInvalidate();
        }
    }

    /**
     * 绘制振幅实时动态
     *
     * @param canvas 画布
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In right-to-left layouts each x is drawn at getWidth() - x; with width 400 a point at x
        // 50 is drawn at 350.
        boolean isRtl = DisplayUtils.isRtl(context);
        try {
            // Drawing works on a copy, taken while no other thread changes the points, so a point
            // appended from another thread does not change the loop bound mid-draw. Any exception
            // thrown while drawing is caught and printed.
            synchronized (this) {
                drawPoints.clear();
                drawPoints.addAll(points);
            }
            int pointCount = drawPoints.size();
            for (int i = 0; i < pointCount; i++) {
                float startX, endX, startY, endY;
                if (i > 1) {
                    if (!isRtl) {
                        startX = drawPoints.get(i - 1).getX();
                        endX = drawPoints.get(i).getX();
                    } else {
                        startX = getWidth() - drawPoints.get(i - 1).getX();
                        endX = getWidth() - drawPoints.get(i).getX();
                    }
                    startY = drawPoints.get(i - 1).getY();
                    endY = drawPoints.get(i).getY();
                } else if (i == 1) {
                    if (!isRtl) {
                        startX = marginStart;
                        endX = drawPoints.get(i).getX();
                    } else {
                        startX = getWidth() - marginStart;
                        endX = getWidth() - drawPoints.get(i).getX();
                    }
                    startY = drawPoints.get(i).getY();
                    endY = drawPoints.get(i).getY();
                } else {
                    // Index 0 yields a zero-size line and fill at the origin, which draws nothing
                    // visible.
                    startX = 0;
                    endX = 0;
                    startY = 0;
                    endY = 0;
                }
                canvas.drawLine(startX, startY, endX, endY, linePaint);
                fillPath.reset();
                fillPath.moveTo(startX, startY);
                fillPath.lineTo(endX, endY);
                fillPath.lineTo(endX, bottomY);
                fillPath.lineTo(startX, bottomY);
                fillPath.close();
                // Each segment gets its own gradient from its end y down to bottomY, so the color
                // ramp is relative to that point's height rather than to the whole view.
                LinearGradient linearGradient = new LinearGradient(0, endY, 0, bottomY, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);
                fillPaint.setShader(linearGradient);
                canvas.drawPath(fillPath, fillPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * size改变时初始化画布参数
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        marginStart = context.getResources().getDimension(R.dimen.watermark_margin);
        // With width 720 and margin 24 the right limit is 696; bottomY is the full height, so
        // fills reach the bottom edge.
        maxX = w - marginStart;
        offsetY = 0;
        bottomY = h;
    }

    public void setTheme(boolean isLight) {
        this.isLight = isLight;
        if (isLight) {
            linePaint.setColor(getResources().getColor(R.color.sound_meter_theme_01_amplitude_line));
            gradientStartColor = getResources().getColor(R.color.camera_theme_01_amplitude_gradient_bg_start);
            gradientEndColor = getResources().getColor(R.color.camera_theme_01_amplitude_gradient_bg_end);
        } else {
            linePaint.setColor(getResources().getColor(R.color.sound_meter_theme_02_amplitude_line));
            gradientStartColor = getResources().getColor(R.color.camera_theme_02_amplitude_gradient_bg_start);
            gradientEndColor = getResources().getColor(R.color.camera_theme_02_amplitude_gradient_bg_end);
        }
        invalidate();
    }
}
