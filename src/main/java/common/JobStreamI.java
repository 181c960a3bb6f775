package common;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The input of a job, read in slices from the top.
 */
public interface JobStreamI
{
    /**
     * @return the next len bytes of the stream
     * @throws java.io.EOFException when fewer than len bytes remain
     */
    ByteBuffer slice(int len) throws IOException;

    /**
     * Starts the stream again from the top.
     */
    void reset() throws IOException;
}
