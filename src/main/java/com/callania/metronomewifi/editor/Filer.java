/*
 * Serializes a rhythm to and from a binary stream in DataOutput format: a version string, then the
 * initials, then the root loop written depth-first with each element led by its type name.
 * loadRhythm and saveRhythm open a file and pass the stream to readRhythm or writeRhythm. Those
 * wrap it in buffered data streams, call the per-part readers or writers in that fixed order, and
 * then close it. Each reader mirrors its writer field for field, so a change to one must be
 * matched in the other. Failures do not leave the top-level methods as exceptions; they become
 * null or false.
 */
package com.callania.metronomewifi.editor;

import android.content.Context;

import com.callania.metronomewifi.editor.model.Bar;
import com.callania.metronomewifi.editor.model.Element;
import com.callania.metronomewifi.editor.model.Initials;
import com.callania.metronomewifi.editor.model.Loop;
import com.callania.metronomewifi.editor.model.Rhythm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.PoolProvider;

public class Filer {
    /**
     * Returns null when the file cannot be opened; other read failures are already turned into
     * null inside readRhythm.
     */
    public static Rhythm loadRhythm(Context context, String path) {
        Rhythm result = null;
        File file = new File(path);
        try {
            result = readRhythm(context, new FileInputStream(file));
        } catch (FileNotFoundException ignored) {
            //Так что null.
        }
        return result;
    }

    /**
     * Returns false when the file cannot be opened or created; writeRhythm closes the stream it is
     * given.
     */
    public static boolean saveRhythm(String path, Rhythm rhythm) {
        boolean result = false;
        File file = new File(path);
        try {
            result = writeRhythm(new FileOutputStream(file), rhythm);
        } catch (FileNotFoundException ignored) {
            //Так что false.
        }
        return result;
    }

    /**
     * Reads one modified-UTF-8 string and accepts the stream only if it equals the current version
     * string; there is no handling of any other version, so a mismatch makes readRhythm yield
     * null.
     */
    public static boolean readAndCheckVersion(DataInputStream in) throws IOException {
        String readVersion = in.readUTF();
        return Versions.VERSION_CURR.equals(readVersion);
    }

    /**
     * Field order must match writeInitials: int playings count, long tempo, int numerator, int
     * denominator, boolean accent. The context is not used here.
     */
    public static Initials readInitials(Context context, DataInputStream in) throws IOException {
        Initials initials;
        int pc = in.readInt();
        long t2_10 = in.readLong();
        int s_n = in.readInt();
        int s_d = in.readInt();
        boolean accented = in.readBoolean();
        initials = new Initials();
        initials.setLoopPlayingsCount(pc);
        initials.setBarTempo1024(t2_10);
        initials.setBarTimeSignatureNumerator(s_n);
        initials.setBarTimeSignatureDenominator(s_d);
        initials.setBarAccented(accented);
        return initials;
    }

    /**
     * Reads the type name written by writeLoop or writeBar and dispatches on it. UNKNOWN, as
     * written by writeElement, matches no case and yields null with nothing more consumed; a name
     * outside the enum makes valueOf throw IllegalArgumentException, which also becomes null.
     */
    public static Element readElement(Context context, DataInputStream in) throws IOException {
        String elementTypeStr = in.readUTF();
        Element element = null;
        try {
            ElementType elementType = ElementType.valueOf(elementTypeStr);
            if (elementType != null) {
                switch (elementType) {
                    case LOOP:
                        element = readLoop(context, in);
                        break;
                    case BAR:
                        element = readBar(context, in);
                        break;
                }
            }
        } catch (NullPointerException | IllegalArgumentException ignored) {
            //Так что null.
        }
        return element;
    }

    /**
     * The loop fields come before the children, and then childsCount elements are read
     * recursively. Children that come back null are skipped, so a loop can end up with fewer
     * children than the stored count. setPlayingsCount clamps the stored count into
     * 1..MAX_PLAYINGS_COUNT.
     */
    public static Loop readLoop(Context context, DataInputStream in) throws IOException {
        int pc = in.readInt();
        boolean infinite = in.readBoolean();
        int childsCount = in.readInt();
        Loop loop = (Loop) PoolProvider.getLoopPool(context).newObject();
        // init clears any children and the parent and resets the level, so the pooled object
        // starts empty before the read values are applied.
        loop.init();
        loop.setPlayingsCount(pc);
        loop.setInfinite(infinite);
        for (int childIndex = 0; childIndex < childsCount; childIndex++) {
            Element child = readElement(context, in);
            if (child != null) {
                loop.add(child);
            }
        }
        return loop;
    }

    /**
     * Reads a bar body after its type name: long tempo, int numerator, int denominator, boolean
     * accent, matching writeBar; setTempo1024 clamps the tempo into 10240..53248.
     */
    public static Bar readBar(Context context, DataInputStream in) throws IOException {
        long t2_10 = in.readLong();
        int s_n = in.readInt();
        int s_d = in.readInt();
        boolean accented = in.readBoolean();
        Bar bar = (Bar) PoolProvider.getBarPool(context).newObject();
        bar.init();
        bar.setTempo1024(t2_10);
        bar.setTimeSignatureNumerator(s_n);
        bar.setTimeSignatureDenominator(s_d);
        bar.setAccented(accented);
        return bar;
    }

    public static void writeVersion(DataOutputStream out) throws IOException {
        out.writeUTF(Versions.VERSION_CURR);
    }

    public static void writeInitials(DataOutputStream out, Initials initials) throws IOException {
        int pc = initials.getLoopPlayingsCount();
        long t2_10 = initials.getBarTempo1024();
        int s_n = initials.getBarTimeSignatureNumerator();
        int s_d = initials.getBarTimeSignatureDenominator();
        boolean accented = initials.isBarAccented();
        out.writeInt(pc);
        out.writeLong(t2_10);
        out.writeInt(s_n);
        out.writeInt(s_d);
        out.writeBoolean(accented);
    }

    /**
     * Writes the type name, the loop fields and the child count, then each child recursively in
     * list order. The count matches the number of entries that follow, since every child writes at
     * least a type name.
     */
    public static void writeLoop(DataOutputStream out, Loop loop) throws IOException {
        int pc = loop.getPlayingsCount();
        boolean infinite = loop.isInfinite();
        int childsCount = loop.getChildsCount();
        out.writeUTF(ElementType.LOOP.toString());
        out.writeInt(pc);
        out.writeBoolean(infinite);
        out.writeInt(childsCount);
        for (int i = 0; i < childsCount; i++) {
            Element child = loop.get(i);
            if (child instanceof Loop) {
                writeLoop(out, (Loop) child);
                continue;
            }

            if (child instanceof Bar) {
                writeBar(out, (Bar) child);
                continue;
            }

            // A child that is neither a loop nor a bar is written only as UNKNOWN, which
            // readElement reads back as null and readLoop drops.
            writeElement(out, child);
        }
    }

    public static void writeBar(DataOutputStream out, Bar bar) throws IOException {
        long t2_10 = bar.getTempo1024();
        int s_n = bar.getTimeSignatureNumerator();
        int s_d = bar.getTimeSignatureDenominator();
        boolean accented = bar.isAccented();
        out.writeUTF(ElementType.BAR.toString());
        out.writeLong(t2_10);
        out.writeInt(s_n);
        out.writeInt(s_d);
        out.writeBoolean(accented);
    }

    public static void writeElement(DataOutputStream out, Element element) throws IOException {
        out.writeUTF(ElementType.UNKNOWN.toString());
    }

    /**
     * Returns a rhythm only when the version matches and the top element is a loop; a bar or an
     * unreadable element at the top gives null, as does any IOException.
     */
    public static Rhythm readRhythm(Context context, InputStream inS) {
        BufferedInputStream buf = new BufferedInputStream(inS);
        DataInputStream in = new DataInputStream(buf);
        Rhythm rhythm = null;
        try {
            if (readAndCheckVersion(in)) {
                Initials initials = readInitials(context, in);
                Element element = readElement(context, in);
                if (element instanceof Loop) {
                    Loop rootLoop = (Loop) element;
                    rhythm = new Rhythm(initials, rootLoop);
                }
            }
        } catch (IOException ignored) {
            //Так что null.
        } finally {
            // The return inside finally replaces the normal result, so a failed close yields null
            // even after a complete read.
            boolean bufClosed = false;
            try {
                in.close();
                bufClosed = true;
            } catch (IOException ignored) {
            }
            if (!bufClosed) {
                return null;
            }
        }
        return rhythm;
    }

    /**
     * Writes must follow readRhythm's order: version, initials, then the root loop. Expects a
     * non-null rhythm with non-null initials and root loop.
     */
    public static boolean writeRhythm(OutputStream outS, Rhythm rhythm) {
        BufferedOutputStream buf = new BufferedOutputStream(outS);
        DataOutputStream out = new DataOutputStream(buf);
        boolean result = false;
        try {
            writeVersion(out);

            Initials initials = rhythm.getInitials();
            Loop rootLoop = rhythm.getRootLoop();
            writeInitials(out, initials);
            writeLoop(out, rootLoop);
            result = true;
        } catch (IOException ignored) {
            //Так что false.
        } finally {
            // Closing flushes the buffered bytes to the underlying stream, so a failed close
            // returns false even when every write succeeded.
            boolean bufClosed = false;
            try {
                out.close();
                bufClosed = true;
            } catch (IOException ignored) {
            }
            if (!bufClosed) {
                return false;
            }
        }
        return result;
    }

    /**
     * Names are written with toString and read back with valueOf, so renaming a constant stops
     * existing files from reading.
     */
    public enum ElementType {
        LOOP,
        BAR,
        UNKNOWN,
        ;
    }

    /**
     * Holds the string written first in every file; VERSION_CURR alone decides which files
     * readAndCheckVersion accepts.
     */
    private static class Versions {
        private static final String VERSION_1_0_0_0 = "1.0.0.0";
        private static final String VERSION_CURR = VERSION_1_0_0_0;
    }
}
