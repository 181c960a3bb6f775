package demux.ts;

import java.nio.ByteBuffer;

public class M2tsRawPacketPart extends TsRawPacketPart
{

    /**
     * Constructs an TsPacketPart with the specified number of bytes.
     * @param len
     */
    public M2tsRawPacketPart(int len)
    {
        super(len);
    }

    /**
     * Constructs an TsPacketPart with the already read bytes
     * @param buffer
     */
    public M2tsRawPacketPart(ByteBuffer buffer)
    {
        super(buffer);
    }

    public int getTsSyncOffset()
    {
        return 4;
    }

    public void offsetClock(long clockOffset)
    {
        super.offsetClock(clockOffset);
        // The offset is scaled by 300 to 27 MHz ticks. Because + binds before &, the sum itself is
        // masked to 30 bits and wraps. For example, an offset of 90000 adds 27,000,000.
        long arrivalTime = getLong(0, 4) + (clockOffset * 300) & 0x3FFFFFFF;
        set32(arrivalTime, 0);
    }
}
