/*
 * Shuts Wi-Fi Direct down in a fixed sequence and notifies every waiting caller when done. start
 * queues a callback, and only the first caller of a run goes further. That caller either stops at
 * once, when Wi-Fi or Wi-Fi Direct is off, or has chained listeners remove the group and clear
 * service requests, local services and available services before stopAll. The lock guards the
 * callback list and the started flag, which these asynchronous steps share.
 */
package unnamed;

import android.content.Context;

import com.callania.metronomewifi.Notificator;
import com.callania.metronomewifi.log.ILogger;
import com.callania.metronomewifi.network.wifi.Output;
import com.callania.metronomewifi.network.wifi.WiFi;
import com.callania.metronomewifi.network.wifi.WiFiDirect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WiFiDirectController {
    /**
     * A no-op output and a no-op logger let the WiFi helpers run without showing messages or
     * writing logs.
     */
    public final static Output SILENT_OUTPUT = new Output() {
        @Override
        public void showMessage(Message message) {

        }

        @Override
        public void showImportantMessage(ImportantMessage message) {

        }

        @Override
        public void invalidateDialogs() {

        }
    };

    public final static ILogger SILENT_LOGGER = new ILogger() {
        @Override
        public void log(String message) {

        }
    };

    public final Context context;
    public final WiFi wifi;
    public final WiFiDirect wifiDirect;

    /**
     * True from the first start until stopAll; while it is set, further start calls only queue
     * their callback.
     */
    public volatile boolean started;

    public final List<StopCallback> callbacks;
    public final Lock lock;

    public WiFiDirectController(Context context) {
        this.context = context;
        wifi = new WiFi(context, SILENT_LOGGER);
        wifiDirect = new WiFiDirect(context, "MetronomeWiFi", "_metronome_wifi._tcp",
                SILENT_OUTPUT, SILENT_LOGGER);
        started = false;
        callbacks = new ArrayList<>();
        lock = new ReentrantLock();
    }

    /**
     * Notifications are cancelled on every call, before the lock is taken.
     */
    public void start(StopCallback callback) {
        Notificator.cancelAllNotifications(context);
        lock.lock();
        try {
            callbacks.add(callback);
            // Only the first caller runs the cleanup; later ones wait for the callback.
            if (started) { return; }
            started = true;
        } finally {
            lock.unlock();
        }
        // Three cases: Wi-Fi off stops now; Wi-Fi Direct already launched goes to clearOrStop;
        // otherwise it launches and waits for the first state change.
        if (!wifi.isOn()) {
            stopAll(wifiDirect);
        } else if (wifiDirect.isLaunched()) {
            clearOrStop(wifiDirect);
        } else {
            WiFiDirectStateListener wifiDirectStateListener = new WiFiDirectStateListener();
            wifiDirect.addOnWiFiDirectStateChangeListener(wifiDirectStateListener);
            wifiDirect.launch();
        }
    }

    /**
     * Under the lock, started is reset and callbacks run in the order they were added, then the
     * list is emptied, so the next start begins a fresh run. The wifiDirect.stop call comes only
     * after the lock is released.
     */
    public final void stopAll(WiFiDirect wifiDirect) {
        lock.lock();
        try {
            started = false;
            for (StopCallback callback : callbacks) {
                callback.onStopped();
            }
            callbacks.clear();
        } finally {
            lock.unlock();
        }
        wifiDirect.stop();
    }

    /**
     * Entry to the listener chain ServiceRequestsClearer, then LocalServicesClearer, then
     * AvailableServicesClearer, which ends in stopAll.
     */
    public final void removeGroup(WiFiDirect wifiDirect) {
        wifiDirect.removeGroup(new ServiceRequestsClearer(this, wifiDirect));
    }

    public final void clearOrStop(WiFiDirect wifiDirect) {
        if (wifiDirect.isEnabled()) {
            removeGroup(wifiDirect);
        } else {
            stopAll(wifiDirect);
        }
    }

    public interface StopCallback {
        void onStopped();
    }

    /**
     * Removes itself on the first state change, so the cleanup runs once per launch.
     */
    public class WiFiDirectStateListener implements WiFiDirect.OnWiFiDirectStateChangeListener {
        @Override
        public void onWiFiDirectStateChange(WiFiDirect wifiDirect) {
            wifiDirect.removeOnWiFiDirectStateChangeListener(this);
            clearOrStop(wifiDirect);
        }
    }
}
