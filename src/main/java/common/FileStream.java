/*
 * Joins a list of files into one byte stream read in fixed-size slices. slice opens the next file
 * whenever the current one runs out, so one slice may span a file boundary. reset closes any open
 * file and rewinds to the first.
 */
package common;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads its files one after the other as one stream.
 */
public class FileStream implements JobStreamI
{
    private final File[] files;
    private int fileIndex = 0;
    private InputStream in;

    public FileStream(Job job, File[] files)
    {
        this.files = files;
    }

    public File[] getFiles()
    {
        return files;
    }

    public ByteBuffer slice(int len) throws IOException
    {
        byte[] bytes = new byte[len];
        int read = 0;
        while (read < len)
        {
            if (in == null)
            {
                if (fileIndex == files.length)
                    throw new EOFException();
                in = new BufferedInputStream(new FileInputStream(files[fileIndex++]), 0x40000);
            }
            int n = in.readNBytes(bytes, read, len - read);
            read += n;
            // Fewer bytes than asked means this file is at its end, so it is closed and the next
            // pass of the loop opens the following file. When no file is left, the bytes gathered
            // so far are dropped and an EOFException is thrown.
            if (read < len)
            {
                in.close();
                in = null;
            }
        }
        return ByteBuffer.wrap(bytes);
    }

    public void reset() throws IOException
    {
        if (in != null)
            in.close();
        in = null;
        fileIndex = 0;
    }
}
