package com.evnoza.arnold.framework;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Interface to load assets.
 * Could do that in a background thread or not.</p>
 */
public interface AssetsLoader {

    /**
     * @param fileName An asset filename
     * @return An asset InputStream
     */
    InputStream loadAsset(String fileName) throws IOException;

    Font loadFont(String fileName);

    Music loadMusic(String fileName);

    /**
     * format selects the pixel layout of the returned Pixmap.
     */
    Pixmap loadPixmap(String fileName, Pixmap.Format format);

    Sound loadSound(String fileName);

    String loadText(String fileName);

    void setOnAnotherSoundLoadCompleteListener(OnAnotherSoundLoadCompleteListener listener);


    interface OnAnotherSoundLoadCompleteListener {
        void onAnotherSoundLoadComplete(boolean success);
    }
}
