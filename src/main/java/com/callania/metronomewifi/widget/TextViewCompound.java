/*
 * Resizes the compound drawables of a TextView to a fixed width and/or height and can pad them.
 * Sizes and padding are read from the TextViewCompound styleable when the view is built. After
 * that, each setCompoundDrawables* override lets TextView store the drawables first and then calls
 * updateDrawables, which sets new bounds on every non-null drawable and hands them back to
 * TextView. The padding is added to the view's own padding at most once per instance, as tracked
 * by paddingApplied.
 */
package com.callania.metronomewifi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.callania.metronomewifi.R;

/**
 * TextView that draws compound (left, top, right, and/or bottom) drawables
 * with another sizes.
 * Also, provides methods to set drawable width and height at runtime.
 */
public class TextViewCompound extends TextView {

    /**
     * Target width in pixels for every compound drawable; it is loaded as -1 when the attribute is
     * absent, and only a value above 0 changes the bounds.
     */
    public int drawableWidth;
    /**
     * Target height in pixels, with the same -1 default and above-0 rule as drawableWidth.
     */
    public int drawableHeight;
    /**
     * Padding around all sides (left, top, right, and bottom) of a drawable.
     */
    public int drawablePadding;
    /**
     * Set by the first resizeDrawable call that applies drawablePadding, so the view padding grows
     * only once however often the drawables are replaced.
     */
    private boolean paddingApplied;


    public TextViewCompound(@NonNull Context context) {
        this(context, null);
    }

    public TextViewCompound(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors chain into this one with defStyle 0. If TextView's own constructor
     * calls an overridden setter, the size fields are still 0 at that point, so updateDrawables
     * does nothing until init loads them.
     */
    public TextViewCompound(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public TextViewCompound(@NonNull Context context, @Nullable AttributeSet attrs,
                            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public int getDrawableHeight() {
        return drawableHeight;
    }

    /**
     * Neither size setter resizes the current drawables; a new value takes effect on the next
     * setCompoundDrawables* call or an explicit updateDrawables.
     */
    public void setDrawableHeight(int drawableHeight) {
        this.drawableHeight = drawableHeight;
    }

    public int getDrawableWidth() {
        return drawableWidth;
    }

    public void setDrawableWidth(int drawableWidth) {
        this.drawableWidth = drawableWidth;
    }

    @Override
    public void setCompoundDrawables(Drawable left,
        Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
        updateDrawables();
    }

    @Override
    public void setCompoundDrawablesRelative(Drawable start,
        Drawable top, Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelative(start, top, end, bottom);
        updateDrawables();
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(
        int start, int top, int end, int bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        updateDrawables();
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(
        int left, int top, int right, int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        updateDrawables();
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(
            Drawable start,
            Drawable top,
            Drawable end,
            Drawable bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        updateDrawables();
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(
            Drawable left,
            Drawable top,
            Drawable right,
            Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        updateDrawables();
    }

    public final void init(Context context, @Nullable AttributeSet attrs) {
        loadAttributes(context, attrs);
        updateDrawables();
    }

    public final void loadAttributes(Context context, @Nullable AttributeSet attrs) {
        // The three dimensions are read by position in the styleable, and each falls back to -1
        // when it is not set.
        TypedArray attrArray =
                context.obtainStyledAttributes(attrs, R.styleable.TextViewCompound);
        drawableWidth = attrArray.getDimensionPixelSize(
                2,
                -1);
        drawableHeight = attrArray.getDimensionPixelSize(
                0,
                -1);
        drawablePadding = attrArray.getDimensionPixelSize(
                1,
                -1);
        // Returns the TypedArray for reuse, so it must not be read after this.
        attrArray.recycle();
    }

    public final void updateDrawables() {
        // Update size of drawables to display
        if (drawableWidth > 0 || drawableHeight > 0) {
            // The array holds left, top, right and bottom in that order, which matches the
            // arguments passed back below.
            Drawable[] drawables = getCompoundDrawables();

            for (Drawable drawable : drawables) {
                if (drawable != null) {
                    resizeDrawable(drawable);
                }
            }
            // Calls the super method directly, because the overridden setCompoundDrawables would
            // call updateDrawables again and recurse without end.
            super.setCompoundDrawables(
                    drawables[0], drawables[1], drawables[2], drawables[3]);
        }
    }

    public final void resizeDrawable(Drawable drawable) {
        // Keeps the left and top edges and moves only right and bottom: bounds (0,0,48,48) with
        // drawableWidth 24 and drawableHeight -1 become (0,0,24,48).
        Rect bounds = drawable.getBounds();
        if (drawableWidth > 0) {
            bounds.right = bounds.left + drawableWidth;
        }
        if (drawableHeight > 0) {
            bounds.bottom = bounds.top + drawableHeight;
        }
        drawable.setBounds(bounds);

        if(drawablePadding > 0) {
            // Make the padding around all sides of a drawable.
            bounds.right -= 2 * drawablePadding;
            bounds.bottom -= 2 * drawablePadding;
            // Paddings are added to the current values only once, so later calls do not grow them.
            if (!paddingApplied) {
                paddingApplied = true;
                // Each side of the view padding and the gap between drawable and text grow by
                // drawablePadding; for example, a left padding of 16 with drawablePadding 8
                // becomes 24.
                int drawPad = getCompoundDrawablePadding() + drawablePadding;
                int l = getPaddingLeft() + drawablePadding;
                int r = getPaddingRight() + drawablePadding;
                int t = getPaddingTop() + drawablePadding;
                int b = getPaddingBottom() + drawablePadding;
                setCompoundDrawablePadding(drawPad);
                setPadding(l, t, r, b);
            }
        }
    }
}
