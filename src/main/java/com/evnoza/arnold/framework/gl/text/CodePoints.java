package com.evnoza.arnold.framework.gl.text;

public class CodePoints
{
    /**
     * Not a valid code point, since Unicode code points are never negative.
     */
    public static final int EMPTY = -1;
    public static final int LINE_BREAK = "\n".codePointAt(0);
    public static final int TAB = "\t".codePointAt(0);
    public static final int SPACE_1 = 0x20;
    /**
     * No-break space; it gets the same advance as SPACE_1.
     */
    public static final int SPACE_2 = 0xA0;

    // This character is displayed if an application attempts to display unsupported code point.
    public static final int UNKNOWN = 0xFFFD;
}
