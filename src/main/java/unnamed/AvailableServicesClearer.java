/*
 * Last step of the Wi-Fi Direct cleanup chain: once local services are cleared, whatever the
 * success flag, it clears available services and has the controller stop everything.
 */
package unnamed;

import com.callania.metronomewifi.network.wifi.WiFiDirect;

public class AvailableServicesClearer implements WiFiDirect.OnFinishListener {
    public final LocalServicesClearer localClearer;

    public AvailableServicesClearer(LocalServicesClearer localClearer) {
        this.localClearer = localClearer;
    }

    @Override
    public void onFinish(boolean success) {
        localClearer.clearer.wifiDirect.clearAvailableServices();
        localClearer.clearer.controller.stopAll(localClearer.clearer.wifiDirect);
    }
}
