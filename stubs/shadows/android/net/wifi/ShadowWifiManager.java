package android.net.wifi;

import android.net.wifi.p2p.ShadowWifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's Wi-Fi switch under Robolectric: Robolectric's own WifiManager shadow
 * keeps the on/off state; as on a device, switching Wi-Fi also switches Wi-Fi Direct (see
 * ShadowWifiP2pManager).
 */
@Implements(WifiManager.class)
public class ShadowWifiManager extends org.robolectric.shadows.ShadowWifiManager {

    @Override
    @Implementation
    protected boolean setWifiEnabled(boolean enabled) {
        boolean was = isWifiEnabled();
        boolean result = super.setWifiEnabled(enabled);
        if (isWifiEnabled() != was) {
            ShadowWifiP2pManager.onWifiSwitched(!was);
        }
        return result;
    }
}
