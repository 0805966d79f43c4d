/*
 * Loads a Typeface from the best matching font entry by opening its content URI read-only. When
 * the descriptor maps to a readable regular file, the file is loaded directly; otherwise the bytes
 * are streamed through the base class's createFromInputStream.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.RestrictTo;
import android.support.v4.provider.FontsContractCompat;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Typeface loader.
 */
@RequiresApi(21)
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class FontInfoTypefaceLoader extends FontLoaderBase {

    /**
     * Resolves the descriptor's path through its /proc/self/fd link and returns it only if it
     * names a regular file. A failed readlink or stat, or a target that is not a regular file,
     * gives null.
     */
    public final File getFileFromDescriptor(ParcelFileDescriptor fd) {
        try {
            String path = Os.readlink("/proc/self/fd/" + fd.getFd());
            if (OsConstants.S_ISREG(Os.stat(path).st_mode)) {
                return new File(path);
            }
        } catch (ErrnoException e) {
            // Ignore.
        }
        return null;
    }

    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
                                       @NonNull FontsContractCompat.FontInfo[] fonts, int style) {
        // An empty array yields null before findBestInfo is called.
        if (fonts.length < 1) {
            return null;
        }
        final FontsContractCompat.FontInfo font = findBestInfo(fonts, style);
        ContentResolver resolver = context.getContentResolver();
        // The try-with-resources closes the descriptor on every path, including after the fallback
        // stream is closed; an IOException while opening or reading yields null.
        try (ParcelFileDescriptor fd =
                     resolver.openFileDescriptor(font.getUri(), "r", cancellationSignal)) {
            File file = getFileFromDescriptor(fd);
            if (file != null && file.canRead()) {
                return Typeface.createFromFile(file);
            } else {
                try (FileInputStream stream = new FileInputStream(fd.getFileDescriptor())) {
                    return super.createFromInputStream(context, stream);
                }
            }
        } catch (IOException e) {
            return null;
        }
    }

}
