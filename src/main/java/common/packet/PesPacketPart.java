/*
 * Reads the PTS of a PES header whose start code is at offset 0. Any clock type other than 2
 * yields NO_CLOCK.
 */
package common.packet;

import java.nio.ByteBuffer;

/**
 * A PES header: start code, stream id, length, flags and the optional fields.
 */
public class PesPacketPart extends PacketPart
{
    public PesPacketPart(ByteBuffer buffer)
    {
        super(buffer);
    }

    public long getClockReference(int type)
    {
        return type == 2 ? getPts(0) : NO_CLOCK;
    }
}
