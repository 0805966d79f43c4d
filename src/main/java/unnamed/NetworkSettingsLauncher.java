package unnamed;

import android.app.Activity;

import com.callania.metronomewifi.MainActivity;
import com.callania.metronomewifi.Screener;

/**
 * Opens the settings screen, where the network settings (sound of the group's rhythm,
 * synchronization type) are chosen, as the navigation drawer does.
 */
public class NetworkSettingsLauncher {

    public static void launch(Activity activity) {
        // Drawer positions follow the order of Screener.ScreenName (see MainActivity.showScreen).
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).selectScreen(Screener.ScreenName.SETTINGS.ordinal(), false, true);
        }
    }
}
