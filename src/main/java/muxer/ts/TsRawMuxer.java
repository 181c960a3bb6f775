/*
 * A chain-end filter that writes each packet's TS bytes through a TsPacketWriter, then still
 * passes the packet and the end of the stream on.
 */
package muxer.ts;

import common.packet.Packet;

import demux.ts.TsRawPacketPart;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

import muxer.MuxFilter;

/**
 * Writes the TS packet of each raw packet as it is, 188 bytes.
 */
public class TsRawMuxer extends MuxFilter
{
    private final TsPacketWriter packetWriter;

    public TsRawMuxer(WritableByteChannel out)
    {
        packetWriter = new TsPacketWriter(out);
    }

    public int addPacket(Packet packet) throws IOException
    {
        // Every packet reaching this filter must carry a TsRawPacketPart payload, or the cast
        // throws.
        packetWriter.writeTsPacket((TsRawPacketPart)packet.getPayload());
        return super.addPacket(packet);
    }

    public void streamEnd() throws IOException
    {
        // Closes the channel before later filters see the end.
        packetWriter.streamEnd();
        super.streamEnd();
    }

    public int getPosition()
    {
        return POSITION_MUXER;
    }
}
