package android.net.wifi.p2p;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.net.wifi.p2p.nsd.WifiP2pServiceResponse;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's Wi-Fi Direct service (the system side of WifiP2pManager) under
 * Robolectric, which has no Wi-Fi. The framework's own WifiP2pManager and Channel code runs: a
 * channel's messenger leads to {@link Device}, which answers the channels' requests as the system
 * service would and sends the sticky P2P broadcasts (state when it comes up, connection whenever a
 * group forms or goes). Each channel is one party on the air, on the phone of the context whose
 * WifiP2pManager made it (the app, or another phone that a test builds on a context of its own):
 * each phone has a random address of its own, which the this-device broadcast tells the receivers
 * of that context only. Services advertised on a channel are what the other channels' service
 * discovery finds (DNS-SD responses built from the advertised records, from the advertiser's
 * address), a connection to a phone's address reaches its party that owns a group or advertises,
 * and a group's members reach its owner at the loopback address. Wi-Fi Direct is enabled while
 * Wi-Fi is on (see the WifiManager stand-in); requests fail as BUSY while it is off.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pManager {

    private static Device device;

    @RealObject
    private WifiP2pManager manager;

    /** The service's messenger, which the real initialize connects the new channel to. */
    @Implementation
    protected Messenger getMessenger(Binder binder, String packageName, Bundle extras) {
        Device d = device();
        return new Messenger(new Handler(Looper.getMainLooper(), m -> d.handle(manager, m)));
    }

    static synchronized Device device() {
        Context app = RuntimeEnvironment.getApplication();
        if (device == null || device.app != app) {
            device = new Device(app);
        }
        return device;
    }

    /** Wi-Fi switched on or off: Wi-Fi Direct follows, and its groups end when it goes off. */
    public static synchronized void onWifiSwitched(boolean on) {
        Device d = device;
        // A device not up yet reads the switch when it comes up.
        if (d != null && d.app == RuntimeEnvironment.getApplication()) {
            d.post(() -> d.setEnabled(on));
        }
    }

    static final class Party {
        /** Its phone's device. */
        final WifiP2pDevice me;
        final List<WifiP2pServiceInfo> services = new ArrayList<>();
        final List<WifiP2pServiceRequest> requests = new ArrayList<>();
        /** The group owner while in a group (itself when owner), else null. */
        Party owner;

        Party(WifiP2pDevice me) {
            this.me = me;
        }
    }

    static final class Device extends Handler {
        final Context app;
        /** The phones' devices, by the WifiP2pManager of their context. */
        final Map<WifiP2pManager, WifiP2pDevice> phones = new HashMap<>();
        /** In the order they came, which is the order service discovery answers in. */
        final Map<Messenger, Party> parties = new LinkedHashMap<>();
        boolean enabled;

        Device(Context app) {
            super(Looper.getMainLooper());
            this.app = app;
            setEnabled(app.getSystemService(WifiManager.class).isWifiEnabled());
        }

        /** A phone's device, with an address of its own. */
        WifiP2pDevice phone() {
            WifiP2pDevice me = new WifiP2pDevice();
            byte[] mac = new byte[6];
            new SecureRandom().nextBytes(mac);
            // A locally administered unicast address, as P2P devices use.
            mac[0] = (byte) ((mac[0] & 0xfc) | 0x02);
            me.deviceAddress = HexFormat.ofDelimiter(":").formatHex(mac);
            me.deviceName = Build.MODEL;
            me.status = WifiP2pDevice.AVAILABLE;
            return me;
        }

        /**
         * A new channel's party, on its context's phone, whose this-device broadcast goes to that
         * context's receivers only (those whose context has the same manager).
         */
        Party party(WifiP2pManager manager) {
            Party p = new Party(phones.computeIfAbsent(manager, m -> phone()));
            Intent thisDevice = new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            thisDevice.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, new WifiP2pDevice(p.me));
            ShadowApplication shadow = Shadows.shadowOf(RuntimeEnvironment.getApplication());
            for (ShadowApplication.Wrapper w : shadow.getRegisteredReceivers()) {
                IntentFilter filter = w.getIntentFilter();
                if (filter.matchAction(thisDevice.getAction())
                        && w.getContext().getSystemService(WifiP2pManager.class) == manager) {
                    w.getBroadcastReceiver().onReceive(w.getContext(), thisDevice);
                }
            }
            return p;
        }

        void setEnabled(boolean on) {
            enabled = on;
            Intent state = new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            state.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, on
                    ? WifiP2pManager.WIFI_P2P_STATE_ENABLED : WifiP2pManager.WIFI_P2P_STATE_DISABLED);
            app.sendStickyBroadcast(state);
            boolean grouped = false;
            for (Party p : parties.values()) {
                grouped |= p.owner != null;
                if (!on) {
                    p.owner = null;
                }
            }
            if (!on && grouped) {
                connectionChanged();
            }
        }

        /** A message from a channel of the given manager's context. */
        boolean handle(WifiP2pManager manager, Message m) {
            Messenger client = m.replyTo;
            Party p = parties.computeIfAbsent(client, c -> party(manager));
            switch (m.what) {
                case WifiP2pManager.REQUEST_CONNECTION_INFO:
                    reply(client, WifiP2pManager.RESPONSE_CONNECTION_INFO, 0, m.arg2, info(p));
                    break;
                case WifiP2pManager.ADD_LOCAL_SERVICE:
                case WifiP2pManager.CLEAR_LOCAL_SERVICES:
                case WifiP2pManager.ADD_SERVICE_REQUEST:
                case WifiP2pManager.CLEAR_SERVICE_REQUESTS:
                case WifiP2pManager.DISCOVER_SERVICES:
                case WifiP2pManager.CREATE_GROUP:
                case WifiP2pManager.CONNECT:
                case WifiP2pManager.REMOVE_GROUP:
                    // Its FAILED and SUCCEEDED replies follow a request: what + 1, what + 2.
                    int reason = enabled ? perform(m, client, p) : WifiP2pManager.BUSY;
                    reply(client, m.what + (reason < 0 ? 2 : 1), Math.max(reason, 0), m.arg2, null);
                    break;
                default:
                    break;
            }
            return true;
        }

        /** Carries out an enabled device's request; -1 for success, else the failure reason. */
        int perform(Message m, Messenger client, Party p) {
            Bundle extras = m.getData().getBundle(WifiP2pManager.EXTRA_PARAM_KEY_BUNDLE);
            switch (m.what) {
                case WifiP2pManager.ADD_LOCAL_SERVICE:
                    p.services.add(extras.getParcelable(WifiP2pManager.EXTRA_PARAM_KEY_SERVICE_INFO));
                    return -1;
                case WifiP2pManager.CLEAR_LOCAL_SERVICES:
                    p.services.clear();
                    return -1;
                case WifiP2pManager.ADD_SERVICE_REQUEST:
                    p.requests.add((WifiP2pServiceRequest) m.obj);
                    return -1;
                case WifiP2pManager.CLEAR_SERVICE_REQUESTS:
                    p.requests.clear();
                    return -1;
                case WifiP2pManager.DISCOVER_SERVICES:
                    if (p.requests.isEmpty()) {
                        return WifiP2pManager.NO_SERVICE_REQUESTS;
                    }
                    post(() -> answer(client, p));
                    return -1;
                case WifiP2pManager.CREATE_GROUP:
                    if (p.owner != null) {
                        return WifiP2pManager.BUSY;
                    }
                    p.owner = p;
                    break;
                case WifiP2pManager.CONNECT:
                    if (p.owner != null) {
                        return WifiP2pManager.BUSY;
                    }
                    WifiP2pConfig config = extras.getParcelable(WifiP2pManager.EXTRA_PARAM_KEY_CONFIG);
                    Party owner = peer(p, config.deviceAddress);
                    if (owner == null) {
                        return WifiP2pManager.ERROR;
                    }
                    owner.owner = owner;
                    p.owner = owner;
                    break;
                default: // REMOVE_GROUP: an owner ends its group, a client leaves it.
                    if (p.owner == null) {
                        return WifiP2pManager.BUSY;
                    }
                    for (Party q : parties.values()) {
                        if (q != p && p.owner == p && q.owner == p) {
                            q.owner = null;
                        }
                    }
                    p.owner = null;
                    break;
            }
            post(this::connectionChanged);
            return -1;
        }

        /**
         * The party a connection to a phone's address reaches: another party of that phone that
         * owns a group, else one that advertises services, which becomes the owner.
         */
        Party peer(Party asker, String address) {
            Party found = null;
            for (Party q : parties.values()) {
                if (q != asker && q.me.deviceAddress.equalsIgnoreCase(address) && (q.owner == q
                        || (found == null && q.owner == null && !q.services.isEmpty()))) {
                    found = q;
                }
            }
            return found;
        }

        WifiP2pInfo info(Party p) {
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = p.owner != null;
            info.isGroupOwner = p.owner == p;
            info.groupOwnerAddress = info.groupFormed ? InetAddress.getLoopbackAddress() : null;
            return info;
        }

        void connectionChanged() {
            app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        }

        /**
         * Service discovery: each Bonjour record ("bonjour query rdata") that another party
         * advertises and that one of the asker's requests matches (a request without a query asks
         * for all) goes back, from that party's address, as a response TLV: length (little-endian,
         * counting the three header bytes), protocol type, transaction id, status 0, then the query
         * and rdata bytes. The framework's own parser turns them into the DNS-SD callbacks.
         */
        void answer(Messenger client, Party asker) {
            for (Party q : parties.values()) {
                if (q == asker) {
                    continue;
                }
                ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
                for (WifiP2pServiceInfo info : q.services) {
                    for (String record : info.getSupplicantQueryList()) {
                        String[] parts = record.split(" ");
                        for (WifiP2pServiceRequest request : asker.requests) {
                            // Supplicant query: length (2 bytes), protocol type, transaction id, query.
                            String query = request.getSupplicantQuery();
                            int type = Integer.parseInt(query.substring(4, 6), 16);
                            if (!parts[0].equals("bonjour")
                                    || (type != WifiP2pServiceInfo.SERVICE_TYPE_ALL
                                    && type != WifiP2pServiceInfo.SERVICE_TYPE_BONJOUR)
                                    || (query.length() > 8 && !query.substring(8).equalsIgnoreCase(parts[1]))) {
                                continue;
                            }
                            byte[] data = HexFormat.of().parseHex(parts[1] + parts[2]);
                            tlvs.write((data.length + 3) & 0xff);
                            tlvs.write((data.length + 3) >> 8);
                            tlvs.write(WifiP2pServiceInfo.SERVICE_TYPE_BONJOUR);
                            tlvs.write(Integer.parseInt(query.substring(6, 8), 16));
                            tlvs.write(0);
                            tlvs.write(data, 0, data.length);
                            break;
                        }
                    }
                }
                if (tlvs.size() > 0) {
                    for (WifiP2pServiceResponse response
                            : WifiP2pServiceResponse.newInstance(q.me.deviceAddress, tlvs.toByteArray())) {
                        reply(client, WifiP2pManager.RESPONSE_SERVICE, 0, 0, response);
                    }
                }
            }
        }

        void reply(Messenger client, int what, int arg1, int arg2, Object obj) {
            try {
                client.send(Message.obtain(null, what, arg1, arg2, obj));
            } catch (RemoteException e) {
                parties.remove(client);
            }
        }
    }
}
