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
		// Sprite ids are compared as Unicode code points: 32 is space and 160 is no-break space.
		boolean whitespace =
			spriteId == 32 ||
				spriteId == 160 ||
				spriteId == CodePoints.TAB;

		return whitespace;
	}
}
