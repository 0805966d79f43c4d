/*
 * A loop is a tree node holding an ordered list of child loops and bars, a repeat count and an
 * infinite flag. Adding a child sets its parent to this loop and, for a loop, its nesting level to
 * one more than this loop's. setLevel pushes level changes down through nested loops. Lookup and
 * deletion by id search depth-first, checking each child before descending into it.
 */
package com.callania.metronomewifi.editor.model;

import java.util.ArrayList;
import java.util.List;

public class Loop extends Element implements Expandable {
    public static final int DEFAULT_PLAYINGS_COUNT = 999;
    /**
     * Максимально допустимое количество повторений ритмического шаблона ({@value}).
     */
    public static final int MAX_PLAYINGS_COUNT = 999;

    /**
     * Children are kept in play order. The list is public, so code that edits it directly bypasses
     * the parent and level updates done by add.
     */
    public List<Element> childs = new ArrayList<>();
    public int playingsCount;
    /**
     * Nesting depth: 0 for a root or a freshly initialised loop.
     */
    public int level;
    public boolean infinite;

    @Override
    public void add(Element element) {
        element.setParent(this);
        if (element instanceof Loop) {
            ((Loop) element).setLevel(level + 1);
        }
        childs.add(element);
    }

    @Override
    public void add(Element element, int index) {
        element.setParent(this);
        if (element instanceof Loop) {
            ((Loop) element).setLevel(level + 1);
        }
        childs.add(index, element);
    }

    @Override
    public void clear() {
        childs.clear();
    }

    @Override
    public boolean del(int id) {
        // A child that matches is removed before any nested loop below it is searched, and only
        // the first match is removed. Unlike find, this loop's own id is never matched here.
        for (int i = 0; i < childs.size(); i++) {
            final Element child = childs.get(i);
            if (child.getId() == id) {
                childs.remove(child);
                return true;
            }
            if (child instanceof Expandable) {
                if (((Expandable) child).del(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Element find(int id) {
        // Returns this loop itself for its own id, otherwise searches the children depth-first;
        // null when no element has the id.
        if (id == getId()) {
            return this;
        }
        for (int i = 0; i < childs.size(); i++) {
            Element child = childs.get(i);
            if (child.getId() == id) {
                return child;
            }
            if (child instanceof Expandable) {
                Element result = ((Expandable) child).find(id);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    public Element get(int index) {
        return childs.get(index);
    }

    @Override
    public int getChildsCount() {
        return childs.size();
    }

    @Override
    public int getLevel() {
        return level;
    }

    public int getPlayingsCount() {
        return playingsCount;
    }

    public boolean isInfinite() {
        return infinite;
    }

    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }

    @Override
    public int indexOf(Element e) {
        return childs.indexOf(e);
    }

    /**
     * True when a bar exists at any depth; a loop containing only empty loops gives false.
     */
    public boolean containsBars() {
        for (int i = 0; i < childs.size(); i++) {
            Element child = childs.get(i);
            if (child instanceof Bar) {
                return true;
            }
            if (child instanceof Loop) {
                if (((Loop) child).containsBars()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void init() {
        setFromInitials(null);
    }

    public void init(Initials initials) {
        setFromInitials(initials);
    }

    public int setPlayingsCount(int playingsCount) {
        return setPlayingsCount(playingsCount, null);
    }

    /**
     * Clamps into 1..MAX_PLAYINGS_COUNT, so 0 becomes 1 and 1500 becomes 999. It returns the
     * clamped value whether or not it changed; initials are updated only on a change.
     */
    public int setPlayingsCount(int playingsCount, Initials initials) {
        if (playingsCount > MAX_PLAYINGS_COUNT) {
            playingsCount = MAX_PLAYINGS_COUNT;
        }
        if (playingsCount < 1) {
            playingsCount = 1;
        }
        if (playingsCount == this.playingsCount) {
            return playingsCount;
        }
        this.playingsCount = playingsCount;
        if (initials != null) {
            initials.setLoopPlayingsCount(playingsCount);
        }
        return playingsCount;
    }

    @Override
    public String toString() {
        return TypePrefix.LOOP + '\n' + ID_PREFIX + getId() + '\n' + LEVEL_PREFIX + level;
    }

    /**
     * Recursively puts each nested loop one level deeper: setting a loop to 2 puts its child loops
     * at 3 and theirs at 4.
     */
    public void setLevel(int level) {
        this.level = level;
        for (int i = 0; i < childs.size(); i++) {
            Element child = childs.get(i);
            if (child instanceof Loop) {
                ((Loop) child).setLevel(level + 1);
            }
        }
    }

    /**
     * Shared by both init overloads. It detaches the loop from any parent and drops all children,
     * so a reused object starts as an empty root; the infinite flag always resets to false.
     */
    public final void setFromInitials(Initials initials) {
        setParent(null);
        childs.clear();
        playingsCount = (initials != null) ? initials.getLoopPlayingsCount() : DEFAULT_PLAYINGS_COUNT;
        level = 0;
        infinite = false;
    }

    private static class TypePrefix {
        private static final String LOOP = "Loop";
    }

    private static final String LEVEL_PREFIX = "Level = ";
}
