/*
 * Pairs the defaults with the root loop; Filer writes and reads exactly these two parts.
 */
package com.callania.metronomewifi.editor.model;

public class Rhythm {
    public final Initials initials;
    public final Loop rootLoop;

    public Rhythm(Initials initials, Loop rootLoop) {
        this.initials = initials;
        this.rootLoop = rootLoop;
    }

    public Initials getInitials() {
        return initials;
    }

    public Loop getRootLoop() {
        return rootLoop;
    }
}
