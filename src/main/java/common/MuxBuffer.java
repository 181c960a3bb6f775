/*
 * Growable byte store for packet parts. Every append goes through grow, which extends the limit.
 * When capacity runs short, grow copies the content into a new buffer, so getByteBuffer may return
 * a different object after any append. The get and set methods work at absolute offsets in the
 * buffer's byte order and never move the limit.
 */
package common;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Wraps a ByteBuffer whose content is the bytes 0..limit(). Appending writes at the limit and
 * grows it, and a larger buffer takes the place of a full one. All offsets are absolute.
 */
public class MuxBuffer
{
    private ByteBuffer buffer;

    public MuxBuffer(ByteBuffer buffer)
    {
        this.buffer = buffer;
    }

    public int limit()
    {
        return buffer.limit();
    }

    public ByteBuffer getByteBuffer()
    {
        return buffer;
    }

    /**
     * Makes room for len more bytes at the limit.
     * @return the offset of the first of them
     */
    private int grow(int len)
    {
        int start = buffer.limit();
        if (start + len > buffer.capacity())
        {
            // The capacity at least doubles, so a run of small appends copies the content only a
            // few times. Example: capacity 188 holding 188 bytes, with 10 more asked, gives
            // max(376, 198) = 376.
            ByteBuffer newBuffer = ByteBuffer.allocate(Math.max(2 * buffer.capacity(), start + len));
            // Copies bytes 0..limit of the old buffer. The duplicate leaves the old buffer's own
            // position untouched. The new buffer's position ends at start, but only absolute
            // access follows.
            newBuffer.put(buffer.duplicate().position(0));
            buffer = newBuffer;
        }
        buffer.limit(start + len);
        return start;
    }

    public void put(byte value)
    {
        buffer.put(grow(1), value);
    }

    public void appendFrom(byte[] source, int offset, int len)
    {
        buffer.put(grow(len), source, offset, len);
    }

    public void appendFrom(ByteBuffer source, int offset, int len)
    {
        buffer.put(grow(len), source, offset, len);
    }

    public int get16(int offset)
    {
        return buffer.getShort(offset) & 0xFFFF;
    }

    public void set16(int value, int offset)
    {
        buffer.putShort(offset, (short)value);
    }

    public void set32(long value, int offset)
    {
        buffer.putInt(offset, (int)value);
    }

    public void setByte(byte value, int offset)
    {
        buffer.put(offset, value);
    }

    /**
     * @return the len bytes from offset as a big-endian number
     */
    public long getLong(int offset, int len)
    {
        // Example: bytes 01 02 03 with len 3 give 0x010203. The & 0xFF stops bytes of 0x80 and up
        // from sign-extending. A len above 8 pushes the leading bytes out.
        long value = 0;
        for (int i = 0; i < len; ++i)
            value = value << 8 | buffer.get(offset + i) & 0xFF;
        return value;
    }

    /**
     * Writes the bytes 0..limit().
     */
    public void write(WritableByteChannel out) throws IOException
    {
        // A duplicate is drained, so the buffer's own position stays as it is and the write can be
        // repeated. The loop covers channels that take only part of the bytes per call.
        ByteBuffer content = buffer.duplicate().position(0);
        while (content.hasRemaining())
            out.write(content);
    }
}
