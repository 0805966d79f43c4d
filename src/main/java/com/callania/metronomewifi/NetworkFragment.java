package com.callania.metronomewifi;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callania.metronomewifi.utils.BackgroundResolver;

import unnamed.GroupManager;

/**
 * Container for other Network tab fragments.
 *
 */
public class NetworkFragment extends Fragment {

    /**
     * Pages of the Network tab. NONE is the starting value and has no fragment.
     */
    public enum Page {
        /**
         * Shown when the device hosts no group and no group search is active.
         *
         * @see NetworkTitleFragment
         */
        TITLE,
        /**
         * Shown when the device hosts a group.
         *
         * @see NetworkGroupFragment
         */
        GROUP,
        /**
         * Shown while a group search is active.
         *
         * @see NetworkJoinToGroupFragment
         */
        JOIN_TO_GROUP,

        /**
         * There are no page selected now.
         */
        NONE

    }

    /**
     * Current page type.
     */
    public Page page;

    public NetworkFragment() {
        // Starting at NONE makes the first setPage call always pass its change check and show a
        // page.
        page = Page.NONE;
    }

    /**
     * Defines the page type, which should be selected during startup, and shows it.
     */
    public void selectInitialPage() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        App app = App.getInstance(activity);
        GroupManager networkManager = app.getNetworkManager();

        // TextUtils.isEmpty treats both null and "" as no hosted group. Priority order: hosted
        // group, then active search, then title.
        boolean groupHosted = !TextUtils.isEmpty(networkManager.getLocalServiceName());
        if (groupHosted) {
            Page currentPage = Page.GROUP;
            // Do nothing if there is already group page visible.
            if (currentPage == page) {
                return;
            }

            setPage(Page.GROUP);
        } else {
            boolean searching = networkManager.isServiceSearchActive();
            if (searching) {
                Page currentPage = Page.JOIN_TO_GROUP;
                // Do nothing if there is already group join page visible.
                if (currentPage == page) {
                    return;
                }

                setPage(Page.JOIN_TO_GROUP);
            } else {
                Page currentPage = Page.TITLE;
                // Do nothing if there is already title page visible.
                if (currentPage == page) {
                    return;
                }

                setPage(Page.TITLE);
            }
        }
    }

    /**
     * Display the corresponsing page depending on provided page type.
     *
     * @param type Page type.
     */
    public final void showPage(Page type) {
        // NONE yields no fragment, so the current child stays in place.
        Fragment fragment = createFragment(type);
        if (fragment != null) {
            replaceChildFragment(fragment);
        }
    }

    /**
     * Defines the new current page type and replaces the corresponding page in interface.
     *
     * @param newPage New page type.
     */
    public final void setPage(Page newPage) {
        // Setting the same page again is ignored, so the fade transition is not replayed.
        if (newPage != page) {
            page = newPage;
            showPage(newPage);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                BackgroundResolver.getResource(getActivity(), R.layout.fragment_network,
                R.layout.fragment_network_bb), container, false);
        // The replace transaction is committed, not executed at once, so content_child_frame
        // exists in the returned view by the time it runs.
        selectInitialPage();
        return view;
    }

    @Override
    public void onResume() {
        // Call super class.
        super.onResume();

        // Runs after super.onResume() on every resume, not only the first.
        markSetupFinished();
    }

    /**
     * Notifies the screener that setup has finished.
     */
    public final void markSetupFinished() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        App app = App.getInstance(activity);
        app.getScreener().setupFinished();
    }

    /**
     * Select one of the screen layouts depending on page type.
     *
     * @param type Type of page describing layout to be found.
     * @return Appropriate screen types fragment or <code>null</code>.
     */
    public final Fragment createFragment(Page type) {
        // A null type throws NullPointerException in the switch.
        switch (type) {
            case TITLE:
                return new NetworkTitleFragment();
            case GROUP:
                return new NetworkGroupFragment();
            case JOIN_TO_GROUP:
                return new NetworkJoinToGroupFragment();
        }

        return null;
    }

    /**
     * Replace currently added fragment in child fragment container with new one.
     *
     * @param fragment New fragment to be attached to view hierarchy.
     */
    public final void replaceChildFragment(Fragment fragment) {
        // The four animators are used for enter, exit, pop enter and pop exit.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(
                        android.R.animator.fade_in,
                        android.R.animator.fade_out,
                        android.R.animator.fade_in,
                        android.R.animator.fade_out)
                .replace(R.id.content_child_frame, fragment)
                .commit();
    }


}
