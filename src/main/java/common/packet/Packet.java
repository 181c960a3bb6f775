/*
 * Couples a payload part with its stream id and its position in the input. Clock lookups are
 * passed to the payload, and PesPacket overrides them to ask its header.
 */
package common.packet;

/**
 * A packet of one stream, numbered by the order of its start in the input.
 */
public class Packet
{
    /**
     * Order key across all streams: the demuxers number packets from 0 as they meet them in the
     * input.
     */
    private final int index;
    private final int streamId;
    private final PacketPart payload;

    public Packet(int index, int streamId, PacketPart payload)
    {
        this.index = index;
        this.streamId = streamId;
        this.payload = payload;
    }

    public int getIndex()
    {
        return index;
    }

    public int getStreamId()
    {
        return streamId;
    }

    public PacketPart getPayload()
    {
        return payload;
    }

    public long getClockReference(int type)
    {
        return payload.getClockReference(type);
    }
}
