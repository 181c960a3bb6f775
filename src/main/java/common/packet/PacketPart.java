/*
 * Adds clock access to MuxBuffer. getClockReference gives NO_CLOCK here and is overridden by the
 * PES header and TS parts. Those parts use getPts and the time stamp helpers to read and rewrite
 * 33-bit values packed with marker bits.
 */
package common.packet;

import common.MuxBuffer;

import java.nio.ByteBuffer;

/**
 * A part of a packet: a header or a payload.
 */
public class PacketPart extends MuxBuffer
{
    /**
     * The clock reference of a part that holds none.
     */
    public static final long NO_CLOCK = Long.MIN_VALUE + 1;

    public PacketPart(ByteBuffer buffer)
    {
        super(buffer);
    }

    /**
     * @param type 2 for the PTS, the only kind there is
     * @return the clock, or NO_CLOCK
     */
    public long getClockReference(int type)
    {
        return NO_CLOCK;
    }

    /**
     * @return the PTS of the PES header at offset, or NO_CLOCK when it has none
     */
    protected long getPts(int offset)
    {
        if ((getLong(offset + 7, 1) & 0x80) == 0)
            return NO_CLOCK;
        return getTimeStamp(offset + 9);
    }

    /**
     * Reads a 33-bit PES time stamp from its 5 bytes with marker bits.
     */
    protected long getTimeStamp(int offset)
    {
        long value = getLong(offset, 5);
        // The 40 bits hold 4 prefix bits, then 3, 15 and 15 time stamp bits, each group followed
        // by a marker bit, and the shifts drop the markers. Example: a low byte of 0x03 with the
        // rest zero reads as 1.
        return (value >> 3 & 0x1C0000000L) | (value >> 2 & 0x3FFF8000L) | (value >> 1 & 0x7FFF);
    }

    /**
     * Writes a 33-bit PES time stamp, keeping the 4-bit prefix and the marker bits.
     */
    protected void setTimeStamp(long timeStamp, int offset)
    {
        // The mask keeps the prefix and the three marker bits and clears the rest before the new
        // value goes in. Example: writing 1 shifts it to 0x02, which joins the marker in the low
        // byte as 0x03.
        long value = getLong(offset, 5) & 0xF100010001L;
        value |= (timeStamp & 0x1C0000000L) << 3 | (timeStamp & 0x3FFF8000L) << 2 | (timeStamp & 0x7FFF) << 1;
        setByte((byte)(value >> 32), offset);
        set32(value, offset + 1);
    }
}
