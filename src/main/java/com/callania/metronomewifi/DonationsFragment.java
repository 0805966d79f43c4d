/*
 * A fragment that inflates a container layout, picking the normal or black-background variant
 * through BackgroundResolver. It then places a new DonationsGLFragment into that container through
 * its child fragment manager. Both layout variants must provide the content_child_frame view that
 * the transaction targets.
 */
package com.callania.metronomewifi;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callania.metronomewifi.utils.BackgroundResolver;

public class DonationsFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view =
                inflater.inflate(
                        BackgroundResolver.getResource(
                                getActivity(),
                                R.layout.fragment_gl_container,
                                R.layout.fragment_gl_container_bb),
                        container,
                        false);
        // This runs on every view creation. Replace swaps out any earlier child rather than
        // stacking a second one, and commit applies the change later, after the view has been
        // returned.
        showGlFragment();
        return view;
    }

    private void showFragment(Fragment fragment)
    {
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction tr = fm.beginTransaction();
        tr.replace(R.id.content_child_frame, fragment);
        tr.commit();
    }

    private void showGlFragment()
    {
        showFragment(new DonationsGLFragment());
    }
}
