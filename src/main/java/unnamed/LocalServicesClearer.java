/*
 * Middle step of the Wi-Fi Direct cleanup chain: after service requests are cleared, whatever the
 * outcome, it clears local services and hands off onward.
 */
package unnamed;

import com.callania.metronomewifi.network.wifi.WiFiDirect;

public class LocalServicesClearer implements WiFiDirect.OnFinishListener {
    public final ServiceRequestsClearer clearer;

    public LocalServicesClearer(ServiceRequestsClearer clearer) {
        this.clearer = clearer;
    }

    @Override
    public void onFinish(boolean success) {
        clearer.wifiDirect.clearLocalServices(new AvailableServicesClearer(this));
    }
}
