/*
 * Turns multi-touch drags into a transform state for a cube: turn and incline angles in degrees, a
 * scale, and X/Y offsets. Each drag call rebuilds two bounding boxes over all touch points, one
 * with the dragged pointer at its new position and one at its old position, then compares them.
 * While several fingers are down, the ratio of the box diagonals rescales the cube, and the shift
 * of the box centres moves or rotates it according to the two slide actions. Every result is
 * clamped to limits computed from tan_2, display0Side, cubeSide and the current scale, so a scale
 * change also re-clamps the offsets and the incline.
 */
package com.callania.metronomewifi.manipulations;

import android.util.SparseArray;

import com.evnoza.arnold.framework.XY;

public class Positioner
{

    public Positioner(float projectorAngle, float cubeSide,
                      float display0Side, float cubeCenterZ, float centerYZ)
    {
        // Converts half the angle from degrees to radians; e.g. projectorAngle 90 gives π/4 and
        // tan_2 = 1, the value used in the examples below.
        double halfProjectorAngleRadians = projectorAngle / 2 * Math.PI / 180;
        tan_2 = (float)Math.tan(halfProjectorAngleRadians);

        this.cubeSide = cubeSide;
        this.display0Side = display0Side;
        this.cubeCenterZ = cubeCenterZ;

        this.centerYZ = centerYZ;

        turnAngle = 0;
        inclineAngle = 0;

        scale = 1;

        positionX = 0;
        positionY = 0;
        positionZ = 0;
    }



    public void drag(int pointerId,
                     float fromX, float fromY, float toX, float toY,
                     float displayX, float displayY, SparseArray<XY> touches)
    {
        // Arguments go in as new point then old point, matching configureBounds(x, y, prevX,
        // prevY).
        configureBounds(pointerId,
                        toX, toY, fromX, fromY, touches,
                        displayX, displayY);
        // Pinch scaling needs at least two tracked pointers; a single finger's box has a zero
        // diagonal anyway.
        if (scalingEnabled)
        {
            if (touches.size() > 1)
            {
                configureScale(displayX, displayY);
            }
        }
        // Runs after scaling, so movement and rotation use the updated scale.
        configureRotation(displayX, displayY);
    }



    public final void configureBounds(int pointerId,
                                      float x, float y, float prevX, float prevY,
                                      SparseArray<XY> touches,
                                      float displayX, float displayY)
    {
        // Both boxes start inverted (min at the display size, max at 0), so the first point inside
        // the display sets both edges.
        resetBounds(displayX, displayY, currentBounds);
        resetBounds(displayX, displayY, previousBounds);
        extendBounds(x, y, currentBounds);
        extendBounds(prevX, prevY, previousBounds);
        // The dragged pointer is skipped because its stored coordinates already hold the new
        // position; every other pointer enters both boxes at the same spot, so only the dragged
        // finger's motion makes the boxes differ.
        for (int index = 0; index < touches.size(); ++index)
        {
            int key = touches.keyAt(index);
            if (key == pointerId)
            {
                continue;
            }
            XY coordinates = touches.get(key);
            if (coordinates != null)
            {
                extendBounds(coordinates.x, coordinates.y, currentBounds);
                extendBounds(coordinates.x, coordinates.y, previousBounds);
            }
        }
    }



    public final void extendBounds(float x, float y, Bounds bounds)
    {
        if (x < bounds.minX)
        {
            bounds.minX = x;
        }
        if (x > bounds.maxX)
        {
            bounds.maxX = x;
        }
        if (y < bounds.minY)
        {
            bounds.minY = y;
        }
        if (y > bounds.maxY)
        {
            bounds.maxY = y;
        }
    }



    public final void configureScale(float displayX, float displayY)
    {
        float currentDiagonal = diagonal(currentBounds);
        float previousDiagonal = diagonal(previousBounds);
        configureZoom(currentDiagonal, previousDiagonal, displayX, displayY);
    }



    public final void configureZoom(float currentLength, float previousLength,
                                    float displayX, float displayY)
    {
        // A zero diagonal (one point, or all points on one spot) would divide by zero or collapse
        // the scale, so the step is skipped.
        boolean incorrectValues = ((currentLength == 0)
                                   || (previousLength == 0));
        if (incorrectValues)
        {
            return;
        }
        // Example: a pinch whose box diagonal grows from 100 to 120 gives factor 1.2, so scale 1
        // becomes 1.2.
        float factor = currentLength / previousLength;
        if (factor <= 0)
        {
            return;
        }
        float newScale = scale * factor;
        // A step that would make the scaled cube reach display0Side is rejected whole, leaving
        // scale unchanged rather than clamped.
        boolean outOfView = (cubeSide * newScale >= display0Side);
        if (outOfView)
        {
            return;
        }
        scale = clamp(newScale, 0.5f, 3);
        float pinchDiagonal = toAngle(display0Side, displayX, displayY);
        float visibleDiagonal = toWorld(display0Side);
        // The X, Y and incline limits all depend on scale, so they are re-clamped after every
        // zoom.
        positionX = clampX(positionX, scale, pinchDiagonal);
        positionY = clampY(positionY, scale, visibleDiagonal);
        inclineAngle = clampIncline(inclineAngle, scale);
    }



    public final float toWorld(float display0Len)
    {
        // Span covered by the full angle at distance display0Len: with tan_2 = 1 and length 10 the
        // result is 20.
        return 2 * tan_2 * display0Len;
    }



    public final float toAngle(float display0Len, float x, float y)
    {
        // Scales the span by the display aspect x / y, and a zero height falls back to aspect 1;
        // e.g. tan_2 = 1, length 10 and 1080×1920 give 2·0.5625·10 = 11.25.
        float right = (y != 0) ? tan_2 * (x / y) : tan_2;
        return 2 * right * display0Len;
    }



    public final float clampX(float offsetX, float scale, float pinchDiagonal)
    {
        // Symmetric range of a quarter of the span times scale; span 20 at scale 2 allows -10..10.
        float cubeMinX = -pinchDiagonal * 0.25f * scale;
        float cubeMaxX = -cubeMinX;
        return clamp(offsetX, cubeMinX, cubeMaxX);
    }



    public final float clampY(float offsetY, float scale, float visibleDiagonal)
    {
        // Range centred on centerYZ minus cubeCenterZ·scale, with half-width 0.45·span·scale; e.g.
        // span 20, scale 1, centerYZ 0 and cubeCenterZ 5 give -14..4.
        float shiftLess = -visibleDiagonal * scale * 0.45f;
        float shiftPivot = cubeCenterZ * scale;
        float cubeMinY = centerYZ + shiftLess - shiftPivot;
        float cubeMaxY = centerYZ - shiftLess - shiftPivot;
        return clamp(offsetY, cubeMinY, cubeMaxY);
    }



    public final float clampIncline(float inclination, float scale)
    {
        // The limit falls linearly with scale: ±45° at scale 0.5, ±40° at 1, ±20° at 3.
        float shift = (1 - ((scale - 0.5f) / 2.5f)) * 25 + 20;
        float minAngle = -shift;
        float maxAngle = shift;
        return clamp(inclination, minAngle, maxAngle);
    }



    public final float diagonal(Bounds bounds)
    {
        float width = width(bounds);
        float height = height(bounds);
        double diagonal = Math.sqrt(width * width + height * height);
        return (float)diagonal;
    }



    public final void configureRotation(float displayX, float displayY)
    {
        // Horizontal and vertical centre shifts are applied independently from the same pair of
        // boxes, so one diagonal drag can act on both axes.
        switch (horizontalSlideAction)
        {
            case MOVE:
                float currentX = centerX(currentBounds);
                float previousX = centerX(previousBounds);
                moveX(currentX, previousX, displayX, displayY);
            break;

            case TURN:
                float currentXLeft = centerX(currentBounds);
                float previousXLeft = centerX(previousBounds);
                configureTurn(currentXLeft, previousXLeft, displayX, displayY);
            break;
        }
        switch (verticalSlideAction)
        {
            case MOVE:
                float currentY = centerY(currentBounds);
                float previousY = centerY(previousBounds);
                moveY(currentY, previousY, displayY);
            break;

            case INCLINE:
                float currentYLeft = centerY(currentBounds);
                float previousYLeft = centerY(previousBounds);
                configureIncline(currentYLeft, previousYLeft, displayY);
            break;
        }

    }



    public final float centerX(Bounds bounds)
    {
        float width = width(bounds);
        return bounds.minX + width / 2;
    }



    public final float width(Bounds bounds)
    {
        // Clamped to 0 so a box no point extended (min above max) counts as empty rather than
        // negative.
        return Math.max(bounds.maxX - bounds.minX, 0);
    }



    public final float centerY(Bounds bounds)
    {
        float height = height(bounds);
        return bounds.minY + height / 2;
    }



    public final float height(Bounds bounds)
    {
        return Math.max(bounds.maxY - bounds.minY, 0);
    }



    public final void configureIncline(float currentY, float previousY, float displayY)
    {
        // Guards the division in normalizedCenterOffset.
        if (displayY == 0)
        {
            return;
        }

        float xbound = display0Side - (cubeSide * scale);
        // No incline change once cubeSide·scale reaches display0Side.
        if (xbound <= 0)
        {
            return;
        }

        float currentYPunch = normalizedCenterOffset(currentY, displayY);
        float previousYPunch = normalizedCenterOffset(previousY, displayY);

        float shiftPunch = 2 * tan_2 * xbound;

        float updown = shiftPunch * currentYPunch - shiftPunch * previousYPunch;

        float circle = (float)Math.PI * 2 * cubeSide;
        // Travel divided by the circumference 2π·cubeSide·scale, times 360, gives degrees.
        // Example: tan_2 1, display0Side 10, cubeSide 2, scale 1, displayY 1000, centre 500→400
        // give offsets 0→0.1, shiftPunch 16 and travel 1.6, about 45.8°, so the incline becomes
        // -45.8 and is clamped to -40.
        float degreeMeasure = updown * 360 / (circle * scale);

        inclineAngle -= degreeMeasure;
        inclineAngle = clampIncline(inclineAngle, scale);
    }



    public final void configureTurn(float currentX, float previousX,
                                    float displayX, float displayY)
    {
        if ((displayX == 0) || (displayY == 0))
        {
            return;
        }

        float xbound = display0Side - (cubeSide * scale);
        if (xbound <= 0)
        {
            return;
        }
        float currentXPunch = normalizedOffset(currentX, displayX);
        float previousXPunch = normalizedOffset(previousX, displayX);

        // Same steps as configureIncline, but the travel is also scaled by the aspect displayX /
        // displayY and the angle is added rather than subtracted.
        float shiftPunch = 2 * tan_2 * xbound * displayX/displayY;

        float leftright = shiftPunch * currentXPunch - shiftPunch * previousXPunch;

        float circle = (float)Math.PI * 2 * cubeSide;
        float degreeMeasure = leftright * 360 / (circle * scale);

        turnAngle += degreeMeasure;
        // Wrapped into -360..360 instead of clamped, so turning has no end stop.
        turnAngle = normalizeAngle(turnAngle);
    }



    public final void moveY(float currentY, float previousY, float displayY)
    {
        if (displayY == 0)
        {
            return;
        }
        float visibleDiagonal = toWorld(display0Side);
        float currentYPunch = normalizedCenterOffset(currentY, displayY);
        float previousYPunch = normalizedCenterOffset(previousY, displayY);
        // Centre shift as a fraction of displayY times the visible span; span 20, displayY 1000
        // and centre 500→400 give +2 before clamping.
        float upDown = currentYPunch * visibleDiagonal
                       - previousYPunch * visibleDiagonal;
        positionY += upDown;
        positionY = clampY(positionY, scale, visibleDiagonal);
    }



    public final float normalizedCenterOffset(float center, float divisor)
    {
        // 0 at mid-height, +0.5 at y = 0, -0.5 at y = divisor.
        return 0.5f - (center / divisor);
    }



    public final void moveX(float currentX, float previousX, float displayX, float displayY)
    {
        if (displayX == 0)
        {
            return;
        }
        float currentXPunch = normalizedOffset(currentX, displayX);
        float previousXPunch = normalizedOffset(previousX, displayX);
        float pinchDiagonal = toAngle(display0Side, displayX, displayY);
        // Example: span 11.25, displayX 1080 and centre 540→648 give offsets 0→0.1 and move X by
        // 1.125.
        float leftRight = currentXPunch * pinchDiagonal
                          - previousXPunch * pinchDiagonal;
        positionX += leftRight;
        positionX = clampX(positionX, scale, pinchDiagonal);
    }



    public final float normalizeAngle(float angle)
    {
        // Example: 725 becomes 5 and -400 becomes -40; exactly ±360 is kept as is.
        float fulls = angle;
        while (fulls > 360)
        {
            fulls -= 360;
        }
        while (fulls < -360)
        {
            fulls += 360;
        }
        return fulls;
    }



    public final float normalizedOffset(float offset, float divisor)
    {
        // -0.5 at x = 0, 0 at mid-width, +0.5 at x = divisor, the opposite sign convention to
        // normalizedCenterOffset.
        return (offset / divisor) + (-0.5f);
    }



    public final float clamp(float value, float left, float right)
    {
        if (value > right)
        {
            return right;
        }
        if (value < left)
        {
            return left;
        }
        return value;
    }



    public final void resetBounds(float displayX, float displayY, Bounds bounds)
    {
        bounds.minX = displayX;
        // Points outside 0..display still extend the box, since only the starting edges are tied
        // to the display size.
        bounds.maxX = 0;
        bounds.minY = displayY;
        bounds.maxY = 0;
    }



    public HorizontalSlideAction getHorizontalSlideAction()
    {
        return horizontalSlideAction;
    }



    public void setHorizontalSlideAction(HorizontalSlideAction horizontalSlideAction)
    {
        this.horizontalSlideAction = horizontalSlideAction;
    }



    public VerticalSlideAction getVerticalSlideAction()
    {
        return verticalSlideAction;
    }



    public void setVerticalSlideAction(VerticalSlideAction verticalSlideAction)
    {
        this.verticalSlideAction = verticalSlideAction;
    }



    public void setScalingEnabled(boolean enabled)
    {
        this.scalingEnabled = enabled;
    }



    public float getTurnAngle()
    {
        return turnAngle;
    }



    /**
     * Setters store values as given; the limits apply only on the next gesture step that
     * recomputes each value.
     */
    public void setTurnAngle(float turnAngle)
    {
        this.turnAngle = turnAngle;
    }



    public float getInclineAngle()
    {
        return inclineAngle;
    }



    public void setInclineAngle(float inclineAngle)
    {
        this.inclineAngle = inclineAngle;
    }



    public float getScale()
    {
        return scale;
    }



    public void setScale(float scale)
    {
        this.scale = scale;
    }



    public float getPositionX()
    {
        return positionX;
    }



    public void setPositionX(float positionX)
    {
        this.positionX = positionX;
    }



    public float getPositionY()
    {
        return positionY;
    }



    public void setPositionY(float positionY)
    {
        this.positionY = positionY;
    }



    public float getPositionZ()
    {
        return positionZ;
    }



    public void setPositionZ(float positionZ)
    {
        this.positionZ = positionZ;
    }



    /**
     * Действие с ползунком по горизонтали.
     */
    public enum HorizontalSlideAction
    {

        /**
         * Влево-вправо.
         */
        MOVE,

        /**
         * Вокруг себя.
         */
        TURN

    }

    /**
     * Действие с ползунком по вертикали.
     */
    public enum VerticalSlideAction
    {

        /**
         * Вверх-вниз.
         */
        MOVE,

        /**
         * Наклон - за горизонт или "кадыком" вперёд.
         */
        INCLINE

    }



    /**
     * Axis-aligned box of touch points, reused on every drag.
     */
    public static class Bounds
    {
        public float minX;
        public float maxX;
        public float minY;
        public float maxY;
    }



    /**
     * Default mapping: horizontal drags turn, vertical drags move.
     */
    public HorizontalSlideAction horizontalSlideAction = HorizontalSlideAction.TURN;

    public VerticalSlideAction verticalSlideAction = VerticalSlideAction.MOVE;

    public boolean scalingEnabled = true;

    /**
     * Тангенс половины "угла глаза".
     */
    public final float tan_2;

    /**
     * Длина стороны плитки.
     */
    public final float cubeSide;

    /**
     * Размер любой из сторон базового дисплея.
     */
    public final float display0Side;

    public final float cubeCenterZ;

    /**
     * Центр допустимого диапазона смещения по оси Y.
     */
    public final float centerYZ;

    /**
     * В градусах.
     */
    public float turnAngle;

    /**
     * В градусах.
     */
    public float inclineAngle;

    public float scale;

    public float positionX;
    public float positionY;
    public float positionZ;



    /**
     * Scratch boxes overwritten on every drag call.
     */
    public final Bounds currentBounds = new Bounds();
    public final Bounds previousBounds = new Bounds();

}
