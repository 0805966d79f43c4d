package com.evnoza.arnold.framework;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>Interface to work with files.
 * Could do that in a background thread or not.</p>
 */
public interface FileIO {

    /**
     * Opens a file for reading.
     * @param fileName A file name
     * @return a file InputStream
     * @throws FileNotFoundException if the file can't be opened
     */
    InputStream readFile(String fileName)throws FileNotFoundException;

    /**
     * Opens a file on the SD card for reading.
     * @param fileName A file name
     * @return a file InputStream
     * @throws FileNotFoundException if the file can't be opened
     */
    InputStream readFileSD(String fileName)throws FileNotFoundException;

    /**
     * Opens a file for writing.
     * @param fileName A file name
     * @return a file OutputStream
     * @throws FileNotFoundException if the file can't be opened
     */
    OutputStream writeFile(String fileName)throws FileNotFoundException;

    /**
     * Opens a file on the SD card for writing.
     * @param fileName A file name
     * @return a file OutputStream
     * @throws FileNotFoundException if the file can't be opened
     */
    OutputStream writeFileSD(String fileName)throws FileNotFoundException;
}
