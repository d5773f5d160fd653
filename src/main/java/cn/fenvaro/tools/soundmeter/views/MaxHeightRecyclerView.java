/*
 * A RecyclerView whose measured height can be capped by a maxHeight layout attribute.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.tools.soundmeter.R;

public class MaxHeightRecyclerView extends RecyclerView {

    /**
     * Stays 0, meaning no cap, unless an attribute-reading constructor finds a positive value.
     */
    private int maxHeight;

    @SuppressWarnings("UnusedDeclaration")
    public MaxHeightRecyclerView(Context context) {
        super(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
        // Negative layout values (match_parent, wrap_content) and the default 0 leave the height
        // uncapped. The one-argument constructor never reads
        // attributes.
        maxHeight = array.getLayoutDimension(R.styleable.MaxHeightRecyclerView_maxHeight, maxHeight);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // With a cap, the parent's height spec is replaced by AT_MOST maxHeight, so a 300 px cap
        // lets the list measure up to 300 px whatever the parent offered; without a cap the
        // original spec passes through unchanged.
        heightSpec =
                maxHeight > 0 ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) :
                        heightSpec;
        super.onMeasure(widthSpec, heightSpec);
    }
}
