/*
 * Checks that each button on the About screen scrolls its scroll view until the matching section
 * sits at the top, or as far down as the scroll can go. The log is switched on in the app settings
 * first, and then the app is started and About is opened through the drawer. Each button is
 * clicked in turn, and frames are drawn until the expected scroll position is reached.
 */
package com.callania.metronomewifi;

import android.view.View;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The About screen's buttons take the reader to their sections. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void eachButtonScrollsToItsSection() {
        // Shown earlier from Settings; the log's button and section show with it.
        AppStarter.app().getAppSettings().setShowLog(true);
        MainActivity main = AppStarter.startMain().get();
        View about = AppStarter.openScreen(main, Screener.ScreenName.ABOUT).getView();
        ScrollView scroll = about.findViewById(R.id.scroll_view_about);
        int[][] sections = {
                {R.id.button_about_metronome, R.id.text_view_header_about_metronome},
                {R.id.button_about_editor, R.id.text_view_header_about_editor},
                {R.id.button_about_network, R.id.text_view_header_about_network},
                {R.id.button_about_adjust, R.id.text_view_header_about_adjust},
                {R.id.button_about_settings, R.id.text_view_header_about_settings},
                {R.id.button_about_donations, R.id.text_view_header_about_donations},
                {R.id.button_about_log, R.id.container_log}};
        // This is the furthest the view can scroll: content height minus visible height. A section
        // lower than that cannot reach the top, so its target is capped here by Math.min.
        int bottom = scroll.getChildAt(0).getHeight() - scroll.getHeight();
        for (int[] section : sections) {
            about.findViewById(section[0]).performClick();
            int top = Math.min(about.findViewById(section[1]).getTop(), bottom);
            // The scroll advances only on drawn frames, so drawFrame is called on each check. The
            // wait fails after two seconds and names the section's resource.
            AppStarter.idleUntil(() -> AppStarter.drawFrame(main) && scroll.getScrollY() == top, 2_000,
                    "scrolling to " + main.getResources().getResourceEntryName(section[1]));
        }
    }
}
