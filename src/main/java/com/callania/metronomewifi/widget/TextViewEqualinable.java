/*
 * Rebalances the last two lines of the text when the last line is short. It moves whole words down
 * from the penultimate line and, if any were moved, places new explicit newlines in the earlier
 * lines. equaline captures the current text and paint, then posts a runnable that reads line
 * offsets from the layout, builds the new text in a StringBuilder and calls setText. The helpers
 * treat only the ' ' character as a space, so tabs and newlines count as part of a word.
 */
package com.callania.metronomewifi.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Allows to equaline contents of this view: words are moved from the
 * penultimate line to a too short last line, and the preceding line breaks
 * are redistributed.
 */
public class TextViewEqualinable extends TextView {

    public TextViewEqualinable(Context context) {
        super(context);
    }

    public TextViewEqualinable(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewEqualinable(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void equaline() {
        final AtomicBoolean done = new AtomicBoolean(false);
        final String text = getText().toString();
        final TextPaint paint = getPaint();
        // Line offsets index into the captured text, so when the runnable runs the layout must be
        // non-null and must still describe that text.
        post(new Runnable() {
            @Override
            public void run() {
                if (!done.get()) {
                    int lines = getLineCount();
                    int width = getWidth();
                    // A layout with zero or one line leaves the text unchanged.
                    if (lines <= 1) {
                        done.set(true);
                        return;
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    // Lines before the penultimate are copied unchanged; the final iteration
                    // handles the penultimate and last lines together.
                    for (int line = 0; line < lines - 1; line++) {
                        if (line < lines - 2) {
                            stringBuilder.append(lineText(text, line));
                        } else {
                            String lastLine = lineText(text, line);
                            String lastLineIn = lineText(text, line + 1);
                            // coef is the last line's width as a fraction of the view width. With
                            // width 300 and a last line of 60 it is 0.2, so a word moves; if that
                            // brings it to 120, coef becomes 0.4 and the loop stops.
                            float coef = paint.measureText(lastLineIn) / width;
                            int words = 0;
                            // Move words down while the last line is shorter than 36% of the width
                            while (coef <= 0.36f && !lastLine.endsWith("\n")) {
                                // start is 0 when no space precedes the last word, so the
                                // penultimate line always keeps its first word.
                                int start = lastWordStart(lastLine);
                                int end = lastLine.length();
                                if (start > 0 && start < end) {
                                    String substr = lastLine.substring(start, end);
                                    String newLastLine = lastLine.substring(0, start);
                                    String newLastLineIn = substr + lastLineIn;
                                    ++words;
                                    coef = paint.measureText(newLastLineIn) / width;
                                    // A move that would fill the whole last line is undone:
                                    // lastLine and lastLineIn keep their previous values and the
                                    // word count is reverted.
                                    if (coef >= 1) {
                                        --words;
                                        break;
                                    }
                                    lastLine = newLastLine;
                                    lastLineIn = newLastLineIn;
                                } else {
                                    break;
                                }
                            }
                            stringBuilder.append(lastLine);
                            if (words > 0 && lines > 2) {
                                // Redistribute line breaks of the preceding lines
                                int size = stringBuilder.length() / (lines - 1);
                                int lineEnd = -1;
                                for (int word = 0; word < lines - 2
                                    && lineEnd < stringBuilder.length(); ++word) {
                                    int index = stringBuilder.toString().indexOf(' ', lineEnd + size);
                                    if (index < 0 || index >= stringBuilder.length()) {
                                        break;
                                    }
                                    // end is the last space of the run that begins at the found
                                    // space, and start is the first character after the previous
                                    // break.
                                    int end = skipSpacesForward(stringBuilder.toString(), index) - 1;
                                    int start = lineEnd + 1;
                                    float cwW = paint.measureText(stringBuilder.substring(start, end));
                                    // While the candidate line is as wide as the view, end steps
                                    // back to the space before the preceding word.
                                    while (cwW >= width && end > start) {
                                        end = skipNonSpacesBackward(stringBuilder.toString(), end - 1);
                                        if (end > start) {
                                            cwW = paint.measureText(stringBuilder.substring(start, end));
                                        }
                                    }
                                    // A break at or before the previous one cannot start a new
                                    // line, so redistribution stops here.
                                    if (end <= lineEnd) {
                                        break;
                                    }
                                    stringBuilder.setCharAt(end, '\n');
                                    lineEnd = end;
                                }
                            }
                            // Adds a newline unless the penultimate line already ends in one, so
                            // the moved words begin their own line.
                            if (!lastLine.endsWith("\n")) {
                                stringBuilder.append("\n");
                            }
                            stringBuilder.append(lastLineIn);
                        }
                    }
                    setText(stringBuilder);
                    done.set(true);
                }
            }
        });
    }

    public final String lineText(String text, int line) {
        return text.substring(getLayout().getLineStart(line), getLayout().getLineEnd(line));
    }

    public final int lastWordStart(String lastLine) {
        // For "ab cd  ", the scan back over trailing spaces stops on 'd' at index 4, then back
        // over the word to the space at index 2, giving 3; the moved piece is "cd  " with its
        // spaces.
        return skipNonSpacesBackward(lastLine, skipSpacesBackward(lastLine, lastLine.length() - 1)) + 1;
    }

    public final int skipSpacesForward(String string, int index) {
        while (index < string.length() && string.charAt(index) == ' ')
            ++index;
        return index;
    }

    /**
     * Returns -1 when every character up to index is a space.
     */
    public final int skipSpacesBackward(String string, int index) {
        while (index >= 0 && string.charAt(index) == ' ')
            --index;
        return index;
    }

    /**
     * Returns the index of the nearest space at or before index, or -1 if there is none.
     */
    public final int skipNonSpacesBackward(String string, int index) {
        while (index >= 0 && string.charAt(index) != ' ')
            --index;
        return index;
    }
}
