package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ImageButton;

import com.callania.metronomewifi.App;

/**
 * The Wi-Fi settings button of the network screens: opens the system's Wi-Fi settings, and stands
 * out (activated state of its drawable) while Wi-Fi Direct is off, since groups need it.
 */
public class WiFiSettingsHelper {

    public static void setupSettingsButton(Activity activity, ImageButton button) {
        updateButton(activity, button);
    }

    public static void updateButton(Activity activity, ImageButton button) {
        boolean enabled = App.getInstance(activity).getWiFiDirect().isEnabled();
        button.setActivated(!enabled);
    }

    public static void openSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
