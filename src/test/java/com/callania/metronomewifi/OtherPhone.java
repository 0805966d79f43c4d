package com.callania.metronomewifi;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.callania.metronomewifi.editor.RhythmOrganizer;
import com.callania.metronomewifi.log.Logger;
import com.callania.metronomewifi.network.wifi.WiFi;
import com.callania.metronomewifi.network.wifi.WiFiDirect;
import com.callania.metronomewifi.time.TimeKeeper;

import unnamed.AudioLatencyInfo;
import unnamed.GroupManager;
import unnamed.Linker;

/**
 * The other phone of a group, hosting one: the project's own DJ, clock, communicator, Wi-Fi Direct
 * and group manager, wired as App wires this phone, its Wi-Fi Direct on a context of its own (to
 * the Wi-Fi Direct stand-in, a phone with an address of its own); the phones talk over loopback
 * through the stand-in.
 */
final class OtherPhone {
    final TimeKeeper clock = new TimeKeeper();
    final DJ dj;
    final NetworkCommunicator communicator;
    final GroupManager groups;

    OtherPhone(Context context, String groupName) {
        Logger logger = new Logger();
        TickDescription ticks = new TickDescription();
        dj = new DJ(new Audio(), new AudioLatencyInfo(context, logger), clock,
                new RhythmOrganizer(context, logger), ticks, logger);
        communicator = new NetworkCommunicator(new NetworkSettings(context),
                clock, new Linker(context), dj, ticks, logger);
        dj.setCommunicator(communicator);
        Context phone = context.createConfigurationContext(context.getResources().getConfiguration());
        WiFiDirect wifiDirect = new WiFiDirect(phone, "MetronomeWiFi", "_metronome_wifi._tcp",
                new WiFiOutput(), logger);
        groups = new GroupManager(new WiFi(context, logger), wifiDirect, communicator, logger);
        dj.setGroupManager(groups);
        wifiDirect.launch();
        AppStarter.idle(100);
        boolean[] hosted = new boolean[2];
        groups.createGroup(groupName, (success, skipped) -> {
            hosted[0] = true;
            hosted[1] = success;
        });
        AppStarter.idleUntil(() -> hosted[0], 30_000, "the other phone to host its group");
        assertTrue(hosted[1]);
    }
}
