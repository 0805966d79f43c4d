package com.callania.metronomewifi.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads raw 16-bit mono PCM (little-endian, no header) in blocks of one audio buffer. The result is
 * padded with silence to a whole number of blocks. The stream is closed afterwards.
 */
public class BlockArray
{
    /**
     * Bytes of one 16-bit mono frame.
     */
    public static final int FRAME_BYTES = 2;

    /**
     * Block size used when the buffer size is unknown.
     */
    public static final int DEFAULT_BLOCK_FRAMES = 256;

    /**
     * Reads the whole stream.
     *
     * @param inputStream raw PCM data.
     * @param blockFrames frames per block; a non-positive value means {@link #DEFAULT_BLOCK_FRAMES}.
     * @return the bytes padded to whole blocks, or {@code null} if nothing could be read.
     */
    public static byte[] readBytes(InputStream inputStream, int blockFrames)
    {
        if (inputStream == null)
        {
            return null;
        }
        int blockBytes = (blockFrames > 0 ? blockFrames : DEFAULT_BLOCK_FRAMES) * FRAME_BYTES;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] block = new byte[blockBytes];
        try
        {
            int count;
            while ((count = inputStream.read(block)) != -1)
            {
                output.write(block, 0, count);
            }
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch (IOException ignored)
            {
            }
        }
        int size = output.size();
        if (size < FRAME_BYTES)
        {
            return null;
        }
        // Example: 1000 bytes in blocks of 512 become 1024, the last 24 of them zero.
        int blocks = (size + blockBytes - 1) / blockBytes;
        byte[] result = new byte[blocks * blockBytes];
        System.arraycopy(output.toByteArray(), 0, result, 0, size);
        return result;
    }

    /**
     * Reads the whole stream as samples.
     *
     * @param inputStream raw PCM data.
     * @param blockFrames frames per block; a non-positive value means {@link #DEFAULT_BLOCK_FRAMES}.
     * @return the samples padded to whole blocks, or {@code null} if nothing could be read.
     */
    public static short[] readShortBlocks(InputStream inputStream, int blockFrames)
    {
        byte[] bytes = readBytes(inputStream, blockFrames);
        if (bytes == null)
        {
            return null;
        }
        short[] samples = new short[bytes.length / FRAME_BYTES];
        for (int i = 0; i < samples.length; i++)
        {
            samples[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
        }
        return samples;
    }
}
