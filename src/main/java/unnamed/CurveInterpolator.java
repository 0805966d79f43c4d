package unnamed;

import android.view.animation.Interpolator;

/**
 * Базовый класс интерполятора по таблице значений, заданных в равноотстоящих
 * точках, с линейной интерполяцией между соседними точками.
 */
public abstract class CurveInterpolator implements Interpolator {

	/* Fields */

	/**
	 * Значения интерполятора в равноотстоящих точках.
	 */
	public final float[] values;


	/**
	 * Шаг дробного разбиения интерпояции,
	 * кэшируется для избежания излишних вычислений.
	 */
	public final float step;


	/* Constructors */

	/**
	 * Устраивающий конструктор.
	 *
	 * @param values значения интерполятора.
	 */
	public CurveInterpolator(float[] values) {

		this.values = values;
		// At least two values are required. Example: five values give a step of 0.25.
		step = 1.0f / (this.values.length - 1);
	}


	/* android.view.animation.TimeInterpolator interface */

	@Override
	public float getInterpolation(float input) {

		// Inputs outside (0, 1) map to exactly 0 or 1, whatever the table's end values are.
		if (input >= 1.0f)
			return 1.0f;

		if (input <= 0.0f)
			return 0.0f;


		// линейная интерполяция между соседними значениями,
		//  индекс ограничен, чтобы не выйти за пределы массива

		int index = Math.min(
			(int) (input * (values.length - 1)),
			values.length - 2);

		// Example: values {0, 0.5, 1} and input 0.75 give index 1, fraction 0.5 and result 0.75.
		return values[index] + ((input - index * step) / step) * (values[index + 1] - values[index]);
	}
}
