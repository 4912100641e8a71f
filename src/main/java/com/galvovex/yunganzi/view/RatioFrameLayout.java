/*
 * Sets its own height from the width its parent offers.
 */
package com.galvovex.yunganzi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.galvovex.yunganzi.R;

/**
 * A FrameLayout whose height is its width times the layout's ratio attribute.
 */
public class RatioFrameLayout extends FrameLayout {

    private final float ratio;

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioFrameLayout);
        // Without the attribute the ratio is 1, which gives a square.
        ratio = a.getFloat(R.styleable.RatioFrameLayout_ratio, 1f);
        // recycle hands the array back for reuse, so it must not be read afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is ignored, and the cast truncates: a width of 400 with a ratio
        // of 0.5625 gives 225.
        int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * ratio);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
