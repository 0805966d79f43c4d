package unnamed;

import android.content.Context;

import com.callania.metronomewifi.editor.RhythmOrganizer;
import com.evnoza.arnold.framework.FileIO;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the edited rhythm in an internal file, so that it is back after a restart.
 */
public class RhythmStorage
{
    public static final String FILE_NAME = "current.rhythm";

    private final FileIO fileIO;

    /**
     * @param context   the app; the file lies among its private files, reached through fileIO
     * @param fileIO    the app's file access
     */
    public RhythmStorage(Context context, FileIO fileIO)
    {
        this.fileIO = fileIO;
    }

    /**
     * Loads the stored rhythm into the organizer. With no stored file, or one that is not a
     * rhythm, the organizer keeps its rhythm.
     */
    public void load(RhythmOrganizer rhythmOrganizer)
    {
        try {
            InputStream in = fileIO.readFile(FILE_NAME);
            rhythmOrganizer.loadRhythm(in);
        } catch (FileNotFoundException e) {
            // Nothing stored yet.
        }
    }

    /**
     * Stores the organizer's current rhythm.
     */
    public boolean attach(RhythmOrganizer rhythmOrganizer)
    {
        try {
            OutputStream out = fileIO.writeFile(FILE_NAME);
            return rhythmOrganizer.saveRhythm(out);
        } catch (FileNotFoundException e) {
            return false;
        }
    }
}
