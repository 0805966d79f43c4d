/*
 * Base of every rhythm tree node: each instance gets a process-wide id from a static counter and a
 * link to the container holding it.
 */
package com.callania.metronomewifi.editor.model;

public abstract class Element {
    protected static final String ID_PREFIX = "ID = ";

    public static int idCounter = 0;

    /**
     * Ids follow construction order; equals compares only ids, which Loop relies on when removing
     * and looking up children.
     */
    public final int id_ = idCounter++;

    public Expandable parent = null;

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Element) && (id_ == ((Element) obj).id_);
    }

    @Override
    public String toString() {
        return TypePrefix.ELEMENT + '\n' + ID_PREFIX + id_;
    }

    public int getId() {
        return id_;
    }

    public Expandable getParent() {
        return parent;
    }

    public void setParent(Expandable parent) {
        this.parent = parent;
    }

    private static class TypePrefix {
        private static final String ELEMENT = "Element";
    }
}
