/*
 * Loads fonts, music, images, sounds and text from the application's packaged assets, and shares
 * one lazily created SoundPool across all sounds. loadSound creates the pool on first use and
 * registers this object for load-complete callbacks. Each completion is forwarded as a success
 * flag to the listener set through setOnAnotherSoundLoadCompleteListener. Read failures reach
 * callers as unchecked exceptions, so none of the load methods declares IOException.
 */
package com.evnoza.arnold.framework.impl;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.evnoza.arnold.framework.AssetsLoader;
import com.evnoza.arnold.framework.Font;
import com.evnoza.arnold.framework.Music;
import com.evnoza.arnold.framework.Pixmap;
import com.evnoza.arnold.framework.Sound;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import unnamed.BitmapPixmap;

public class AndroidAssetsLoader implements AssetsLoader, SoundPool.OnLoadCompleteListener {
    public final AssetManager assets;
    /**
     * Upper bound on sound streams playing at once, passed to whichever SoundPool constructor
     * createSoundPool picks.
     */
    public final int maxStreams;

    public SoundPool soundPool;
    public OnAnotherSoundLoadCompleteListener anotherSoundLoadCompleteListener;


    public AndroidAssetsLoader(Application application, int maxStreams) {
        this.assets = application.getAssets();
        this.maxStreams = maxStreams;
        this.soundPool = null;
    }

    public final void initSoundPool() {
        // The null check keeps a single pool, so every AndroidSound refers to the same pool and
        // the listener is registered only once.
        if (soundPool == null) {
            soundPool = createSoundPool(maxStreams);
            soundPool.setOnLoadCompleteListener(this);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public final SoundPool createSoundPoolApi21(int maxStreams) {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        return new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(maxStreams)
                .build();
    }

    @SuppressWarnings("deprecation")
    public final SoundPool createSoundPoolLegacy(int maxStreams) {
        return new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
    }

    @Override
    public InputStream loadAsset(String path) {
        try {
            return assets.open(path);
        } catch (IOException e) {
            // sneakyThrow rethrows the original IOException unchanged; the throw keyword here only
            // satisfies the compiler, since the call never returns normally.
            throw sneakyThrow(e);
        }
    }

    @Override
    public Font loadFont(String filename) {
        Typeface typeface = Typeface.createFromAsset(assets, filename);
        return new AndroidFont(typeface);
    }

    @Override
    public Music loadMusic(String filename) {
        try (AssetFileDescriptor assetFileDescriptor = assets.openFd(filename)) {
            return new AndroidMusic(assetFileDescriptor);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load music '" + filename + "'!");
        }
    }

    @Override
    public Pixmap loadPixmap(String filename, Pixmap.Format format) {
        return new BitmapPixmap(assets, filename, format);
    }

    @Override
    public Sound loadSound(String filename) {
        initSoundPool();
        try (AssetFileDescriptor assetFileDescriptor = assets.openFd(filename)) {
            // SoundPool loads samples asynchronously. The returned id is usable at once, but the
            // sample may not be playable until onLoadComplete reports it. The second argument is
            // the priority passed to SoundPool.load.
            int id = soundPool.load(assetFileDescriptor, 1);
            return new AndroidSound(soundPool, id);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load sound '" + filename + "'!");
        }
    }

    @Override
    public String loadText(String filename) {
        StringBuilder stringBuilder = new StringBuilder();
        try (InputStream assetInputStream = assets.open(filename);
             BufferedReader bReader = new BufferedReader(new InputStreamReader(assetInputStream))) {
            for (String line = bReader.readLine(); line != null; line = bReader.readLine()) {
                // Every line, including the last, gets a CRLF terminator whatever the file used,
                // so "a\nb" becomes "a\r\nb\r\n". An empty file yields an empty string, and bytes
                // are decoded with the platform default charset.
                stringBuilder.append(line).append("\r\n");
            }
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load text from '" + filename + "'!");
        }
        return stringBuilder.toString();
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        OnAnotherSoundLoadCompleteListener listener = anotherSoundLoadCompleteListener;
        if (listener != null) {
            // SoundPool reports status 0 for success, so the listener gets true only for a sample
            // that loaded; the sample id is not passed on.
            listener.onAnotherSoundLoadComplete(status == 0);
        }
    }

    public final SoundPool createSoundPool(int maxStreams) {
        // API level 21 is the first release with SoundPool.Builder and AudioAttributes; older
        // devices use the deprecated constructor on the music stream.
        if (Build.VERSION.SDK_INT >= 21) {
            return createSoundPoolApi21(maxStreams);
        } else {
            return createSoundPoolLegacy(maxStreams);
        }
    }

    @Override
    public void setOnAnotherSoundLoadCompleteListener(OnAnotherSoundLoadCompleteListener listener) {
        anotherSoundLoadCompleteListener = listener;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
