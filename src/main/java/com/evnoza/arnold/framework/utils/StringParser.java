/*
 * Parses a decimal integer and returns the given default for null or unparsable text.
 */
package com.evnoza.arnold.framework.utils;

public class StringParser {
	public static int parseInteger(String value, int def) {
		if (value != null) {
			try {
				return Integer.parseInt(value);
			}
			catch (NumberFormatException e) {
				return def;
			}
		}
		else {
			return def;
		}
	}
}
