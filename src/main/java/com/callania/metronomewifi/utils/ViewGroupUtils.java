package com.callania.metronomewifi.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * Walks view trees.
 */
public class ViewGroupUtils {

    /**
     * An action applied to each view of a tree.
     */
    public interface ActionKeeper {
        void process(View view);
    }

    /**
     * Applies the action to the view and then to all its descendants, depth first in layout
     * order (pre-order: a parent is processed before its children).
     */
    public static void processWithChildren(View view, ActionKeeper action) {
        action.process(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                processWithChildren(group.getChildAt(i), action);
            }
        }
    }

    public static void setEnabledWithChildren(View view, final boolean enabled) {
        processWithChildren(view, new ActionKeeper() {
            @Override
            public void process(View view) {
                view.setEnabled(enabled);
            }
        });
    }

    /**
     * Left edge of the view in the coordinates of the ancestor (the sum of the lefts up the
     * parent chain).
     */
    public static int getRelativeLeft(View view, View ancestor) {
        int left = 0;
        View current = view;
        while ((current != null) && (current != ancestor)) {
            left += current.getLeft();
            current = (current.getParent() instanceof View) ? (View) current.getParent() : null;
        }
        return left;
    }

    public static int getRelativeTop(View view, View ancestor) {
        int top = 0;
        View current = view;
        while ((current != null) && (current != ancestor)) {
            top += current.getTop();
            current = (current.getParent() instanceof View) ? (View) current.getParent() : null;
        }
        return top;
    }
}
