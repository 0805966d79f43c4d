package com.callania.metronomewifi.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Plain files of the file dialogs: paths, the start folder and text saving.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * File of the given name in the given folder; a null folder leaves the name as it is.
     */
    public static File getFile(File folder, String name) {
        return new File(folder, name);
    }

    public static String getFilePath(File folder, String name) {
        return getFile(folder, name).getPath();
    }

    /**
     * Folder where a file dialog starts when no folder is stored: the external storage, else the
     * root of the file system.
     */
    public static File locateStartFolder() {
        File folder = Environment.getExternalStorageDirectory();
        if (folder == null || !folder.isDirectory()) {
            folder = new File(File.separator);
        }
        return folder;
    }

    /**
     * Writes the text to the file at the path in UTF-8, replacing its content.
     *
     * @return whether the whole text was written.
     */
    public static boolean saveText(String path, String text) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
