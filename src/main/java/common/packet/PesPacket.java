/*
 * Cuts a whole PES packet into a header part and a payload part, both slices sharing its bytes.
 * The payload part becomes the packet's payload, and clock lookups read the PTS from the header.
 */
package common.packet;

import java.nio.ByteBuffer;

/**
 * A PES packet split into its header and its payload.
 */
public class PesPacket extends Packet
{
    private final PesPacketPart header;

    /**
     * @param pes a whole PES packet, bytes 0..limit()
     */
    public PesPacket(int index, int streamId, ByteBuffer pes)
    {
        // The header is the 9 fixed bytes plus the length stored in byte 8. Example: byte 8 = 5
        // gives a 14-byte header and a payload starting at 14.
        this(index, streamId, pes, 9 + (pes.get(8) & 0xFF));
    }

    private PesPacket(int index, int streamId, ByteBuffer pes, int headerLength)
    {
        super(index, streamId, new PacketPart(pes.slice(headerLength, pes.limit() - headerLength)));
        header = new PesPacketPart(pes.slice(0, headerLength));
    }

    public PesPacketPart getHeader()
    {
        return header;
    }

    public long getClockReference(int type)
    {
        return header.getClockReference(type);
    }
}
