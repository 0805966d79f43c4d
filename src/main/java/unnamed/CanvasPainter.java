package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.evnoza.arnold.framework.Color;
import com.evnoza.arnold.framework.Font;
import com.evnoza.arnold.framework.Painting;
import com.evnoza.arnold.framework.Pixmap;
import com.evnoza.arnold.framework.XY;
import com.evnoza.arnold.framework.impl.AndroidFont;

/**
 * "Художник" для Canvas инструментария.
 */
public class CanvasPainter extends BitmapPixmap implements Painting {

	/* Fields */

	/**
	 * Холст.
	 */
	public Canvas canvas;


	/**
	 * Кисть.
	 */
	public Paint paint;


	/**
	 * Область источника.
	 */
	public Rect srcRect;


	/**
	 * Область приёмника.
	 */
	public Rect dstRect;


	/* Constructors */

	/**
	 * Создаёт объект рисования.
	 *
	 * @param width  ширина рисунка.
	 * @param height высота рисунка.
	 * @param format формат рисунка.
	 */
	public CanvasPainter(float width,
						 float height,
						 Pixmap.Format format) {

		// Width and height are truncated to int. Formats other than RGB565 and ARGB4444 become
		// ARGB_8888.
		super(Bitmap.createBitmap((int) width, (int) height, configFromFormat(format)));
		// The canvas draws straight into the inherited bitmap, so every draw call changes it at
		// once.
		canvas = new Canvas(bitmap);
		paint = new Paint();
		srcRect = new Rect();
		dstRect = new Rect();
	}


	/* Painting interface */

	@Override
	public void clear() {

		// The pixel buffer is allocated lazily and holds width times height entries.
		if (pixels == null) {
			allocatePixels();
		}

		clearPixels();

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Writing the cleared buffer back replaces the whole bitmap with COLORLESS.
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}


	@Override
	public void drawCircle(float centerX, float centerY, float radius, Color color) {

		int argb = color.getBytesARGB();
		paint.setColor(argb);
		// The paint is shared by all draw calls, so the style, typeface and size set here stay in
		// effect for later draws.
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(centerX, centerY, radius, paint);
	}


	@Override
	public void drawLine(float startX, float startY, float endX, float endY, Color color) {

		int argb = color.getBytesARGB();
		paint.setColor(argb);
		canvas.drawLine((int) startX, (int) startY, (int) endX, (int) endY, paint);
	}


	@Override
	public void drawPixel(float x, float y, Color color) {

		int argb = color.getBytesARGB();
		paint.setColor(argb);
		canvas.drawPoint((int) x, (int) y, paint);
	}


	@Override
	public void drawPixel(float x, float y, int argb) {

		paint.setColor(argb);
		canvas.drawPoint((int) x, (int) y, paint);
	}


	@Override
	public void drawPixmap(Pixmap pixmap, float x, float y) {

		Bitmap bitmap = ((BitmapPixmap) pixmap).bitmap;
		canvas.drawBitmap(bitmap, (int) x, (int) y, null);
	}


	@Override
	public void drawPixmap(Pixmap pixmap,
						   float dstX,
						   float dstY,
						   float srcX,
						   float srcY,
						   float width,  //the width of the area that will be copied
						   float height) //the height of the area that will be copied
	{
		srcRect.left = (int) srcX;
		srcRect.top = (int) srcY;
		// Right and bottom are computed as start plus size (exclusive). Example: srcX 10 and width
		// 20 give left 10 and right 30.
		srcRect.right = (int) (srcX + width);
		srcRect.bottom = (int) (srcY + height);
		dstRect.left = (int) dstX;
		dstRect.top = (int) dstY;
		dstRect.right = (int) (dstX + width);
		dstRect.bottom = (int) (dstY + height);

		Bitmap bitmap = ((BitmapPixmap) pixmap).bitmap;
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
	}


	@Override
	public void drawPixmap(Pixmap pixmap,
						   float srcX,
						   float srcY,
						   float srcWidth, //the width of the area in this pixmap that will be drawn
						   float srcHeight,//the height of the area in this pixmap that will be drawn
						   float dstX,
						   float dstY,
						   float dstWidth, //the width of the area on the canvas that will be drawn to
						   float dstHeight)//the height of the area on the canvas that will be drawn to
	{
		srcRect.left = (int) srcX;
		srcRect.top = (int) srcY;
		// Source and destination sizes may differ, so the bitmap is scaled between the two
		// rectangles.
		srcRect.right = (int) (srcX + srcWidth);
		srcRect.bottom = (int) (srcY + srcHeight);
		dstRect.left = (int) dstX;
		dstRect.top = (int) dstY;
		dstRect.right = (int) (dstX + dstWidth);
		dstRect.bottom = (int) (dstY + dstHeight);

		Bitmap bitmap = ((BitmapPixmap) pixmap).bitmap;
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
	}


	@Override
	public void drawRect(float x, float y, float width, float height, Color color) {

		int argb = color.getBytesARGB();
		paint.setColor(argb);
		paint.setStyle(Paint.Style.FILL);
		// The corners are computed the same way. Example: x 5 and width 10 give left 5 and right
		// 15.
		canvas.drawRect((int) x, (int) y, (int) (x + width), (int) (y + height), paint);
	}


	@Override
	public void drawText(String text, float x, float y, Font font, float size, Color color) {

		int argb = color.getBytesARGB();
		AndroidFont androidFont = (AndroidFont) font;
		Typeface typeface = androidFont.getTypeface();
		paint.setTypeface(typeface);
		paint.setColor(argb);
		paint.setTextSize(size);
		// Text is left-aligned at x, and y is the baseline.
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(text, x, y, paint);
	}


	@Override
	public void fill(Color color) {

		// Canvas.drawARGB composites over the current content, so a translucent color blends with
		// it.
		canvas.drawARGB(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue());
	}


	@Override
	public int[] getPixelsBytesARGB() {

		if (pixels == null) {
			allocatePixels();
		}

		// The buffer is re-read on every call because canvas drawing changes the bitmap after the
		// buffer was first filled.
		readPixels();
		return pixels;
	}


	@Override
	public void resize(float width, float height) {

		super.resize(width, height);
		// The old bitmap is recycled by now, so the canvas must draw into the scaled one.
		canvas.setBitmap(bitmap);
	}


	/**
	 * Возвращает размеры текста, необходимые для его размещения,
	 * чтобы впоследствии распределить текст во фрейме.
	 *
	 * @param text текст.
	 * @param font шрифт.
	 * @param size размер шрифта.
	 * @return оболочка размеров.
	 */
	@Override
	public XY getTextBounds(String text, Font font, float size) {

		Rect bounds = new Rect();
		AndroidFont androidFont = (AndroidFont) font;
		Typeface typeface = androidFont.getTypeface();
		paint.setTypeface(typeface);
		paint.setTextSize(size);
		// Measures tight glyph bounds with the given typeface and size. The paint color is left
		// unchanged.
		paint.getTextBounds(text, 0, text.length(), bounds);

		XY xy = new XY();
		xy.x = bounds.width();
		xy.y = bounds.height();

		return xy;
	}


	@Override
	public void setPixel(float x, float y, Color color) {

		int argb = color.getBytesARGB();
		bitmap.setPixel((int) x, (int) y, argb);
	}


	@Override
	public void setPixel(float x, float y, int argb) {

		bitmap.setPixel((int) x, (int) y, argb);
	}


	@Override
	public void setPixmap(Pixmap pixmap, float x, float y) {

		int width = (int) pixmap.getWidth();
		int height = (int) pixmap.getHeight();
		int[] pixels = pixmap.getPixelsBytesARGB();
		// The source pixmap's width is used as the row stride. The area must fit inside this
		// bitmap at (x, y), or Bitmap.setPixels throws.
		bitmap.setPixels(pixels, 0, width, (int) x, (int) y, width, height);
	}


	/* Work methods */


	/**
	 * Очистить массив цветовых точек.
	 */
	public void clearPixels() {

		// Requires pixels to be allocated first, as clear() ensures.
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = Color.COLORLESS.getBytesARGB();
		}
	}
}
