package com.callania.metronomewifi.play;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native audio engine (library "NativePlayer", not in the tree) under Robolectric:
 * the library is not loaded, and its native calls land here.
 */
@Implements(NativePlayer.class)
public class ShadowNativePlayer {

    @Implementation
    protected static void __staticInitializer__() {
        // The native library is not loaded.
    }
}
