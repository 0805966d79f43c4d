package unnamed;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evnoza.arnold.framework.Color;
import com.evnoza.arnold.framework.Pixmap;

import java.io.IOException;
import java.io.InputStream;

/**
 * Другая реализация интерфейса {@link Pixmap}.
 */
public class BitmapPixmap implements Pixmap {

	/* Fields */

	/**
	 * Растровое изображение.
	 */
	public Bitmap bitmap;


	/**
	 * Cached ARGB copy of the bitmap, one int per pixel in row-major order. It stays null until
	 * first requested.
	 */
	public int[] pixels;


	public Pixmap.Format format;


	/* Constructors */

	/**
	 * Загрузить точечную карту из ресурсов.
	 *
	 * @param assets   менеджер ресурсов.
	 * @param fileName имя файла.
	 * @param format   используемый формат.
	 */
	public BitmapPixmap(AssetManager assets,
						String fileName,
						Pixmap.Format format) {

		bitmap = loadBitmap(assets, fileName, format);
		// The format is taken from the decoded bitmap's actual config, because inPreferredConfig
		// is only a hint to the decoder.
		this.format = formatFromConfig(bitmap.getConfig());
		pixels = null;
	}


	/* Pixmap interface */

	/**
	 * Возвратить копию указанной области точечной карты.
	 *
	 * @param x      X-координата начальной точки копируемой области.
	 * @param y      Y-координата начальной точки копируемой области.
	 * @param width  ширина области в пикселах.
	 * @param height высота области в пикселах.
	 * @return новая точечная карта.
	 */
	@Override
	public Pixmap copyArea(float x, float y, float width, float height) {

		// The negated comparisons reject NaN as well as zero and negative sizes.
		if (!(width > 0) || !(height > 0)) {
			throw new IllegalArgumentException();
		}

		// Sizes are truncated to int. Bitmap.createBitmap throws if the area extends past the
		// source bitmap.
		Bitmap other = Bitmap.createBitmap(bitmap, (int) x, (int) y, (int) width, (int) height);

		return new BitmapPixmap(other);
	}

	@Override
	public void dispose() {
		// Once recycled, the bitmap must not be drawn or read again.
		bitmap.recycle();
	}

	@Override
	public Format getFormat() {
		return format;
	}

	@Override
	public float getHeight() {
		return bitmap.getHeight();
	}

	@Override
	public int getPixelColorBytesARGB(float x, float y) {
		return bitmap.getPixel((int) x, (int) y);
	}


	/**
	 * Возвратить масштабированную копию текущей точечной карты.
	 *
	 * @param scale масштаб клонируемой точечной карты.
	 * @return точный клон текущей точечной карты со скалированием.
	 */
	@Override
	public Pixmap getScaledCopy(float scale) {

		float sizeX = bitmap.getWidth() * scale;
		float sizeY = bitmap.getHeight() * scale;
		// Scaled sizes are truncated. Example: scale 0.5 on 101 pixels gives 50. A result of zero
		// makes createScaledBitmap throw.
		Bitmap other = Bitmap.createScaledBitmap(bitmap, (int) sizeX, (int) sizeY, false);

		return new BitmapPixmap(other);
	}


	@Override
	public Color getPixelColor(float x, float y) {
		int bytesARGB = bitmap.getPixel((int) x, (int) y);
		return new Color(bytesARGB);
	}


	@Override
	public int[] getPixelsBytesARGB() {

		// The buffer is read only once, so later changes to the bitmap are not reflected here.
		if (pixels == null) {
			allocatePixels();
			readPixels();
		}

		return pixels;
	}


	@Override
	public float getWidth() {
		return bitmap.getWidth();
	}


	@Override
	public void resize(float width, float height) {

		if (!(width > 0) || !(height > 0)) {
			throw new IllegalArgumentException();
		}

		Bitmap other = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, false);

		// The old bitmap is recycled only after the scaled copy exists, because that copy is made
		// from it.
		bitmap.recycle();
		bitmap = other;
		pixels = null;
	}


	/**
	 * Создать точечную карту на основе растрового изображения.
	 *
	 * @param other растровое изображение.
	 */
	public BitmapPixmap(Bitmap other) {

		bitmap = other;
		format = formatFromConfig(bitmap.getConfig());
		pixels = null;
	}


	/**
	 * Преобразовать нативный формат в формат точечной карты.
	 *
	 * @param config нативный формат.
	 * @return формат точечной карты.
	 */
	public static Format formatFromConfig(Bitmap.Config config) {

		if (config == Bitmap.Config.RGB_565)
			return Pixmap.Format.RGB565;

		if (config == Bitmap.Config.ARGB_4444)
			return Pixmap.Format.ARGB4444;

		// Any other config, including null, maps to ARGB8888.
		return Pixmap.Format.ARGB8888;
	}


	/**
	 * Преобразовать формат точечной карты в нативный формат.
	 *
	 * @param format формат точечной карты.
	 * @return нативный формат.
	 */
	public static Bitmap.Config configFromFormat(Format format) {

		if (format == Format.RGB565)
			return Bitmap.Config.RGB_565;

		if (format == Format.ARGB4444)
			return Bitmap.Config.ARGB_4444;

		return Bitmap.Config.ARGB_8888;
	}


	/**
	 * Получить растровое изображение из ресурсов.
	 *
	 * @param assets   менеджер ресурсов.
	 * @param fileName имя файла.
	 * @param format   формат рисунка.
	 * @return растровое изображение.
	 */
	public final Bitmap loadBitmap(AssetManager assets,
							  String fileName,
							  Format format) {

		InputStream in = null;
		try {

			Bitmap.Config nativeFormat = configFromFormat(format);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = nativeFormat;

			in = assets.open(fileName);
			Bitmap result = BitmapFactory.decodeStream(in, null, options);

			// decodeStream returns null rather than throwing when the data cannot be decoded.
			if (result == null) {
				throw new RuntimeException("Couldn't load pixmap from asset '"
					+ fileName + "'");
			}

			return result;

		} catch (IOException e) {
			throw new RuntimeException("Couldn't load pixmap from asset '"
				+ fileName + "'");

		} finally {

			// Close errors are only printed, so they never replace the load result or the load
			// exception.
			if (in != null) {

				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	public void allocatePixels() {
		pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
	}


	public void readPixels() {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// The stride equals the width, so pixel (x, y) sits at index y * width + x.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
	}
}
