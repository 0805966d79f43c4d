package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.callania.metronomewifi.App;
import com.callania.metronomewifi.AudioLatencyTest;
import com.callania.metronomewifi.DJ;
import com.callania.metronomewifi.StdTape;

/**
 * Synchronization data of the server the client is connected to: the latency adjustment (ns) that
 * the user set on the Adjust screen for that server, kept per server address across restarts and
 * handed back as the server's discrepancy when the client connects to it again. Also plays the
 * Adjust screen's check ticks, on whole seconds of the clock shared with the server.
 */
public class Linker {

    public static final String STORAGE_TAG = "linker";
    public static final long SECOND = 1000000000L;

    public final Context context;
    public final SharedPreferences preferences;
    /**
     * Address of the connected server, {@code null} without one.
     */
    public String serverAddress;
    public AudioLatencyTest.TapePlayer player;

    public Linker(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(STORAGE_TAG, Context.MODE_PRIVATE);
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * Forgets the connected server; its stored adjustment stays for the next connection.
     */
    public void reset() {
        serverAddress = null;
    }

    /**
     * @return the connected server's discrepancy (ns), 0 for a server without one or without a
     * server.
     */
    public long getDiscrepancy() {
        return getAdjustment();
    }

    public long getAdjustment() {
        if (serverAddress == null) {
            return 0;
        }
        return preferences.getLong(serverAddress, 0);
    }

    /**
     * Stores the adjustment (ns) for the connected server; without a server nothing is stored.
     */
    public void setAdjustment(long adjustment) {
        if (serverAddress != null) {
            preferences.edit().putLong(serverAddress, adjustment).apply();
        }
    }

    /**
     * (Re)starts the check ticks at the next whole second of the shared clock. While the group's
     * rhythm plays, that rhythm is the check and nothing else is started.
     */
    public void start() {
        App app = App.getInstance(context);
        DJ dj = app.getDj();
        stop();
        if (!dj.isNetworkPlaying()) {
            long startNanoTime = (app.getTimeKeeper().getNanoTime() / SECOND + 1) * SECOND;
            player = dj.createLatencyCallback(dj.musicCenter);
            player.startAt(StdTape.tapeFor(StdTape.Name.TEST), startNanoTime);
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
            player = null;
        }
    }
}
