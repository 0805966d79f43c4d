package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.support.v4.provider.FontsContractCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of typeface loaders: picks the best of several font files for a style and makes a
 * typeface from a stream.
 */
public abstract class FontLoaderBase {

    public abstract Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
                                                FontsContractCompat.FontInfo[] fonts, int style);

    /**
     * The font whose weight is nearest to the style's (700 for bold, 400 otherwise); a matching
     * italic flag breaks ties.
     */
    public FontsContractCompat.FontInfo findBestInfo(FontsContractCompat.FontInfo[] fonts, int style) {
        int weight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        boolean italic = (style & Typeface.ITALIC) != 0;
        FontsContractCompat.FontInfo best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (FontsContractCompat.FontInfo font : fonts) {
            int distance = Math.abs(font.getWeight() - weight) * 2 + (font.isItalic() == italic ? 0 : 1);
            if (best == null || distance < bestDistance) {
                best = font;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Copies the stream to a temporary file in the cache folder and loads the typeface from it.
     *
     * @return the typeface, or null if the file can't be written.
     */
    public Typeface createFromInputStream(Context context, InputStream stream) {
        File file = null;
        try {
            file = File.createTempFile("font", null, context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count = stream.read(buffer); count != -1; count = stream.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            }
            return Typeface.createFromFile(file);
        } catch (IOException e) {
            return null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }
}
