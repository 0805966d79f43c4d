/*
 * Draws a seek bar entirely from its own drawables: a thumb and a track, each in default, disabled
 * and highlighted forms. They are chosen once at construction from a light or default skin and
 * from a thumb size computed from dimension resources. onDraw picks the set matching the view's
 * state, places the thumb by progress through drawThumb, and then draws the track with the thumb's
 * area clipped out, which needs the thumb bounds set first. The skin flag comes from the first
 * attribute of the SeekBarMWF styleable, read through the readLightStyle overloads.
 */
package com.callania.metronomewifi.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.callania.metronomewifi.R;

public class SeekBarMWF extends SeekBar {

    /**
     * Scratch rectangle reused on every drawTrack call to hold the thumb bounds, so drawing
     * allocates no Rect.
     */
    private final Rect thumbBounds= new Rect();

    /**
     * Like the five drawable fields below, assigned only in applyTheme during construction and
     * never replaced.
     */
    private Drawable thumb;

    private Drawable thumbDisabled;

    private Drawable thumbHighlighted;

    private Drawable track;

    private Drawable trackDisabled;

    private Drawable trackHighlighted;

    /**
     * With no attributes there is no skin flag, so this constructor always uses the default skin.
     */
    public SeekBarMWF(
            @NonNull Context context) {
        super(context);
        applyTheme(context, false);
    }

    /**
     * The skin flag is read from the XML attributes before the drawables are resolved.
     */
    public SeekBarMWF(@NonNull Context context, @NonNull AttributeSet attributes) {
        super(context, attributes);
        applyTheme(context, readLightStyle(context, attributes));
    }

    public SeekBarMWF(
            @NonNull Context context,
            @NonNull AttributeSet attributes,
            int styleAttr) {
        super(context, attributes, styleAttr);
        applyTheme(context, readLightStyle(context, attributes, styleAttr));
    }

    /**
     * Needs API 21 or later, matching the four-argument constructor of the superclass.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeekBarMWF(
            @NonNull Context context,
            @NonNull AttributeSet attributes,
            int styleAttr,
            int styleResId) {
        super(context, attributes, styleAttr, styleResId);
        applyTheme(context, readLightStyle(context, attributes, styleAttr, styleResId));
    }

    /**
     * Scales the thumb to the full canvas height while keeping its aspect ratio, then moves it
     * right by progress/max across the width left beside it. Example: a 400x40 canvas and a 20x10
     * thumb give ratio 4.0 and an 80x40 thumb, leaving 320. Progress 50 of 100 then gives bounds
     * 160, 0, 240, 40.
     */
    private void drawThumb(
            @NonNull Canvas canvas,
            @NonNull Drawable thumb) {

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        int minWidth = thumb.getMinimumWidth();
        int minHeight = thumb.getMinimumHeight();
        int paddingTop = 0;
        // A zero minimum height keeps the intrinsic size instead of dividing by zero.
        float heightRatio = minHeight > 0 ?
                (float) canvasHeight / (float) minHeight :
                1.0f;
        int thumbWidth = (int) (minWidth * heightRatio);
        int thumbHeight = (int) (minHeight * heightRatio);
        int totalWidth = canvasWidth - thumbWidth;
        int progress = getProgress();
        int maxProgress = getMax();
        // With max 0 the thumb stays at the left edge.
        float progressRatio = maxProgress > 0 ?
                (float) progress / (float) maxProgress :
                0.0f;
        int leftPadding = 0;
        // leftPadding is 0, so this reduces to progressRatio * totalWidth. Progress equal to max
        // puts the thumb's right edge on the canvas edge.
        int thumbLeft = leftPadding + (int) (progressRatio * (totalWidth - leftPadding));
        int thumbRight = thumbLeft + thumbWidth;
        int thumbTop = paddingTop;
        int thumbBottom = paddingTop + thumbHeight;

        // drawTrack reads these bounds back, so every onDraw branch draws the thumb before the
        // track.
        thumb.setBounds(
                thumbLeft,
                thumbTop,
                thumbRight,
                thumbBottom);

        thumb.draw(canvas);
    }

    /**
     * Fills the padded area of the canvas with the track, except for the rectangle the thumb
     * occupies.
     */
    private void drawTrack(
            @NonNull Canvas canvas,
            @NonNull Drawable track,
            @NonNull Drawable thumbLike) {

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        track.setBounds(
                getPaddingLeft(),
                getPaddingTop(),
                canvasWidth - getPaddingRight(),
                canvasHeight - getPaddingBottom());

        // thumbLike must be the drawable just placed by drawThumb; any other drawable would supply
        // bounds that do not match the drawn thumb.
        thumbLike.copyBounds(thumbBounds);

        // Saving and restoring drops the clip afterwards, so later drawing on this canvas is not
        // cut.
        int saveCount = canvas.save();

        // The track is not drawn under the thumb.
        canvas.clipRect(thumbBounds, Region.Op.DIFFERENCE);
        track.draw(canvas);

        canvas.restoreToCount(saveCount);
    }

    /**
     * The computed thumb size only selects among the thumb drawables. The track drawables depend
     * on the skin alone.
     */
    private void applyTheme(
            @NonNull Context context,
            boolean lightSkinned) {
        Resources resources = context.getResources();
        int thumbWidth = computeThumbSize(resources);
        int thumbResId = lightSkinned ?
                getLightThumbResId(thumbWidth) :
                getThumbResId(thumbWidth);
        int thumbDisabledResId = lightSkinned ?
                getDisabledLightThumbResId(thumbWidth) :
                getDisabledThumbResId(thumbWidth);
        int thumbHighlightedResId = lightSkinned ?
                getHighlightedLightThumbResId(thumbWidth) :
                getHighlightedThumbResId(thumbWidth);

        thumb = resources.getDrawable(thumbResId);
        thumbDisabled = resources.getDrawable(thumbDisabledResId);
        thumbHighlighted = resources.getDrawable(thumbHighlightedResId);
        track = lightSkinned ?
                resources.getDrawable(R.drawable.seekbar_track_light_default) :
                resources.getDrawable(R.drawable.seekbar_track_default);
        trackDisabled = lightSkinned ?
                resources.getDrawable(R.drawable.seekbar_track_light_disabled) :
                resources.getDrawable(R.drawable.seekbar_track_disabled);
        trackHighlighted = lightSkinned ?
                resources.getDrawable(R.drawable.seekbar_track_light_highlighted) :
                resources.getDrawable(R.drawable.seekbar_track_highlighted);
        int sideIndent = (int) resources.getDimension(R.dimen.seekbar_side_indent);
    }

    // Thumb size rounded to a multiple of 25, used to pick the matching drawable.
    private int computeThumbSize(
            @NonNull Resources resources) {
        int trackWidth = resources.getDimensionPixelSize(R.dimen.seekbar_stroke_width);
        int trackHeight = resources.getDimensionPixelSize(R.dimen.seekbar_height);
        float srcThumbWidth = 130.0f;
        float sizeFactor = 4.0f;
        float thumb = srcThumbWidth * (float) trackWidth / (float) trackHeight * sizeFactor;
        // The added 0.1 makes, for example, 12.4 round up to 13 instead of down to 12.
        int adjustedThumb = Math.round(thumb + 0.1f);
        int mod= 25 ;
        // Example: a width-to-height ratio of 0.025 gives 130 * 0.025 * 4 = 13.0, round(13.1) =
        // 13, and the method returns 325.
        int stepThumb = adjustedThumb * mod;

        return stepThumb;
    }

    /**
     * Picks the smallest size bucket at or above givenWidth, in steps of 25 from 300 to 700.
     * Anything at or below 300 gets 300, and anything above 675 gets 700. Example: 410 is above
     * 400 and at most 425, so the 425 drawable is chosen.
     */
    private int getLightThumbResId(
            int givenWidth) {
        final int result;
        if (givenWidth <= 300) {
            result = R.drawable.seekbar_thumb_light_default_300;
        } else if (givenWidth <= 325) {
            result = R.drawable.seekbar_thumb_light_default_325;
        } else if (givenWidth <= 350) {
            result = R.drawable.seekbar_thumb_light_default_350;
        } else if (givenWidth <= 375) {
            result = R.drawable.seekbar_thumb_light_default_375;
        } else if (givenWidth <= 400) {
            result = R.drawable.seekbar_thumb_light_default_400;
        } else if (givenWidth <= 425) {
            result = R.drawable.seekbar_thumb_light_default_425;
        } else if (givenWidth <= 450) {
            result = R.drawable.seekbar_thumb_light_default_450;
        } else if (givenWidth <= 475) {
            result = R.drawable.seekbar_thumb_light_default_475;
        } else if (givenWidth <= 500) {
            result = R.drawable.seekbar_thumb_light_default_500;
        } else if (givenWidth <= 525) {
            result = R.drawable.seekbar_thumb_light_default_525;
        } else if (givenWidth <= 550) {
            result = R.drawable.seekbar_thumb_light_default_550;
        } else if (givenWidth <= 575) {
            result = R.drawable.seekbar_thumb_light_default_575;
        } else if (givenWidth <= 600) {
            result = R.drawable.seekbar_thumb_light_default_600;
        } else if (givenWidth <= 625) {
            result = R.drawable.seekbar_thumb_light_default_625;
        } else if (givenWidth <= 650) {
            result = R.drawable.seekbar_thumb_light_default_650;
        } else if (givenWidth <= 675) {
            result = R.drawable.seekbar_thumb_light_default_675;
        } else {
            result = R.drawable.seekbar_thumb_light_default_700;
        }

        return result;
    }

    /**
     * Same buckets as getLightThumbResId, for the normal thumb of the default skin.
     */
    private int getThumbResId(
            int givenWidth) {
        final int result;
        if (givenWidth <= 300) {
            result = R.drawable.seekbar_thumb_default_300;
        } else if (givenWidth <= 325) {
            result = R.drawable.seekbar_thumb_default_325;
        } else if (givenWidth <= 350) {
            result = R.drawable.seekbar_thumb_default_350;
        } else if (givenWidth <= 375) {
            result = R.drawable.seekbar_thumb_default_375;
        } else if (givenWidth <= 400) {
            result = R.drawable.seekbar_thumb_default_400;
        } else if (givenWidth <= 425) {
            result = R.drawable.seekbar_thumb_default_425;
        } else if (givenWidth <= 450) {
            result = R.drawable.seekbar_thumb_default_450;
        } else if (givenWidth <= 475) {
            result = R.drawable.seekbar_thumb_default_475;
        } else if (givenWidth <= 500) {
            result = R.drawable.seekbar_thumb_default_500;
        } else if (givenWidth <= 525) {
            result = R.drawable.seekbar_thumb_default_525;
        } else if (givenWidth <= 550) {
            result = R.drawable.seekbar_thumb_default_550;
        } else if (givenWidth <= 575) {
            result = R.drawable.seekbar_thumb_default_575;
        } else if (givenWidth <= 600) {
            result = R.drawable.seekbar_thumb_default_600;
        } else if (givenWidth <= 625) {
            result = R.drawable.seekbar_thumb_default_625;
        } else if (givenWidth <= 650) {
            result = R.drawable.seekbar_thumb_default_650;
        } else if (givenWidth <= 675) {
            result = R.drawable.seekbar_thumb_default_675;
        } else {
            result = R.drawable.seekbar_thumb_default_700;
        }

        return result;
    }

    /**
     * Same buckets as getLightThumbResId, for the disabled light thumb.
     */
    private int getDisabledLightThumbResId(
            int givenWidth) {
        final int result;
        if (givenWidth <= 300) {
            result = R.drawable.seekbar_thumb_light_disabled_300;
        } else if (givenWidth <= 325) {
            result = R.drawable.seekbar_thumb_light_disabled_325;
        } else if (givenWidth <= 350) {
            result = R.drawable.seekbar_thumb_light_disabled_350;
        } else if (givenWidth <= 375) {
            result = R.drawable.seekbar_thumb_light_disabled_375;
        } else if (givenWidth <= 400) {
            result = R.drawable.seekbar_thumb_light_disabled_400;
        } else if (givenWidth <= 425) {
            result = R.drawable.seekbar_thumb_light_disabled_425;
        } else if (givenWidth <= 450) {
            result = R.drawable.seekbar_thumb_light_disabled_450;
        } else if (givenWidth <= 475) {
            result = R.drawable.seekbar_thumb_light_disabled_475;
        } else if (givenWidth <= 500) {
            result = R.drawable.seekbar_thumb_light_disabled_500;
        } else if (givenWidth <= 525) {
            result = R.drawable.seekbar_thumb_light_disabled_525;
        } else if (givenWidth <= 550) {
            result = R.drawable.seekbar_thumb_light_disabled_550;
        } else if (givenWidth <= 575) {
            result = R.drawable.seekbar_thumb_light_disabled_575;
        } else if (givenWidth <= 600) {
            result = R.drawable.seekbar_thumb_light_disabled_600;
        } else if (givenWidth <= 625) {
            result = R.drawable.seekbar_thumb_light_disabled_625;
        } else if (givenWidth <= 650) {
            result = R.drawable.seekbar_thumb_light_disabled_650;
        } else if (givenWidth <= 675) {
            result = R.drawable.seekbar_thumb_light_disabled_675;
        } else {
            result = R.drawable.seekbar_thumb_light_disabled_700;
        }

        return result;
    }

    /**
     * Same buckets as getLightThumbResId, for the disabled thumb of the default skin.
     */
    private int getDisabledThumbResId(
            int givenWidth) {
        final int result;
        if (givenWidth <= 300) {
            result = R.drawable.seekbar_thumb_disabled_300;
        } else if (givenWidth <= 325) {
            result = R.drawable.seekbar_thumb_disabled_325;
        } else if (givenWidth <= 350) {
            result = R.drawable.seekbar_thumb_disabled_350;
        } else if (givenWidth <= 375) {
            result = R.drawable.seekbar_thumb_disabled_375;
        } else if (givenWidth <= 400) {
            result = R.drawable.seekbar_thumb_disabled_400;
        } else if (givenWidth <= 425) {
            result = R.drawable.seekbar_thumb_disabled_425;
        } else if (givenWidth <= 450) {
            result = R.drawable.seekbar_thumb_disabled_450;
        } else if (givenWidth <= 475) {
            result = R.drawable.seekbar_thumb_disabled_475;
        } else if (givenWidth <= 500) {
            result = R.drawable.seekbar_thumb_disabled_500;
        } else if (givenWidth <= 525) {
            result = R.drawable.seekbar_thumb_disabled_525;
        } else if (givenWidth <= 550) {
            result = R.drawable.seekbar_thumb_disabled_550;
        } else if (givenWidth <= 575) {
            result = R.drawable.seekbar_thumb_disabled_575;
        } else if (givenWidth <= 600) {
            result = R.drawable.seekbar_thumb_disabled_600;
        } else if (givenWidth <= 625) {
            result = R.drawable.seekbar_thumb_disabled_625;
        } else if (givenWidth <= 650) {
            result = R.drawable.seekbar_thumb_disabled_650;
        } else if (givenWidth <= 675) {
            result = R.drawable.seekbar_thumb_disabled_675;
        } else {
            result = R.drawable.seekbar_thumb_disabled_700;
        }

        return result;
    }

    /**
     * Same buckets as getLightThumbResId, for the highlighted light thumb.
     */
    private int getHighlightedLightThumbResId(
            int givenWidth) {
        final int result;
        if (givenWidth <= 300) {
            result = R.drawable.seekbar_thumb_light_highlighted_300;
        } else if (givenWidth <= 325) {
            result = R.drawable.seekbar_thumb_light_highlighted_325;
        } else if (givenWidth <= 350) {
            result = R.drawable.seekbar_thumb_light_highlighted_350;
        } else if (givenWidth <= 375) {
            result = R.drawable.seekbar_thumb_light_highlighted_375;
        } else if (givenWidth <= 400) {
            result = R.drawable.seekbar_thumb_light_highlighted_400;
        } else if (givenWidth <= 425) {
            result = R.drawable.seekbar_thumb_light_highlighted_425;
        } else if (givenWidth <= 450) {
            result = R.drawable.seekbar_thumb_light_highlighted_450;
        } else if (givenWidth <= 475) {
            result = R.drawable.seekbar_thumb_light_highlighted_475;
        } else if (givenWidth <= 500) {
            result = R.drawable.seekbar_thumb_light_highlighted_500;
        } else if (givenWidth <= 525) {
            result = R.drawable.seekbar_thumb_light_highlighted_525;
        } else if (givenWidth <= 550) {
            result = R.drawable.seekbar_thumb_light_highlighted_550;
        } else if (givenWidth <= 575) {
            result = R.drawable.seekbar_thumb_light_highlighted_575;
        } else if (givenWidth <= 600) {
            result = R.drawable.seekbar_thumb_light_highlighted_600;
        } else if (givenWidth <= 625) {
            result = R.drawable.seekbar_thumb_light_highlighted_625;
        } else if (givenWidth <= 650) {
            result = R.drawable.seekbar_thumb_light_highlighted_650;
        } else if (givenWidth <= 675) {
            result = R.drawable.seekbar_thumb_light_highlighted_675;
        } else {
            result = R.drawable.seekbar_thumb_light_highlighted_700;
        }

        return result;
    }

    /**
     * Same buckets as getLightThumbResId, for the highlighted thumb of the default skin.
     */
    private int getHighlightedThumbResId(
            int givenWidth) {
        final int result;
        if (givenWidth <= 300) {
            result = R.drawable.seekbar_thumb_highlighted_300;
        } else if (givenWidth <= 325) {
            result = R.drawable.seekbar_thumb_highlighted_325;
        } else if (givenWidth <= 350) {
            result = R.drawable.seekbar_thumb_highlighted_350;
        } else if (givenWidth <= 375) {
            result = R.drawable.seekbar_thumb_highlighted_375;
        } else if (givenWidth <= 400) {
            result = R.drawable.seekbar_thumb_highlighted_400;
        } else if (givenWidth <= 425) {
            result = R.drawable.seekbar_thumb_highlighted_425;
        } else if (givenWidth <= 450) {
            result = R.drawable.seekbar_thumb_highlighted_450;
        } else if (givenWidth <= 475) {
            result = R.drawable.seekbar_thumb_highlighted_475;
        } else if (givenWidth <= 500) {
            result = R.drawable.seekbar_thumb_highlighted_500;
        } else if (givenWidth <= 525) {
            result = R.drawable.seekbar_thumb_highlighted_525;
        } else if (givenWidth <= 550) {
            result = R.drawable.seekbar_thumb_highlighted_550;
        } else if (givenWidth <= 575) {
            result = R.drawable.seekbar_thumb_highlighted_575;
        } else if (givenWidth <= 600) {
            result = R.drawable.seekbar_thumb_highlighted_600;
        } else if (givenWidth <= 625) {
            result = R.drawable.seekbar_thumb_highlighted_625;
        } else if (givenWidth <= 650) {
            result = R.drawable.seekbar_thumb_highlighted_650;
        } else if (givenWidth <= 675) {
            result = R.drawable.seekbar_thumb_highlighted_675;
        } else {
            result = R.drawable.seekbar_thumb_highlighted_700;
        }

        return result;
    }


    /**
     * super.onDraw is not called, so only these drawables appear. A disabled bar uses the disabled
     * set whatever its other states. An enabled bar is highlighted when it is activated, selected
     * or pressed. Each branch passes the same thumb to both calls.
     */
    @Override
    protected synchronized void onDraw(@NonNull Canvas canvas) {

        final boolean enabled = isEnabled();
        final boolean activated = isActivated();
        final boolean selected = isSelected();
        final boolean pressed = isPressed();

        if (enabled) {
            if (activated || selected || pressed) {
                drawThumb(canvas, thumbHighlighted);
                drawTrack(canvas, trackHighlighted, thumbHighlighted);
            } else {
                drawThumb(canvas, thumb);
                drawTrack(canvas, track, thumb);
            }
        } else {
            drawThumb(canvas, thumbDisabled);
            drawTrack(canvas, trackDisabled, thumbDisabled);
        }
    }

    /**
     * After the framework updates state-dependent drawables, forces the inherited progress and
     * thumb drawables back to full opacity. These are the superclass's drawables, not the ones
     * onDraw draws.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable progress = getProgressDrawable();
        if (progress != null) {
            progress.setAlpha(255);
        }
        Drawable thumb = getThumb();
        if (thumb != null) {
            thumb.setAlpha(255);
        }
    }

    /**
     * The array is recycled in the TypedArray overload instead of here.
     */
    @SuppressLint("Recycle")
    private boolean readLightStyle(
            @NonNull Context context,
            @NonNull AttributeSet attributes) {
        TypedArray tArray = context.obtainStyledAttributes(
                attributes,
                R.styleable.SeekBarMWF);
        return readLightStyle(tArray);
    }

    @SuppressLint("Recycle")
    private boolean readLightStyle(
            @NonNull Context context,
            @NonNull AttributeSet attributes,
            int styleAttr) {
        TypedArray tArray = context.obtainStyledAttributes(
                attributes,
                R.styleable.SeekBarMWF,
                styleAttr, 0);
        return readLightStyle(tArray);
    }

    @SuppressLint("Recycle")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean readLightStyle(
            @NonNull Context context,
            @NonNull AttributeSet attributes,
            int styleAttr,
            int styleRes) {
        TypedArray tArray = context.obtainStyledAttributes(
                attributes,
                R.styleable.SeekBarMWF,
                styleAttr, styleRes);
        return readLightStyle(tArray);
    }

    /**
     * Index 0 is the first attribute declared in the SeekBarMWF styleable, and false is returned
     * when it is absent. The array is recycled here, so callers must not use it afterwards.
     */
    private boolean readLightStyle(
            @NonNull TypedArray tArray) {
        boolean lightSkinned = tArray.getBoolean(
                0,
                false);
        tArray.recycle();
        return lightSkinned;
    }
}
