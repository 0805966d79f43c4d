/*
 * Justifies every line but the last by replacing each space inside a line with an invisible span
 * whose width takes up the line's spare room. justifyAllLinesExceptLast captures the text and
 * paint, then posts a runnable that reads line offsets from the layout, rebuilds the text line by
 * line in a SpannableStringBuilder and calls setText once.
 */
package com.callania.metronomewifi.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Allows to justify all lines of this view except the last one.
 */
public class TextViewJ extends TextView {

    public TextViewJ(Context context) {
        super(context);
    }

    public TextViewJ(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewJ(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void justifyAllLinesExceptLast() {
        final AtomicBoolean done = new AtomicBoolean(false);
        final String text = getText().toString();
        final TextPaint paint = getPaint();
        final SpannableStringBuilder result = new SpannableStringBuilder();
        post(new Runnable() {
            @Override
            public void run() {
                if (!done.get()) {
                    int lines = getLineCount();
                    int width = getWidth();
                    // Each justified line is trimmed and given its own newline, which fixes where
                    // it breaks in the new text.
                    for (int line = 0; line < lines; ++line) {
                        String lineText = lineText(text, line);
                        if (line == lines - 1) {
                            result.append(new SpannableString(lineText));
                            break;
                        }
                        String trimmedLineText = lineText.trim();
                        String removeSpaceLineText = trimmedLineText.replaceAll(" ", "");
                        // Spare room is split evenly over the spaces: width 300, non-space text
                        // 240 and 3 spaces give (300 - 240 - 1) / 3 = 19.67, cut to 19 pixels per
                        // space. A line with no spaces divides by zero in float arithmetic, which
                        // does not throw, and neither branch then adds a span.
                        float gapSize = (width - paint.measureText(removeSpaceLineText) - 1) /
                            (trimmedLineText.length() - removeSpaceLineText.length());
                        if (gapSize <= 0) {
                            result.append(new SpannableString(lineText));
                        } else {
                            SpannableString spannableString = new SpannableString(trimmedLineText + "\n");
                            for (int i = 0; i < trimmedLineText.length(); i++) {
                                if (trimmedLineText.charAt(i) == ' ') {
                                    Drawable spaceDrawable = new ColorDrawable(0xFFFFFF);
                                    // Only the bounds width matters, because the ImageSpan takes
                                    // the place of the space character and is sized from these
                                    // bounds.
                                    spaceDrawable.setBounds(0, 0, (int) gapSize, 0);
                                    ImageSpan span = new ImageSpan(spaceDrawable);
                                    spannableString.setSpan(span, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                            result.append(spannableString);
                        }
                    }
                    setText(result);
                    done.set(true);
                }
            }
        });
    }

    /**
     * Offsets come from the current layout, so it must exist and must match the captured text.
     */
    public final String lineText(String text, int line) {
        return text.substring(getLayout().getLineStart(line), getLayout().getLineEnd(line));
    }
}
