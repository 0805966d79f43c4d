package com.callania.metronomewifi.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.text.TextUtils;

import com.callania.metronomewifi.log.ILogger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wi-Fi P2P.
 */
public class WiFiDirect implements WifiP2pManager.ChannelListener, WifiP2pManager.ConnectionInfoListener, WifiP2pManager.DnsSdTxtRecordListener, WifiP2pManager.DnsSdServiceResponseListener {

    /**
     * Completion callback for the asynchronous operations; successful is false when the channel is
     * not NORMAL, when the platform rejects the request, when a skip method or the removal timeout
     * gives up, or when the awaited outcome did not happen.
     */
    public interface OnFinishListener {

        void onFinish(boolean successful);
    }

    /**
     * Called after a service has been put into the available list, from onDnsSdServiceAvailable or
     * resolvePendingService.
     */
    public interface OnAvailableServicesListChangeListener {

        void onAvailableServicesListChange();
    }

    /**
     * Called whenever requested connection info shows no formed group.
     */
    public interface OnDisconnectListener {

        void onDisconnect();
    }

    /**
     * Called on the main thread when Wi-Fi P2P turns enabled or disabled; isEnabled() already
     * returns the new value by then.
     */
    public interface OnWiFiDirectStateChangeListener {

        void onWiFiDirectStateChange(WiFiDirect wiFiDirect);
    }

    /**
     * A peer's advertised service, keyed by the peer's device MAC address; buddyName and port stay
     * null and 0 until the peer's TXT record is known.
     */
    public static class Service {

        public final String mac;

        public String buddyName;

        public int port;

        public Service(String mac) {
            this.mac = mac;
        }
    }

    /**
     * Snapshot of a formed group, taken from the last connection info that reported groupFormed.
     */
    public static class ConnectionInfo {

        public boolean groupOwner;

        public InetAddress groupOwnerIP;
    }

    /**
     * Shared by every instance; launch() registers each EventReceiver with it, so only these five
     * actions reach onReceive.
     */
    private static final IntentFilter INTENT_FILTER = new IntentFilter();

    static {
        INTENT_FILTER.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        INTENT_FILTER.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        INTENT_FILTER.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        INTENT_FILTER.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        INTENT_FILTER.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
    }

    /**
     * NONE before launch(), NORMAL after it, RESTORED once the first channel loss has
     * re-initialized the channel, LOST after a further loss; only NORMAL lets an operation reach
     * the manager.
     */
    public enum ChannelStatus {NONE, NORMAL, RESTORED, LOST}

    /**
     * Dispatches the five P2P broadcasts; as an inner class it writes the outer fields mEnabled
     * and mThisDevice directly, and it runs on the main thread because it is registered without a
     * handler.
     */
    private class EventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                onStateChanged(intent);
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                onPeersChanged(intent);
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                onConnectionChanged(intent);
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                onThisDeviceChanged(intent);
            } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
                onDiscoveryChanged(intent);
            }
        }

        /**
         * A missing extra counts as disabled; listeners are told only for the two known states,
         * and mEnabled is set before they run so they can read it through isEnabled().
         */
        private void onStateChanged(Intent intent) {
            mLogger.log("WiFiDirect: state changed");
            final int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
            switch (state) {
                case WifiP2pManager.WIFI_P2P_STATE_ENABLED:
                    mLogger.log("WiFiDirect: Wi-Fi P2P enabled");
                    mEnabled = true;
                    notifyStateChangeListeners();
                    break;
                case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
                    mLogger.log("WiFiDirect: Wi-Fi P2P disabled");
                    mEnabled = false;
                    notifyStateChangeListeners();
                    break;
                default:
                    mLogger.log("WiFiDirect: unknown Wi-Fi P2P state: " + state);
            }
        }

        private void notifyStateChangeListeners() {
            List<OnWiFiDirectStateChangeListener> stateChangeListeners = getStateChangeListeners();
            // A copy is iterated, so a listener may remove itself from inside the callback.
            for (OnWiFiDirectStateChangeListener listener : new ArrayList<>(stateChangeListeners)) {
                listener.onWiFiDirectStateChange(WiFiDirect.this);
            }
        }

        /**
         * The broadcast is only logged; no peer list is fetched, since discovery results come
         * through the DNS-SD callbacks.
         */
        private void onPeersChanged(Intent intent) {
            mLogger.log("WiFiDirect: peers changed");
        }

        /**
         * Only triggers a connection info request; the answer arrives later in
         * onConnectionInfoAvailable, which settles the waiting group, connect and removal
         * listeners. The NetworkInfo extra is only logged.
         */
        private void onConnectionChanged(Intent intent) {
            mLogger.log("WiFiDirect: connection changed");
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null) {
                mLogger.log("WiFiDirect: network info:\n" + networkInfo.toString());
            } else {
                mLogger.log("WiFiDirect: network info is null");
            }
            mLogger.log("WiFiDirect: requesting connection info");
            final ChannelStatus channelStatus = getChannelStatus();
            // Without a NORMAL channel nothing is requested, so listeners parked by createGroup,
            // connect or removeGroup stay waiting until a skip method or the removal timeout
            // releases them.
            if (channelStatus != ChannelStatus.NORMAL) {
                mLogger.log("WiFiDirect: channel status is " + channelStatus);
                mLogger.log("WiFiDirect: failed to request connection info"
                        + " because channel is uninitialized");
                return;
            }
            final WifiP2pManager.Channel channel = getChannel();
            final WifiP2pManager manager = getManager();
            // This object is the ConnectionInfoListener, so the answer goes to
            // onConnectionInfoAvailable.
            manager.requestConnectionInfo(channel, WiFiDirect.this);
        }

        /**
         * The extra replaces mThisDevice even when it is absent, in which case getMyMacAddress()
         * returns null.
         */
        private void onThisDeviceChanged(Intent intent) {
            mLogger.log("WiFiDirect: this device changed");
            mThisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            if (mThisDevice != null) {
                mLogger.log("WiFiDirect: me:\n" + mThisDevice.toString());
            } else {
                mLogger.log("WiFiDirect: me is null");
            }
        }

        /**
         * Start and stop of discovery are only logged; discovery completion is reported from the
         * DNS-SD callbacks instead.
         */
        private void onDiscoveryChanged(Intent intent) {
            mLogger.log("WiFiDirect: discovery changed");
            final int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
            switch (state) {
                case WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED:
                    mLogger.log("WiFiDirect: Wi-Fi P2P discovery is started");
                    break;
                case WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED:
                    mLogger.log("WiFiDirect: Wi-Fi P2P discovery is stopped");
                    break;
                default:
                    mLogger.log("WiFiDirect: unknown Wi-Fi P2P discovery state: " + state);
            }
        }
    }

    /**
     * Non-null only between launch() and stop(), which tells stop() whether there is a receiver to
     * unregister.
     */
    private BroadcastReceiver mReceiver;

    private final Context mContext;

    /**
     * Instance name and service type of the advertised DNS-SD record; buildServiceInfo combines
     * them with the TXT map.
     */
    private final String mInstanceName;

    private final String mServiceType;

    /**
     * Receives the user-facing messages about channel loss from onChannelDisconnected.
     */
    private final Output mOutput;

    private final ILogger mLogger;

    /**
     * Makes launch() and stop() idempotent: a second launch() neither re-initializes the channel
     * nor registers a second receiver.
     */
    private boolean mLaunched;

    /**
     * Last P2P state from the state-changed broadcast; false until the first such broadcast
     * arrives.
     */
    private boolean mEnabled;

    /**
     * Kept free of duplicates by addOnWiFiDirectStateChangeListener; notified through a copy.
     */
    private final List<OnWiFiDirectStateChangeListener> mStateChangeListeners;

    private OnAvailableServicesListChangeListener mAvailableServicesListener;

    private OnDisconnectListener mDisconnectListener;

    /**
     * Replaced on the first channel loss; every manager call takes it through getChannel().
     */
    private WifiP2pManager.Channel mChannel;

    /**
     * The system P2P service, fetched once in the constructor.
     */
    private final WifiP2pManager mManager;

    private ChannelStatus mChannelStatus;

    private WifiP2pDevice mThisDevice;

    /**
     * Set by createGroup while it waits for connection info; onConnectionInfoAvailable,
     * skipWaitForGroupCreation and the failure callback each clear it before calling it, so it
     * fires at most once.
     */
    private OnFinishListener mGroupListener;

    /**
     * Shared with the Timer thread of the removal timeout; finishGroupRemoval and the timeout task
     * read and clear it together under mLock so only one of them reports.
     */
    private OnFinishListener mGroupRemovalListener;

    /**
     * A new Timer is made for each timed removal; cancelTimers() stops it and its task and nulls
     * both fields.
     */
    private Timer mTimer;

    private TimerTask mTimerTask;

    /**
     * Completed with true by the first service that becomes available after discoverServices, then
     * cleared, so later services only notify the available-services listener.
     */
    private OnFinishListener mDiscoveryListener;

    /**
     * Set by connect and completed by onConnectionInfoAvailable, the failure callback or
     * skipWaitForConnection.
     */
    private OnFinishListener mConnectListener;

    /**
     * Non-null while a group is formed; createGroup answers from it without a new request, and
     * removeGroup uses it to tell whether the group is already gone.
     */
    private ConnectionInfo mConnectionInfo;

    /**
     * TXT-record data by MAC, filled by storeService; no method in this class clears it, so it
     * survives clearAvailableServices.
     */
    private final Map<String, Service> mServicesByAddress;

    /**
     * Services whose announcement and TXT record are both known, one per MAC, in order of their
     * last update.
     */
    private final List<Service> mAvailableServices;

    /**
     * Discovered Bonjour services whose TXT records have not arrived yet.
     */
    private final List<Service> mPendingServices;

    /**
     * Only collects dependencies; no channel exists and no broadcast arrives until launch(), and
     * the NONE status makes every operation refuse until then.
     */
    public WiFiDirect(Context context, String instanceName, String serviceType, Output output, ILogger logger) {
        mContext = context;
        mInstanceName = instanceName;
        mServiceType = serviceType;
        mOutput = output;
        mLogger = logger;
        mThisDevice = null;
        mLaunched = false;
        mEnabled = false;
        mConnectionInfo = null;
        mStateChangeListeners = new ArrayList<OnWiFiDirectStateChangeListener>();
        mAvailableServicesListener = null;
        mDisconnectListener = null;
        mGroupListener = null;
        mGroupRemovalListener = null;
        mTimer = null;
        mTimerTask = null;
        mDiscoveryListener = null;
        mConnectListener = null;
        mServicesByAddress = new HashMap<String, Service>();
        mAvailableServices = new ArrayList<Service>();
        mPendingServices = new ArrayList<Service>();
        mManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        mChannelStatus = ChannelStatus.NONE;
    }

    /**
     * Passing the main looper makes the manager deliver this channel's callbacks on the main
     * thread.
     */
    public void launch() {
        // The third parameter receives onChannelDisconnected().
        if (!mLaunched) {
            mChannel = mManager.initialize(mContext, mContext.getMainLooper(), this);
            mChannelStatus = ChannelStatus.NORMAL;
            mReceiver = new EventReceiver();
            // Registered after the channel exists and is NORMAL, so the connection-changed handler
            // can request connection info right away.
            mContext.registerReceiver(mReceiver, INTENT_FILTER);
            mLaunched = true;
            mLogger.log("WiFiDirect: launched");
        }
    }

    /**
     * Unregisters the receiver and cancels a pending removal timeout; parked listeners are not
     * fired, and the channel and its status are kept until a later launch() initializes a new
     * channel and sets NORMAL again.
     */
    public void stop() {
        if (mLaunched) {
            if (mReceiver != null) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            cancelTimers();
            mLaunched = false;
            mLogger.log("WiFiDirect: stopped");
        }
    }

    public boolean isLaunched() {
        return mLaunched;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Null until a this-device-changed broadcast has carried a device.
     */
    public String getMyMacAddress() {
        return (mThisDevice != null) ? mThisDevice.deviceAddress : null;
    }

    /**
     * Null while no group is formed.
     */
    public ConnectionInfo getConnectionInfo() {
        return mConnectionInfo;
    }

    /**
     * Returns the live internal list, not a copy, so callers see later changes and anything they
     * change affects the list this class keeps.
     */
    public List<Service> getAvailableServices() {
        return mAvailableServices;
    }

    /**
     * Advertises mInstanceName and mServiceType with a TXT record holding name and port; the
     * listener is called exactly once, at once when the channel is not NORMAL, otherwise from the
     * manager's callback.
     */
    public void addLocalService(final String name, int port, final OnFinishListener listener) {
        mLogger.log("WiFiDirect: adding local service");
        final ChannelStatus channelStatus = getChannelStatus();
        if (channelStatus != ChannelStatus.NORMAL) {
            mLogger.log("WiFiDirect: channel status is " + channelStatus);
            mLogger.log("WiFiDirect: failed to add local service"
                    + " because channel is uninitialized");
            listener.onFinish(false);
            return;
        }
        // Built only after the status check, since a refused call needs no record.
        final WifiP2pServiceInfo serviceInfo = buildServiceInfo(name, port);
        final WifiP2pManager.Channel channel = getChannel();
        final WifiP2pManager manager = getManager();
        manager.addLocalService(channel, serviceInfo, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                mLogger.log("WiFiDirect: local service"
                        + " has been successfully added");
                listener.onFinish(true);
            }

            @Override
            public void onFailure(int reason) {
                final String reasonName = failureReasonName(reason);
                mLogger.log("WiFiDirect: failed to add local service"
                        + ", reason: " + reasonName);
                listener.onFinish(false);
            }
        });
    }

    /**
     * Follows the pattern of addLocalService: refused at once unless NORMAL, otherwise the
     * manager's callback decides the result.
     */
    public void clearLocalServices(final OnFinishListener listener) {
        mLogger.log("WiFiDirect: clearing local services");
        final ChannelStatus channelStatus = getChannelStatus();
        if (channelStatus != ChannelStatus.NORMAL) {
            mLogger.log("WiFiDirect: channel status is " + channelStatus);
            mLogger.log("WiFiDirect: failed to clear local services"
                    + " because channel is uninitialized");
            listener.onFinish(false);
            return;
        }
        final WifiP2pManager.Channel channel = getChannel();
        final WifiP2pManager manager = getManager();
        manager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                mLogger.log("WiFiDirect: local services"
                        + " have been successfully cleared");
                listener.onFinish(true);
            }

            @Override
            public void onFailure(int reason) {
                final String reasonName = failureReasonName(reason);
                mLogger.log("WiFiDirect: failed to clear local services"
                        + ", reason: " + reasonName);
                listener.onFinish(false);
            }
        });
    }

    /**
     * A listener already present by equals is not added again, so it is called once per state
     * change.
     */
    public void addOnWiFiDirectStateChangeListener(OnWiFiDirectStateChangeListener l) {
        if (!mStateChangeListeners.contains(l)) {
            mStateChangeListeners.add(l);
        }
    }

    public void removeOnWiFiDirectStateChangeListener(OnWiFiDirectStateChangeListener l) {
        mStateChangeListeners.remove(l);
    }

    public void setOnAvailableServicesListChangeListener(OnAvailableServicesListChangeListener l) {
        mAvailableServicesListener = l;
    }

    /**
     * Clears the listener only when it is the one currently set, so one caller cannot detach a
     * listener set by another.
     */
    public void skipOnAvailableServicesListChangeListener(OnAvailableServicesListChangeListener l) {
        if (l == mAvailableServicesListener) {
            mAvailableServicesListener = null;
        }
    }

    public void setOnDisconnectListener(OnDisconnectListener l) {
        mDisconnectListener = l;
    }

    /**
     * Same identity check as skipOnAvailableServicesListChangeListener.
     */
    public void skipOnDisconnectListener(OnDisconnectListener l) {
        if (l == mDisconnectListener) {
            mDisconnectListener = null;
        }
    }

    /**
     * Follows the pattern of addLocalService; the request asks for all DNS-SD services, and
     * answers arrive through the listeners registered by prepareServicesDiscovery.
     */
    public void addServiceRequest(final OnFinishListener listener) {
        mLogger.log("WiFiDirect: adding service request");
        final ChannelStatus channelStatus = getChannelStatus();
        if (channelStatus != ChannelStatus.NORMAL) {
            mLogger.log("WiFiDirect: channel status is " + channelStatus);
            mLogger.log("WiFiDirect: failed to add service request"
                    + " because channel is uninitialized");
            listener.onFinish(false);
            return;
        }
        final WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
        final WifiP2pManager.Channel channel = getChannel();
        final WifiP2pManager manager = getManager();
        manager.addServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                mLogger.log("WiFiDirect: service request"
                        + " has been successfully added");
                listener.onFinish(true);
            }

            @Override
            public void onFailure(int reason) {
                final String reasonName = failureReasonName(reason);
                mLogger.log("WiFiDirect: failed to add service request"
                        + ", reason: " + reasonName);
                listener.onFinish(false);
            }
        });
    }

    public void clearServiceRequests(final OnFinishListener listener) {
        mLogger.log("WiFiDirect: clearing service requests");
        final ChannelStatus channelStatus = getChannelStatus();
        if (channelStatus != ChannelStatus.NORMAL) {
            mLogger.log("WiFiDirect: channel status is " + channelStatus);
            mLogger.log("WiFiDirect: failed to clear service requests"
                    + " because channel is uninitialized");
            listener.onFinish(false);
            return;
        }
        final WifiP2pManager.Channel channel = getChannel();
        final WifiP2pManager manager = getManager();
        manager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                mLogger.log("WiFiDirect: service requests"
                        + " have been successfully cleared");
                listener.onFinish(true);
            }

            @Override
            public void onFailure(int reason) {
                final String reasonName = failureReasonName(reason);
                mLogger.log("WiFiDirect: failed to clear service requests"
                        + ", reason: " + reasonName);
                listener.onFinish(false);
            }
        });
    }

    /**
     * A successful start does not complete the listener: onSuccess only logs, and the listener
     * waits in mDiscoveryListener for the first service made available (true), a start failure or
     * skipWaitForFirstServiceDiscovery (false).
     */
    public void discoverServices(final OnFinishListener listener) {
        mLogger.log("WiFiDirect: discovering services");
        final ChannelStatus channelStatus = getChannelStatus();
        if (channelStatus != ChannelStatus.NORMAL) {
            mLogger.log("WiFiDirect: channel status is " + channelStatus);
            mLogger.log("WiFiDirect: failed to initiate service discovery"
                    + " because channel is uninitialized");
            listener.onFinish(false);
            return;
        }
        mDiscoveryListener = listener;
        final WifiP2pManager.Channel channel = getChannel();
        final WifiP2pManager manager = getManager();
        manager.discoverServices(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                mLogger.log("WiFiDirect: services discovery"
                        + " has been successfully initiated");
            }

            @Override
            public void onFailure(int reason) {
                final String reasonName = failureReasonName(reason);
                mLogger.log("WiFiDirect: failed to initiate services discovery"
                        + ", reason: " + reasonName);
                // Read back from the field rather than the captured parameter, so nothing fires if
                // a service or a skip already completed it.
                OnFinishListener discoveryListener = getDiscoveryListener();
                mDiscoveryListener = null;
                fireFinish(discoveryListener, false);
            }
        });
    }

    /**
     * Fires false only if discovery is still waiting; otherwise fireFinish gets null and nothing
     * happens.
     */
    public void skipWaitForFirstServiceDiscovery() {
        mLogger.log("WiFiDirect: skipping wait for first service discovery");
        OnFinishListener discoveryListener = getDiscoveryListener();
        mDiscoveryListener = null;
        fireFinish(discoveryListener, false);
    }

    /**
     * With a group already formed, the listener gets true only if this device owns it; otherwise
     * the request goes to the manager and the listener waits for onConnectionInfoAvailable, which
     * reports whether this device became group owner.
     */
    public void createGroup(final OnFinishListener listener) {
        mLogger.log("WiFiDirect: creating group");
        if (mConnectionInfo != null) {
            mLogger.log("WiFiDirect: group already exists");
            listener.onFinish(mConnectionInfo.groupOwner);
            return;
        }
        final ChannelStatus channelStatus = getChannelStatus();
        if (channelStatus != ChannelStatus.NORMAL) {
            mLogger.log("WiFiDirect: channel status is " + channelStatus);
            mLogger.log("WiFiDirect: failed to initiate group creation"
                    + " because channel is uninitialized");
            listener.onFinish(false);
            return;
        }
        mGroupListener = listener;
        final WifiP2pManager.Channel channel = getChannel();
        final WifiP2pManager manager = getManager();
        manager.createGroup(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                mLogger.log("WiFiDirect: group creation"
                        + " has been successfully initiated");
            }

            @Override
            public void onFailure(int reason) {
                final String reasonName = failureReasonName(reason);
                mLogger.log("WiFiDirect: failed to initiate group creation"
                        + ", reason: " + reasonName);
                // Cleared before the call so a later connection-info answer cannot fire the same
                // listener again.
                mGroupListener = null;
                listener.onFinish(false);
            }
        });
    }

    /**
     * Only a listener still waiting gets false; clearing the field first keeps
     * onConnectionInfoAvailable from firing it a second time.
     */
    public void skipWaitForGroupCreation() {
        mLogger.log("WiFiDirect: skipping wait for group creation");
        OnFinishListener groupListener = mGroupListener;
        if (groupListener != null) {
            mGroupListener = null;
            groupListener.onFinish(false);
        }
    }

    /**
     * Waits for group removal and forces completion with false after timeout.
     *
     * @param listener Completion result listener.
     * @param timeout  Timeout.
     */
    public void removeGroup(final OnFinishListener listener, final long timeout) {
        // The listener is parked for onConnectionInfoAvailable, which reports true once a reply
        // shows no formed group; the manager's failure callback or the timeout reports false.
        mLogger.log("WiFiDirect: removing group");
        final ChannelStatus channelStatus = getChannelStatus();
        if (channelStatus != ChannelStatus.NORMAL) {
            mLogger.log("WiFiDirect: channel status is " + channelStatus);
            mLogger.log("WiFiDirect: failed to remove group"
                    + " because channel is uninitialized");
            listener.onFinish(false);
            return;
        }
        // The timeout task runs finishGroupRemoval on the Timer thread while every other caller
        // runs on the main looper. Reading and clearing the listener under one lock lets only one
        // of them report.
        // Canceling previous timings.
        cancelTimers();
        synchronized (mLock) {
            // Remembering permanent listener in order to accept result of
            // WIFI_P2P_CONNECTION_CHANGED_ACTION.
            mGroupRemovalListener = listener;
        }
        // A timeout of zero or less, as the one-argument overload passes, means no timer: only the
        // connection change or the manager's callbacks can finish the removal.
        if (timeout > 0) {
            mLogger.log("WiFiDirect: waiting for force group removing for " + timeout + "ms");
            scheduleGroupRemovalTimeout(timeout);
        }
        final WifiP2pManager.Channel channel = getChannel();
        final WifiP2pManager manager = getManager();
        manager.removeGroup(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                mLogger.log("WiFiDirect: group removing"
                        + " has been successfully initiated");
                // Runs on the main looper; otherwise completion is left to
                // onConnectionInfoAvailable or the timeout.
                if (mConnectionInfo == null) {
                    // Case when disconnection was instantaneous.
                    cancelTimers();
                    finishGroupRemoval(true);
                }
            }

            @Override
            public void onFailure(int reason) {
                final String reasonName = failureReasonName(reason);
                mLogger.log("WiFiDirect: failed to remove group"
                        + ", reason: " + reasonName);
                // The timer is canceled first so its task cannot report a second result after this
                // false.
                cancelTimers();
                finishGroupRemoval(false);
            }
        });
    }

    /**
     * Waits without a time limit.
     */
    public void removeGroup(final OnFinishListener listener) {
        removeGroup(listener, -1);
    }

    /**
     * Push-button setup needs no PIN; success is reported later by onConnectionInfoAvailable,
     * which gives true only when the formed group is owned by the peer, that is when this device
     * joined as a client.
     */
    public void connect(String macAddress, final OnFinishListener listener) {
        mLogger.log("WiFiDirect: connecting to " + macAddress);
        final ChannelStatus channelStatus = getChannelStatus();
        if (channelStatus != ChannelStatus.NORMAL) {
            mLogger.log("WiFiDirect: channel status is " + channelStatus);
            mLogger.log("WiFiDirect: failed to initiate connection"
                    + " because channel is uninitialized");
            listener.onFinish(false);
            return;
        }
        WifiP2pConfig wifiP2pConfig = new WifiP2pConfig();
        wifiP2pConfig.deviceAddress = macAddress;
        wifiP2pConfig.wps.setup = WpsInfo.PBC;
        // Least inclination of this device to become group owner.
        wifiP2pConfig.groupOwnerIntent = 0;
        mLogger.log("WiFiDirect: Wi-Fi P2P config:\n" + wifiP2pConfig);
        // Parked just before the request; the result comes from onConnectionInfoAvailable or the
        // failure callback below.
        mConnectListener = listener;
        final WifiP2pManager.Channel channel = getChannel();
        final WifiP2pManager manager = getManager();
        manager.connect(channel, wifiP2pConfig, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                mLogger.log("WiFiDirect: connection"
                        + " has been successfully initiated");
            }

            @Override
            public void onFailure(int reason) {
                final String reasonName = failureReasonName(reason);
                mLogger.log("WiFiDirect: failed to initiate connection"
                        + ", reason: " + reasonName);
                // Cleared so a later connection-info answer cannot fire this listener a second
                // time.
                mConnectListener = null;
                listener.onFinish(false);
            }
        });
    }

    /**
     * Only a listener still waiting gets false; clearing the field first keeps
     * onConnectionInfoAvailable from firing it again.
     */
    public void skipWaitForConnection() {
        mLogger.log("WiFiDirect: skipping wait for connection");
        OnFinishListener connectListener = mConnectListener;
        if (connectListener != null) {
            mConnectListener = null;
            connectListener.onFinish(false);
        }
    }

    /**
     * mServicesByAddress is kept, so a peer whose TXT record was already seen goes straight into
     * the available list when it is announced again.
     */
    public void clearAvailableServices() {
        mLogger.log("WiFiDirect: clearing available services");
        mAvailableServices.clear();
        mPendingServices.clear();
    }

    /**
     * Registers this object for both DNS-SD callbacks on the current channel; there is no result
     * listener, and on a non-NORMAL channel it only logs.
     */
    public void prepareServicesDiscovery() {
        mLogger.log("WiFiDirect: preparing services discovery");
        final ChannelStatus channelStatus = getChannelStatus();
        if (channelStatus != ChannelStatus.NORMAL) {
            mLogger.log("WiFiDirect: channel status is " + channelStatus);
            mLogger.log("WiFiDirect: failed to prepare services discovery"
                    + " because channel is uninitialized");
            return;
        }
        final WifiP2pManager.Channel channel = getChannel();
        registerDnsSdListeners(channel);
    }

    /**
     * Saves information about new connection and completes group creation
     * and peer connection.<br><br>
     * <p/>
     * If information is null or the group is not formed then connection has
     * been closed: group creation and peer connection fail, disconnect listener
     * is informed and group removal completes successfully.
     *
     * @param connectionInfo New connection information.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo connectionInfo) {
        // Both listeners are taken and cleared before any fires, so a listener that starts a new
        // group or connect sets fresh fields that this call leaves alone.
        logConnectionInfo(connectionInfo);
        OnFinishListener groupListener = mGroupListener;
        OnFinishListener connectListener = mConnectListener;
        mGroupListener = null;
        mConnectListener = null;
        // Example: with a formed group owned by this device the group listener gets true and the
        // connect listener false; as a client it is the other way round.
        if ((connectionInfo != null) && connectionInfo.groupFormed) {
            mConnectionInfo = new ConnectionInfo();
            mConnectionInfo.groupOwner = connectionInfo.isGroupOwner;
            mConnectionInfo.groupOwnerIP = connectionInfo.groupOwnerAddress;
            fireGroupFinish(groupListener, mConnectionInfo.groupOwner);
            fireConnectFinish(connectListener, !connectionInfo.isGroupOwner);
        } else {
            // No group: group creation and connect fail, while removal succeeds because the group
            // is gone.
            mConnectionInfo = null;
            fireGroupFinish(groupListener, false);
            fireConnectFinish(connectListener, false);
            // Fired on every answer without a formed group, including one where no group existed
            // before.
            OnDisconnectListener disconnectListener = mDisconnectListener;
            fireDisconnect(disconnectListener);
            // The timer is canceled before finishing so the timeout task cannot later report false
            // for a removal that succeeded.
            cancelTimers();
            finishGroupRemoval(true);
        }
    }

    /**
     * Example: NORMAL and a loss gives a message, RESTORED and a new channel with this object as
     * its listener again; a loss in RESTORED or any other status gives LOST. As operations require
     * NORMAL, they are refused from the first loss on.
     */
    @Override
    public void onChannelDisconnected() {
        mLogger.log("WiFiDirect: channel disconnected");
        if (mChannelStatus == ChannelStatus.NORMAL) {
            mLogger.log("WiFiDirect: channel is lost");
            mOutput.showMessage(Output.Message.CHANNEL_LOST);
            mChannelStatus = ChannelStatus.RESTORED;
            mChannel = mManager.initialize(mContext, mContext.getMainLooper(), this);
        } else {
            // At first we restore channel, then we can lose it permanently.
            mLogger.log("WiFiDirect: channel is lost permanently");
            mOutput.showImportantMessage(Output.ImportantMessage.CHANNEL_LOST_PERMANENTLY);
            mChannelStatus = ChannelStatus.LOST;
        }
    }

    /**
     * Logs incoming service and makes it available if its TXT record is
     * already known, otherwise adds it to the "pending" list.
     *
     * @param instanceName        Instance name.
     * @param registrationType    Registration type, {@link #mServiceType}
     *                            is expected.
     * @param srcDevice           An instance of the peer.
     */
    @Override
    public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice srcDevice) {
        logServiceAvailable(instanceName, registrationType, srcDevice);
        // A null device gives no MAC to key by, so nothing is recorded.
        if (srcDevice == null) {
            return;
        }
        // A hit here means the TXT record arrived before this announcement, so the stored Service,
        // already carrying name and port, becomes available at once.
        final Service pendingService = mServicesByAddress.get(srcDevice.deviceAddress);
        if (pendingService != null) {
            replaceService(mAvailableServices, pendingService);
            OnFinishListener discoveryListener = mDiscoveryListener;
            OnAvailableServicesListChangeListener availableListener = mAvailableServicesListener;
            mDiscoveryListener = null;
            fireFinish(discoveryListener, true);
            fireAvailableServicesChanged(availableListener);
        } else {
            // Otherwise the peer waits in mPendingServices, replacing an earlier pending entry
            // with the same MAC, until onDnsSdTxtRecordAvailable resolves it.
            final Service pendingService2 = new Service(srcDevice.deviceAddress);
            replaceService(mPendingServices, pendingService2);
        }
    }

    /**
     * Supposed to log service metadata and finally announce about new available
     * service.
     *
     * @param fullDomainName Full domain name: e.g "printer._ipp._tcp.local.",
     *                       {@link #mServiceType} is expected.
     * @param txtRecord      TXT record.
     * @param srcDevice      An instance of the peer.
     */
    @Override
    public void onDnsSdTxtRecordAvailable(String fullDomainName, Map<String, String> txtRecord, WifiP2pDevice srcDevice) {
        logTxtRecord(fullDomainName, txtRecord, srcDevice);
        // Each guard returns after logging; a record is used only with a non-empty MAC, both keys
        // non-empty and a port that parses.
        if ((srcDevice == null) || TextUtils.isEmpty(srcDevice.deviceAddress)) {
            return;
        }
        if (txtRecord == null) {
            return;
        }
        final String buddyName = txtRecord.get(RECORD_KEY_BUDDY_NAME);
        final String portString = txtRecord.get(RECORD_KEY_PORT);
        if (TextUtils.isEmpty(buddyName) || TextUtils.isEmpty(portString)) {
            return;
        }
        // Example: "5000" gives 5000 and the record is used; "abc" gives -1 and the record is
        // dropped.
        final int port = parsePort(portString);
        if (port == -1) {
            return;
        }
        // Stored first so a later announcement for this MAC finds the data; then a peer already
        // waiting in the pending list is completed.
        storeService(srcDevice.deviceAddress, buddyName, port);
        resolvePendingService(srcDevice.deviceAddress, buddyName, port);
    }

    private ChannelStatus getChannelStatus() {
        return mChannelStatus;
    }

    private WifiP2pManager.Channel getChannel() {
        return mChannel;
    }

    private WifiP2pManager getManager() {
        return mManager;
    }

    private List<OnWiFiDirectStateChangeListener> getStateChangeListeners() {
        return mStateChangeListeners;
    }

    private OnFinishListener getDiscoveryListener() {
        return mDiscoveryListener;
    }

    /**
     * Takes and clears the listener under mLock and fires it outside the lock; a later call finds
     * null and does nothing. Example: onConnectionInfoAvailable and the manager's onSuccess may
     * both call this, and only the first one reports.
     */
    private void finishGroupRemoval(boolean successful) {
        OnFinishListener groupRemovalListener;
        synchronized (mLock) {
            groupRemovalListener = mGroupRemovalListener;
            mGroupRemovalListener = null;
        }
        fireGroupRemovalFinish(groupRemovalListener, successful);
    }

    /**
     * Passing this for both the service-response and TXT-record listeners routes every DNS-SD
     * answer on the channel to onDnsSdServiceAvailable and onDnsSdTxtRecordAvailable.
     */
    private void registerDnsSdListeners(WifiP2pManager.Channel channel) {
        final WifiP2pManager manager = getManager();
        manager.setDnsSdResponseListeners(channel, this, this);
    }

    /**
     * Turns the manager's failure codes into names for the log; any other code, such as the
     * platform's NO_SERVICE_REQUESTS, shows as UNKNOWN.
     */
    private static String failureReasonName(int reason) {
        switch (reason) {
            case WifiP2pManager.ERROR:
                return "ERROR";
            case WifiP2pManager.BUSY:
                return "BUSY";
            case WifiP2pManager.P2P_UNSUPPORTED:
                return "P2P_UNSUPPORTED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * These fire helpers all share a null check, so callers may pass a field that was never set or
     * has already been cleared.
     */
    private void fireFinish(OnFinishListener listener, boolean successful) {
        if (listener != null) {
            listener.onFinish(successful);
        }
    }

    private void fireGroupRemovalFinish(OnFinishListener groupRemovalListener, boolean successful) {
        if (groupRemovalListener != null) {
            groupRemovalListener.onFinish(successful);
        }
    }

    private void fireGroupFinish(OnFinishListener groupListener, boolean successful) {
        if (groupListener != null) {
            groupListener.onFinish(successful);
        }
    }

    private void fireConnectFinish(OnFinishListener connectListener, boolean successful) {
        if (connectListener != null) {
            connectListener.onFinish(successful);
        }
    }

    private void fireAvailableServicesChanged(OnAvailableServicesListChangeListener availableServicesListener) {
        if (availableServicesListener != null) {
            availableServicesListener.onAvailableServicesListChange();
        }
    }

    private void fireDisconnect(OnDisconnectListener disconnectListener) {
        if (disconnectListener != null) {
            disconnectListener.onDisconnect();
        }
    }

    private void logConnectionInfo(WifiP2pInfo connectionInfo) {
        mLogger.log("WiFiDirect: connection info is available");
        if (connectionInfo != null) {
            mLogger.log("WiFiDirect: connection info:\n" + connectionInfo);
        } else {
            mLogger.log("WiFiDirect: connection info is null");
        }
    }

    /**
     * The listener current at scheduling time is captured as owner; the Timer runs the task once
     * after timeout milliseconds. Example: removeGroup(A, 3000) with no answer in 3000 ms makes
     * the task find A still set, clear it and call A.onFinish(false).
     */
    private void scheduleGroupRemovalTimeout(long timeout) {
        final OnFinishListener owner = mGroupRemovalListener;
        mTimerTask = new TimerTask() {

            @Override
            public void run() {
                mLogger.log("WiFiDirect: skip waiting for group removing");
                // This runs on the Timer's own thread, not the main looper, so the removal
                // listener may receive false from there. Only the removal that scheduled this
                // task is finished by it.
                OnFinishListener groupRemovalListener = null;
                synchronized (mLock) {
                    if (mGroupRemovalListener == owner) {
                        groupRemovalListener = mGroupRemovalListener;
                        mGroupRemovalListener = null;
                    }
                }
                fireGroupRemovalFinish(groupRemovalListener, false);
            }
        };
        // A fresh Timer each time, because cancelTimers() cancels the old one and a canceled Timer
        // cannot schedule again.
        mTimer = new Timer();
        mTimer.schedule(mTimerTask, timeout);
    }

    /**
     * Cancels the pending task and ends the Timer's thread; with nothing scheduled it does
     * nothing.
     */
    private void cancelTimers() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void logServiceAvailable(String instanceName, String registrationType, WifiP2pDevice srcDevice) {
        mLogger.log("WiFiDirect: bonjour service is available");
        mLogger.log("WiFiDirect: instance name: " + instanceName);
        mLogger.log("WiFiDirect: registration type: " + registrationType);
        if (srcDevice != null) {
            mLogger.log("WiFiDirect: source device:\n" + srcDevice.toString());
        } else {
            mLogger.log("WiFiDirect: source device is null");
        }
    }

    /**
     * Only logs, telling a null record map apart from an empty one.
     */
    private void logTxtRecord(String fullDomainName, Map<String, String> txtRecord, WifiP2pDevice srcDevice) {
        mLogger.log("WiFiDirect: DNS servise discovery text record is available");
        mLogger.log("WiFiDirect: full domain name: " + fullDomainName);
        if (txtRecord != null) {
            if (!txtRecord.isEmpty()) {
                mLogger.log("WiFiDirect: records:\n" + formatTxtRecord(txtRecord));
            } else {
                mLogger.log("WiFiDirect: records is empty");
            }
        } else {
            mLogger.log("WiFiDirect: records is null");
        }
        if (srcDevice != null) {
            mLogger.log("WiFiDirect: source device:\n" + srcDevice.toString());
        } else {
            mLogger.log("WiFiDirect: source device is null");
        }
    }

    /**
     * One "key = ..., value = ..." line per entry, in the map's iteration order.
     */
    private String formatTxtRecord(Map<String, String> txtRecord) {
        StringBuilder buffer = new StringBuilder();
        for (Map.Entry<String, String> entry : txtRecord.entrySet()) {
            buffer.append("key = ");
            buffer.append(entry.getKey());
            buffer.append(", value = ");
            buffer.append(entry.getValue());
            buffer.append("\n");
        }
        return buffer.toString();
    }

    /**
     * Stores prepared service instance in the "ready" services table.
     *
     * @param mac       Peer MAC address.
     * @param buddyName "Buddy" name from the TXT record.
     * @param port      Port from the TXT record.
     */
    private void storeService(String mac, String buddyName, int port) {
        // An existing Service for the MAC is updated in place rather than replaced: the same
        // object may already sit in mAvailableServices through onDnsSdServiceAvailable, and then
        // shows the new name and port there too.
        Service readyService = mServicesByAddress.get(mac);
        if (readyService == null) {
            readyService = new Service(mac);
        }
        readyService.buddyName = buddyName;
        readyService.port = port;
        mServicesByAddress.put(mac, readyService);
    }

    /**
     * Searches in the "pending" list by specified key and updates fields of
     * the target service or does nothing if target has not been found.
     * <br><br>
     * If target service has been found in the "pending" list then
     * this method removes it from "pending" list and puts in the "available"
     * services list. Completes service discovery and announces about
     * available services list changing.
     *
     * @param key       MAC address of the remote peer.
     * @param buddyName "Buddy" name from the TXT record.
     * @param port      Port from the TXT record.
     */
    private void resolvePendingService(String key, String buddyName, int port) {
        // Nothing happens when the peer has not been announced yet; the TXT data then waits in
        // mServicesByAddress until onDnsSdServiceAvailable picks it up.
        Service pendingService = findService(mPendingServices, key);
        if (pendingService != null) {
            pendingService.buddyName = buddyName;
            pendingService.port = port;
            mPendingServices.remove(pendingService);
            replaceService(mAvailableServices, pendingService);
            // Both fields are read before either callback runs and the discovery field is cleared,
            // so a callback that restarts discovery sets a new listener that is kept.
            OnFinishListener discoveryListener = mDiscoveryListener;
            OnAvailableServicesListChangeListener availableListener = mAvailableServicesListener;
            mDiscoveryListener = null;
            fireFinish(discoveryListener, true);
            fireAvailableServicesChanged(availableListener);
        }
    }

    /**
     * Returns -1 for text that is not a decimal int, including an empty string or a value too
     * large for int such as "99999999999"; the caller treats -1 as no port.
     */
    private int parsePort(String portString) {
        int port = -1;
        try {
            port = Integer.parseInt(portString);
        } catch (NumberFormatException ignore) {
        }
        return port;
    }

    /**
     * Creates Bonjour service object according to specified arguments and
     * {@link #mInstanceName} and {@link #mServiceType}.
     *
     * @param buddyName "Buddy" name.
     * @param port      Port.
     * @return Bonjour service object.
     */
    private WifiP2pServiceInfo buildServiceInfo(String buddyName, int port) {
        // The keys must match those read by onDnsSdTxtRecordAvailable; the port travels as its
        // decimal string, so 5000 becomes "5000".
        Map<String, String> serviceRecord = new HashMap<String, String>();
        serviceRecord.put(RECORD_KEY_BUDDY_NAME, buddyName);
        serviceRecord.put(RECORD_KEY_PORT, String.valueOf(port));
        return WifiP2pDnsSdServiceInfo.newInstance(mInstanceName, mServiceType, serviceRecord);
    }

    /**
     * Replaces record with the same key or just adds given service info
     * at the end of the specified list if there is no record with the same
     * key in the list.
     *
     * @param services List of services.
     * @param service  Given service.
     */
    private void replaceService(List<Service> services, Service service) {
        // Example: list [A, B] and a new A gives [B, A]; an updated entry moves to the end, so
        // order follows the last update.
        Service replaceable = findService(services, service.mac);
        if (replaceable != null) {
            services.remove(replaceable);
        }
        services.add(service);
    }

    /**
     * Find service in the list by specified key.
     *
     * @param services List of services.
     * @param key      MAC address.
     * @return Target service or null if there are no such in the list.
     */
    private Service findService(List<Service> services, String key) {
        Service result = null;
        // A null or empty key never matches, so the result is null for it.
        if (!TextUtils.isEmpty(key)) {
            for (Service service : services) {
                if (key.equals(service.mac)) {
                    result = service;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * TXT keys written by buildServiceInfo and read by onDnsSdTxtRecordAvailable, so both sides of
     * a connection use the same record layout.
     */
    private static final String RECORD_KEY_BUDDY_NAME = "buddy_name";

    private static final String RECORD_KEY_PORT = "port";

    /**
     * Guards mGroupRemovalListener between the main looper and the removal Timer thread.
     */
    private final Object mLock = new Object();
}
