/*
 * First listener in the cleanup chain that removeGroup starts: when group removal finishes,
 * whatever the outcome, it clears service requests and passes itself on, so later steps reach the
 * controller and WiFiDirect.
 */
package unnamed;

import com.callania.metronomewifi.network.wifi.WiFiDirect;

public class ServiceRequestsClearer implements WiFiDirect.OnFinishListener {
    public final WiFiDirectController controller;
    public final WiFiDirect wifiDirect;

    public ServiceRequestsClearer(WiFiDirectController controller, WiFiDirect wifiDirect) {
        this.controller = controller;
        this.wifiDirect = wifiDirect;
    }

    @Override
    public void onFinish(boolean success) {
        wifiDirect.clearServiceRequests(new LocalServicesClearer(this));
    }
}
