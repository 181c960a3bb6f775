/*
 * Keeps a running count of held packets whose stream id is listed and for which
 * getClockReference(2) is not NO_CLOCK. addedPacket raises the count and removedPacket lowers it,
 * using the same test, so both must be called for the same packets.
 */
package regulator;

import common.packet.Packet;
import common.packet.PacketPart;

import muxer.PacketBuffer;
import muxer.PacketBufferRegulatorI;

/**
 * Counts the buffered packets of some streams that carry a PTS, and asks for release while more
 * than a given count are held.
 */
public class StreamPtsPacketCountRegulator implements PacketBufferRegulatorI
{
    private final int[] streamIds;
    private final int count;
    private int held = 0;

    public StreamPtsPacketCountRegulator(int[] streamIds, int count)
    {
        this.streamIds = streamIds;
        this.count = count;
    }

    private boolean counts(Packet packet)
    {
        for (int streamId : streamIds)
            if (packet.getStreamId() == streamId)
                return packet.getClockReference(2) != PacketPart.NO_CLOCK;
        return false;
    }

    public void addedPacket(PacketBuffer packetBuffer, Packet packet)
    {
        if (counts(packet))
            ++held;
    }

    public void removedPacket(Packet packet)
    {
        if (counts(packet))
            --held;
    }

    public int isFull()
    {
        // Answers 0, release, only while held exceeds count: with count 2, three held gives 0 and
        // two gives 1.
        return held > count ? 0 : 1;
    }
}
