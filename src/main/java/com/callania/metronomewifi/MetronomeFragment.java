package com.callania.metronomewifi;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callania.metronomewifi.utils.BackgroundResolver;

/**
 * Fragment of the metronome screen.<br>
 * Hosts a child OpenGL game fragment with drawing of the metronome.
 */
public class MetronomeFragment extends Fragment {

    /**
     * Creates a child game screen fragment.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     *
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout variant follows the black background setting.
        View root = inflater.inflate(BackgroundResolver.getResource(
                        getActivity(), R.layout.fragment_gl_container, R.layout.fragment_gl_container_bb),
                        container, false);
        // Runs on every view creation; using replace, not add, keeps only one GL child in the
        // frame.
        loadGLFragment();
        return root;
    }

    public final void loadGLFragment() {
        Fragment gameFragment = new MetronomeGLFragment();
        replaceChildFragment(gameFragment);
    }

    public final void replaceChildFragment(Fragment gameFragment) {
        // commit is asynchronous, so the child frame inside root is attached by the time the
        // transaction runs.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.content_child_frame, gameFragment)
                .commit();
    }
}
