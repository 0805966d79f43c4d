package com.callania.metronomewifi.play;

/**
 * Element marker.
 */
public interface Markable {

    /**
     * Marker element id, which points to no element.
     */
    int NO_ELEMENT_ID = -1;

    /**
     * Marks the element with the identifier.
     *
     * @param elementId Element identifier.
     *                  If it equals to {@link #NO_ELEMENT_ID}, then any element is not marked.
     */
    void mark(int elementId);
}
