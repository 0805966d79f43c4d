package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.callania.metronomewifi.App;
import com.callania.metronomewifi.DJ;
import com.callania.metronomewifi.MusicCenter;
import com.callania.metronomewifi.play.Player;
import com.callania.metronomewifi.play.Tape;

/**
 * Synchronization data of the server the client is connected to: the latency adjustment (ns) that
 * the user set on the Adjust screen for that server, kept per server address across restarts and
 * handed back as the server's discrepancy when the client connects to it again.
 */
public class Linker {

    public static final String STORAGE_TAG = "linker";

    public final Context context;
    public final SharedPreferences preferences;
    /**
     * Address of the connected server, {@code null} without one.
     */
    public String serverAddress;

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
     * Restarts the group's rhythm, the metronome that the adjustment shifts, on its schedule, so
     * that a changed adjustment applies from the restart on; nothing plays without it.
     */
    public void start() {
        DJ dj = App.getInstance(context).getDj();
        Player player = dj.musicCenter.getPlayer(MusicCenter.SoundSource.PLAYER_N);
        if (player.isPlaying()) {
            Tape tape = dj.getTapeForNetworkRhythm();
            tape.copy(player.tape);
            dj.playNetworkRhythm(dj.getStartNanoTime(), dj.getStartElementId(), tape);
        }
    }

    /**
     * Nothing of the linker's own plays: the group's rhythm goes on after the Adjust screen.
     */
    public void stop() {
    }
}
