/*
 * Builds rhythm files byte by byte with DataOutputStream and feeds them to the app's
 * RhythmOrganizer. This shows which files it accepts and how it clamps their values. The file
 * helper writes a fixed header and then hands the stream to a Body lambda for the root element. A
 * refused load must return false and leave the rhythm already loaded in place.
 */
package com.callania.metronomewifi.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.callania.metronomewifi.AppStarter;
import com.callania.metronomewifi.editor.model.Bar;
import com.callania.metronomewifi.editor.model.Loop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilerTest {

    /** A rhythm file: the version, the initials, then the root element that write adds. */
    private interface Body {
        /**
         * Writes the elements that follow the header, starting with the root.
         */
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * The header after the version string is the same in every file here, so only the version and
     * the elements written by the Body differ between cases.
     */
    private static ByteArrayInputStream file(String version, Body root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(version);
        out.writeInt(999);
        out.writeLong(30720);
        out.writeInt(4);
        out.writeInt(4);
        out.writeBoolean(true);
        root.write(out);
        out.flush();
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * A loop is its name, its number of playings, a flag, and the number of child elements that
     * follow it.
     */
    private static void loop(DataOutputStream out, int playings, int children) throws IOException {
        out.writeUTF("LOOP");
        out.writeInt(playings);
        out.writeBoolean(false);
        out.writeInt(children);
    }

    /**
     * A bar is its name, its tempo, the time signature 3/8 and an unaccented flag, which the
     * assertions below read back.
     */
    private static void bar(DataOutputStream out, long tempo1024) throws IOException {
        out.writeUTF("BAR");
        out.writeLong(tempo1024);
        out.writeInt(3);
        out.writeInt(8);
        out.writeBoolean(false);
    }

    @Test
    public void readsOnlyItsOwnFormatAndKeepsValuesInRange() throws IOException {
        RhythmOrganizer organizer = AppStarter.app().getRhythmOrganizer();

        // The root loop declares three children: a bar, an unknown element and a nested loop. The
        // unknown element is skipped but still uses up one of the three, which leaves the root
        // with two children.
        assertTrue(organizer.loadRhythm(file("1.0.0.0", out -> {
            loop(out, 0, 3);
            bar(out, 99_999);
            out.writeUTF("UNKNOWN");
            loop(out, 5_000, 1);
            bar(out, 1);
        })));
        List<Loop> loops = new ArrayList<>();
        organizer.fillLoopsList(loops);
        Loop root = loops.get(0);
        // The values are clamped on load: zero playings becomes 1 and 5000 becomes 999, while a
        // tempo of 99999 becomes 53248 and a tempo of 1 becomes 10240.
        assertEquals(1, root.getPlayingsCount());
        assertEquals(2, root.getChildsCount());
        Bar fast = (Bar) root.get(0);
        assertEquals(53248, fast.getTempo1024());
        assertEquals(3, fast.getTimeSignatureNumerator());
        assertEquals(8, fast.getTimeSignatureDenominator());
        assertFalse(fast.isAccented());
        assertEquals(999, loops.get(1).getPlayingsCount());
        assertEquals(10240, ((Bar) loops.get(1).get(0)).getTempo1024());

        // Another version, a root that is not a loop, a cut file: refused, the rhythm stays.
        assertFalse(organizer.loadRhythm(file("2.0.0.0", out -> loop(out, 1, 0))));
        assertFalse(organizer.loadRhythm(file("1.0.0.0", out -> bar(out, 30720))));
        assertFalse(organizer.loadRhythm(file("1.0.0.0", out -> loop(out, 1, 2))));
        loops.clear();
        organizer.fillLoopsList(loops);
        // The same root object is still loaded, so none of the refused files replaced or changed
        // the current rhythm.
        assertSame(root, loops.get(0));
    }
}
