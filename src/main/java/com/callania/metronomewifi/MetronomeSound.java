/*
 * Lists the three metronome sounds selectable for providers and playback.
 */
package com.callania.metronomewifi;

public enum MetronomeSound
    {
    MECHANICAL, ELECTRICAL, WOODEN
    }
