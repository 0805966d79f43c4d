package unnamed;

import android.app.Activity;

import com.callania.metronomewifi.MainActivity;
import com.callania.metronomewifi.Screener;

/**
 * Opens the Settings screen, where the editor's and the network's settings are chosen, from
 * another screen, the way the drawer does.
 */
public class SettingsLauncher
{
    public static void launch(Activity activity)
    {
        // The drawer positions follow the order of Screener.ScreenName.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).selectScreen(Screener.ScreenName.SETTINGS.ordinal(), false, true);
        }
    }
}
