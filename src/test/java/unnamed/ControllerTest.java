/*
 * Checks that App.initPrimaryController drops a remembered file once it is deleted, keeping its
 * folder and the changed mark, and drops the folder once that is gone too.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.callania.metronomewifi.App;
import com.callania.metronomewifi.AppStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    @Test
    public void forgetsFileAndFolderThatAreGone() throws Exception {
        App app = AppStarter.app();
        Controller rhythm = app.getPrimaryController();
        File folder = new File(Environment.getExternalStorageDirectory(), "songs");
        // mkdir returns false if the folder already exists, so the folder must not exist before
        // the test.
        assertTrue(folder.mkdir());
        File file = new File(folder, "a.rhythm");
        Files.write(file.toPath(), new byte[0]);
        rhythm.setFolder(folder);
        rhythm.setFileName("a.rhythm");
        rhythm.markChanged();

        // With file and folder both present, nothing is forgotten.
        app.initPrimaryController();
        assertEquals("a.rhythm", rhythm.getFileName());
        assertTrue(file.delete());
        app.initPrimaryController();
        assertEquals(null, rhythm.getFileName());
        assertEquals(folder, rhythm.getFolder());
        assertTrue(rhythm.isChanged());
        assertTrue(folder.delete());
        app.initPrimaryController();
        assertEquals(null, rhythm.getFolder());
    }
}
