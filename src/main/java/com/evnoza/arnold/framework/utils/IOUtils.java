/*
 * Reads a whole stream into a string line by line, ending every line, the last included, with
 * "\r\n".
 */
package com.evnoza.arnold.framework.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IOUtils {

	public static String loadText(InputStream stream) {
		// No charset is given, so bytes are decoded with the platform default.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line;
		String result = "";
		try {
			while ((line = reader.readLine()) != null) {
				result += line + "\r\n";
			}
		} catch (IOException ex) {
			// I/O failures become unchecked exceptions that carry the original message.
			throw new RuntimeException("Couldn't load text from input stream: " + ex.getMessage());
		}
		return result;
	}
}
