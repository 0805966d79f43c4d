/*
 * Lets child fragments ask their parent NetworkFragment to go back to its initial page.
 */
package com.callania.metronomewifi;

import android.app.Fragment;

public abstract class NetworkChildFragment
        extends Fragment
    {
    public void invalidatePage()
        {
        Fragment parent = getParentFragment();
        // An instanceof check is false for null, so this does nothing when there is no parent or
        // the parent is another type.
        if (parent instanceof NetworkFragment)
            {
            ((NetworkFragment) parent).selectInitialPage();
            }
        }
    }
