/*
 * Checks WiFiDirectController.start, which launches its wifiDirect, runs the given callback on the
 * first state change and stops it again. A second start on a launched instance that hosts a group
 * removes the group first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callania.metronomewifi.App;
import com.callania.metronomewifi.AppStarter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WiFiDirectControllerTest {

    @Test
    public void launchesClearsAndStopsWiFiDirect() {
        App app = AppStarter.app();
        WiFiDirectController controller = new WiFiDirectController(app);
        List<Boolean> results = new ArrayList<>();

        // As at the splash: launched, cleared on its first state change, then stopped.
        controller.start(() -> results.add(false));
        assertTrue(controller.wifiDirect.isLaunched());
        // Idling the main looper delivers the posted state change and, with it, the callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), results);
        assertTrue(controller.wifiDirect.isEnabled());
        assertFalse(controller.wifiDirect.isLaunched());

        // A group still hosted on a launched instance is removed before the stop.
        controller.wifiDirect.launch();
        controller.wifiDirect.createGroup(results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.wifiDirect.getConnectionInfo().groupOwner);
        controller.start(() -> results.add(false));
        shadowOf(Looper.getMainLooper()).idle();
        // true comes from createGroup's listener, and the second false from the second start's
        // callback.
        assertEquals(List.of(false, true, false), results);
        // No connection info is left once the group is removed.
        assertNull(controller.wifiDirect.getConnectionInfo());
        assertFalse(controller.wifiDirect.isLaunched());
    }
}
