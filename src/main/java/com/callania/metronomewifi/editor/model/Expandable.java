/*
 * Contract for tree nodes holding an ordered list of child elements, implemented by Loop.
 */
package com.callania.metronomewifi.editor.model;

public interface Expandable {
    void add(Element element);

    void add(Element element, int index);

    void clear();

    boolean del(int id);

    Element find(int id);

    Element get(int index);

    int getChildsCount();

    int getLevel();

    int indexOf(Element e);
}
