/*
 * Opens byte streams for reading and writing files either in the app's private internal storage,
 * through the held Context, or under the external storage root. For external storage, a name
 * containing separators is split into a subdirectory path and a file name.
 */
package com.evnoza.arnold.framework.impl;

import android.content.Context;
import android.os.Environment;

import com.evnoza.arnold.framework.FileIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidFileIO implements FileIO {
    public Context context;

    public AndroidFileIO(Context context) {
        this.context = context;
    }

    @Override
    public InputStream readFile(String fileName) throws FileNotFoundException {
        return context.openFileInput(fileName);
    }

    /**
     * Returns null rather than throwing when external storage is not mounted, so callers must
     * check the result before reading.
     */
    @Override
    public InputStream readFileSD(String fileName) throws FileNotFoundException {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        File root = Environment.getExternalStorageDirectory();
        // For "saves/a.dat" the index is 5, dirs is "saves" and the name becomes "/a.dat", whose
        // leading separator File joins under the new root; a name with no separator, or only a
        // leading one (index 0), stays directly under the storage root.
        int index = fileName.lastIndexOf(File.separator);
        if (index > 0) {
            String dirs = fileName.substring(0, index);
            fileName = fileName.substring(index, fileName.length());
            root = new File(root.getAbsolutePath() + File.separator + dirs);
        }
        File file = new File(root, fileName);
        return new FileInputStream(file);
    }

    @Override
    public OutputStream writeFile(String fileName) throws FileNotFoundException {
        // MODE_PRIVATE keeps the file private to this app and replaces any existing content rather
        // than appending.
        return context.openFileOutput(fileName, Context.MODE_PRIVATE);
    }

    @Override
    public OutputStream writeFileSD(String fileName) throws FileNotFoundException {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        File root = Environment.getExternalStorageDirectory();
        int index = fileName.lastIndexOf(File.separator);
        if (index > 0) {
            String dirs = fileName.substring(0, index);
            fileName = fileName.substring(index, fileName.length());

            root = new File(root.getAbsolutePath() + File.separator + dirs);
            // The result of mkdirs is ignored; if the directories still do not exist, the
            // FileOutputStream below throws FileNotFoundException.
            root.mkdirs();
        }

        File file = new File(root, fileName);
        return new FileOutputStream(file);
    }
}
