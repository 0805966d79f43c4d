package unnamed;

import com.evnoza.arnold.framework.gl.text.CodePoints;

public class WhitespaceChecker {

	/* Work methods */

	/**
	 * Определить, является ли символ отпечатка пробельным
	 * (пробел, неразрывный пробел или табуляция).
	 *
	 * @param that проверяемый отпечаток.
	 * @return пробельность символа.
	 * @see CodePoints
	 */
	public static boolean isWhitespace(PlacedSprite that) {

		int spriteId = that.getSpriteId();
		// Sprite ids are compared as Unicode code points.
		return spriteId == CodePoints.SPACE_1 ||
				spriteId == CodePoints.SPACE_2 ||
				spriteId == CodePoints.TAB;
	}
}
