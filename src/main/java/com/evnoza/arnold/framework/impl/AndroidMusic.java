/*
 * Opens an asset's byte range in a MediaPlayer and prepares it synchronously at construction, so a
 * built object is ready to play; a load failure releases the player and rethrows unchecked.
 */
package com.evnoza.arnold.framework.impl;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.evnoza.arnold.framework.Music;

import java.io.IOException;

/**
 * {@link Music} played by a {@link MediaPlayer} from an asset.
 */
public class AndroidMusic implements Music {
    public final MediaPlayer mediaPlayer;

    public AndroidMusic(AssetFileDescriptor assetDescriptor) {
        mediaPlayer = new MediaPlayer();
        try {
            // Offset and length pick this asset's slice of the descriptor's file.
            mediaPlayer.setDataSource(assetDescriptor.getFileDescriptor(),
                    assetDescriptor.getStartOffset(), assetDescriptor.getLength());
            mediaPlayer.prepare();
        } catch (IOException e) {
            // The constructor never returns the player on failure, so it is released here.
            mediaPlayer.release();
            throw new RuntimeException("Couldn't load music!", e);
        }
    }
}
