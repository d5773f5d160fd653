/*
 * Draws a fixed decibel-over-time grid: a solid x-axis, dashed lines at the top and at each
 * quarter, labels 0 to 120 in steps of 30, and two unit captions. onSizeChanged turns the view's
 * size into every position onDraw uses. The colors come only from setIsLight, so until it is
 * called the paints keep Paint's default black.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import utils.DisplayUtils;

/**
 * @class: CoordinateAxisView
 * @Description: 坐标轴控件
 */
public class CoordinateAxisView extends View {

    /*画笔*/
    private final Paint textPaint = new Paint();
    private final Paint axisPaint;//坐标轴画笔
    private final Paint gridPaint;//网格线画笔

    /*y轴刻度文字和直线的间距*/
    private float labelOffsetX;
    /*单位文字的纵向偏移量*/
    private float unitOffsetY;
    /*坐标轴原点x坐标*/
    private float originX;
    /*坐标轴原点y坐标*/
    private float originY;
    /*网格线右端的x坐标*/
    private float endX;
    private float unusedEndX;
    /*上边距*/
    private float marginTop;
    /*纵坐标的高度*/
    private float plotHeight;

    public CoordinateAxisView(Context context) {
        this(context, null);
    }

    public CoordinateAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //初始化文本画笔
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DisplayUtils.dp2px(context, 12));

        //初始化坐标轴画笔
        axisPaint = new Paint();
        axisPaint.setAntiAlias(true);
        axisPaint.setStrokeWidth(DisplayUtils.dp2px(context, 1));

        //初始化网格画笔
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(DisplayUtils.dp2px(context, 1));
        gridPaint.setStyle(Paint.Style.STROKE);
        // Dashes and gaps are 10 pixels each.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
    }

    /**
     * Height of the glyphs' tight bounds; labels add half of it to their baseline so they sit
     * centered on their line.
     */
    private float measureTextHeight(String text) {
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

    private float measureTextWidth(String text) {
        return textPaint.measureText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画网格
        canvas.drawLine(originX, marginTop, endX, marginTop, gridPaint);
        canvas.drawLine(originX, originY, endX, originY, axisPaint);
        canvas.drawLine(originX, marginTop + plotHeight / 4, endX, marginTop + plotHeight / 4, gridPaint);
        canvas.drawLine(originX, marginTop + plotHeight / 2, endX, marginTop + plotHeight / 2, gridPaint);
        canvas.drawLine(originX, marginTop + plotHeight * 3 / 4, endX, marginTop + plotHeight * 3 / 4, gridPaint);
        //画刻度
        canvas.drawText("0", originX - measureTextWidth("0") - labelOffsetX, originY + measureTextHeight("0") / 2, textPaint);
        canvas.drawText("30", originX - measureTextWidth("30") - labelOffsetX, marginTop + plotHeight * 3 / 4 + measureTextHeight("30") / 2, textPaint);
        canvas.drawText("60", originX - measureTextWidth("60") - labelOffsetX, marginTop + plotHeight / 2 + measureTextHeight("60") / 2, textPaint);
        canvas.drawText("90", originX - measureTextWidth("90") - labelOffsetX, marginTop + plotHeight / 4 + measureTextHeight("90") / 2, textPaint);
        canvas.drawText("120", originX - measureTextWidth("120") - labelOffsetX, marginTop + measureTextHeight("120") / 2, textPaint);
        //画单位
        String dbUnit = "(" + getResources().getString(R.string.db) + ")";
        // The dB caption starts at originX just below the top line; the seconds caption is
        // right-aligned to endX, unitOffsetY above the axis.
        canvas.drawText(dbUnit, originX, marginTop + measureTextHeight(dbUnit) + unitOffsetY, textPaint);

        String secUnit = "(" + getResources().getString(R.string.sec) + ")";
        canvas.drawText(secUnit, endX - measureTextWidth(secUnit), originY - unitOffsetY, textPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Positions are fractions of the size: with width 700 the grid runs from x 80 to 680 and
        // labels end 14 px left of it.
        originX = (float) 0.8 * w / 7;
        endX = (float) 6.8 * w / 7;
        marginTop = (float) 0.2 * h / 5;
        originY = (float) 4.2 * h / 5;
        unusedEndX = (float) 6 * w / 7;
        plotHeight = (float) 4 * h / 5;
        unitOffsetY = h / 30f;
        labelOffsetX = w / 50f;
    }

    public void setIsLight(boolean isLight) {
        // Only the last color set on each paint takes effect, so the axis ends with the
        // outside-axis color and the grid with the inside-axis color of the chosen theme.
        if (isLight) {
            textPaint.setColor(getResources().getColor(R.color.light_des_text_color));
            gridPaint.setColor(getResources().getColor(R.color.main_divider_bg));
            axisPaint.setColor(getResources().getColor(R.color.main_divider_bg));
            axisPaint.setColor(getResources().getColor(R.color.my_spectrum_view_outside_axis));
            gridPaint.setColor(getResources().getColor(R.color.my_spectrum_view_inside_axis));
        } else {
            textPaint.setColor(getResources().getColor(R.color.dark_des_text_color));
            gridPaint.setColor(getResources().getColor(R.color.main_divider_dark_bg));
            axisPaint.setColor(getResources().getColor(R.color.main_divider_dark_bg));
            axisPaint.setColor(getResources().getColor(R.color.my_spectrum_view_outside_axis_dark));
            gridPaint.setColor(getResources().getColor(R.color.my_spectrum_view_inside_axis_dark));
        }
        invalidate();
    }
}
