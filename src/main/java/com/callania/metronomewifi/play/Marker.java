package com.callania.metronomewifi.play;

/**
 * Finds the element with the identifier and marks it.
 */
public interface Marker {

    /**
     * Registers an element marker.
     *
     * @param markable Element marker.
     */
    void setMarkable(Markable markable);
}
