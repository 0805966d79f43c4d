package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * ImageView drawn over a filled circle background. On Lollipop and above the shadow comes from
 * elevation. Below that it comes from a software shadow layer plus a radial gradient, so the view
 * adds padding and grows its measured size by the shadow radius on each side.
 */
public class ShadowCircleView extends ImageView {

    //======================
    // FIELDS
    //======================

    /** Радиус тени. */
    public int shadowRadius;

    /** Слушатель событий анимации. */
    public Animation.AnimationListener animationListener;

    //======================
    // CONSTRUCTORS
    //======================

    //--------- PUBLIC --------//

    /**
     * Конструктор.
     *
     * @param context контекст приложения.
     * @param fillColor цвет заполнения.
     */
    public ShadowCircleView(Context context, int fillColor) {
        super(context);
        // Получение плотности экрана.
        final float density = getContext().getResources().getDisplayMetrics().density;
        // Смщение тени по оси Y.
        final int shadowYOffset = (int) (density * 1.75f);
        // Смещение тени по оси X.
        final int shadowXOffset = (int) (density * 0f);
        // Радиус тени.
        shadowRadius = (int) (density * 3.5f);

        ShapeDrawable circle;

        // Версия Android Lollipop или выше.
        if (isLollipop()) {
            circle = new ShapeDrawable(new OvalShape());
            // The framework draws the shadow itself here. The elevation is 4 dp, for example 8 px
            // at density 2.
            ViewCompat.setElevation(this, 4 * density);
        }
        // Иная версия Android.
        else {
            // ShadowOvalShape is an inner class, and its constructor writes this view's
            // shadowRadius.
            ShadowOvalShape shadowOva = new ShadowOvalShape(shadowRadius);
            circle = new ShapeDrawable(shadowOva);
            // Paint.setShadowLayer on shapes is drawn only in software rendering, so this view's
            // layer is switched to software with the circle's paint.
            setLayerType(ViewCompat.LAYER_TYPE_SOFTWARE, circle.getPaint());
            // Чем меньше альфа (0x33, 0x66, 0xA1, 0xFF), тем менее заметной будет тень.
            int shadowColor = 0x1E000000;
            // The X offset is always 0, so the shadow falls straight down by the Y offset. This
            // branch also pads every side by shadowRadius to leave room for the blur.
            circle.getPaint().setShadowLayer(shadowRadius, shadowXOffset, shadowYOffset, shadowColor);
            // Отступы для тени.
            setPadding(shadowRadius, shadowRadius, shadowRadius, shadowRadius);
        }

        // Applies to both branches, after the drawable is chosen.
        circle.getPaint().setColor(fillColor);
        ViewCompat.setBackground(this, circle);
    }

    //======================
    // GETTERS
    //======================

    /**
     * @return true, если версия Android Lollipop (API 21) или выше.
     */
    public final boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    //======================
    // SETTERS
    //======================

    //--------- PUBLIC --------//
    /**
     * @param animationListener Слушатель событий анимации.
     */
    public void setAnimationListener(Animation.AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    //======================
    // PUBLIC METHODS
    //======================

    /**
     * Переопределенный метод.<br>
     * Callback, вызываемый в конце анимации.
     */
    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        if (animationListener != null) {
            animationListener.onAnimationEnd(getAnimation());
        }
    }

    /**
     * Переопределенный метод.<br>
     * Callback, вызываемый при начале анимации.
     */
    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (animationListener != null) {
            animationListener.onAnimationStart(getAnimation());
        }
    }

    /**
     * Переопределенный метод.<br>
     * Вызывается при измерении размеров.
     *
     * @param widthMeasureSpec требования к ширине.
     * @param heightMeasureSpec требования к высоте.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super must run first, because setMeasuredDimension below replaces its result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Установка размеров (с учетом тени), если версия Android ниже Lollipop.
        if (!isLollipop()) {
            // Each dimension grows by twice the shadow radius. A 56 px measure with shadowRadius 7
            // becomes 70.
            setMeasuredDimension(getMeasuredWidth() + shadowRadius * 2, getMeasuredHeight() + shadowRadius * 2);
        }
    }

    /**
     * Переопределенный метод.<br>
     * Установка цвета фона.
     *
     * @param color цвет.
     */
    @Override
    public void setBackgroundColor(int color) {
        // Only recolors the existing ShapeDrawable and never calls super, so the circle background
        // is never replaced by a color drawable. With any other background the call does nothing.
        if (getBackground() instanceof ShapeDrawable) {
            final ShapeDrawable shapeDrawable = (ShapeDrawable) getBackground();
            shapeDrawable.getPaint().setColor(color);
        }
    }

    /**
     * Класс фигуры тени. Может быть круглой или овальной.
     */
    public class ShadowOvalShape extends OvalShape {

        //======================
        // FIELDS
        //======================

        /** Кисть для отрисовки тени. */
        public Paint gradientPaint = new Paint();

        /** Радиальный градиент для эмуляции тени. */
        public RadialGradient gradient;

        //======================
        // CONSTRUCTORS
        //======================

        //--------- PUBLIC --------//

        /**
         * Конструктор.
         *
         * @param radius радиус тени.
         */
        public ShadowOvalShape(final int radius) {
            // Установка радиуса тени.
            shadowRadius = radius;
            // Создание и установка градиента.
            final int width = (int) rect().width();
            // onResize rebuilds the gradient once the shape gets its real width.
            updateGradient(width);
        }

        //======================
        // PUBLIC METHODS
        //======================

        /**
         * Обновление градиента в соответствии с данными размерами.
         *
         * @param width ширина области рисования.
         */
        public final void updateGradient(final int width) {
            // The center sits at half the width on both axes, which assumes square bounds. Width
            // 70 gives center (35, 35).
            final int x = width / 2;
            final int y = x;

            // Чем меньше альфа (0x33, 0x66, 0xA1, 0xFF), тем менее заметной будет тень.
            int darkShadow = 0x3D000000;
            int lightShadow = 0x00000000;

            // Null positions spread the two colors evenly from the center to shadowRadius. CLAMP
            // keeps the transparent end color beyond that radius.
            gradient = new RadialGradient(x, y, shadowRadius, new int[] {darkShadow, lightShadow},
                    null, Shader.TileMode.CLAMP);
            gradientPaint.setShader(gradient);
        }

        /**
         * Переопределенный метод.<br>
         * Отрисовка фигуры.
         *
         * @param canvas холст, на котором рисуется фигура.
         * @param paint кисть, с учетом которой рисуется фигура.
         */
        @Override
        public void draw(final Canvas canvas, final Paint paint) {
            // Geometry comes from the view size, not the shape bounds.
            final int viewWidth = ShadowCircleView.this.getWidth();
            final int viewHeight = ShadowCircleView.this.getHeight();
            final int circleDiameter = viewWidth / 2;

            // Центр и радиус круга.
            final float cx = circleDiameter;
            // viewHeight / 2 is integer division done before the float conversion.
            final float cy = viewHeight / 2;
            // The outer radius and cx are both half the view width. For a 70x70 view with
            // shadowRadius 7, the outer radius is 35 and the inner fill radius is 28.
            final float outerRadius = circleDiameter;
            // Отрисовка тени.
            canvas.drawCircle(cx, cy, outerRadius, gradientPaint);

            // Радиус внутреннего круга.
            final float innerRadius = (viewWidth / 2) - shadowRadius;
            // Отрисовка круга.
            canvas.drawCircle(cx, cy, innerRadius, paint);
        }

        /**
         * Callback, срабатываемый при изменении размера фигуры.
         *
         * @param width новая ширина.
         * @param height новая высота.
         */
        @Override
        public void onResize(float width, float height) {
            super.onResize(width, height);
            // Keeps the gradient center in step with the new width.
            updateGradient((int) width);
        }
    }
}
