/*
 * Copies one 188-byte TS packet per call from a raw packet part onto a channel, and closes the
 * channel at the end of the stream.
 */
package muxer.ts;

import demux.ts.TsRawPacketPart;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Writes 188-byte TS packets to a channel.
 */
public class TsPacketWriter
{
    protected WritableByteChannel out;

    public TsPacketWriter(WritableByteChannel out)
    {
        this.out = out;
    }

    /**
     * Writes the 188 bytes from the part's sync byte.
     */
    public void writeTsPacket(TsRawPacketPart packetPart) throws IOException
    {
        int sync = packetPart.getTsSyncOffset();
        // A duplicate is cut to the window from the sync byte, so the part's own position and
        // limit stay as they were.
        ByteBuffer packet = packetPart.getByteBuffer().duplicate().limit(sync + 188).position(sync);
        // A channel may take fewer bytes than offered, so writing repeats until all 188 are out.
        while (packet.hasRemaining())
            out.write(packet);
    }

    public TsRawPacketPart getPacketPart()
    {
        return new TsRawPacketPart(188);
    }

    /**
     * Plain TS needs no sync stream.
     */
    public void setSyncStreamId(int syncStreamId)
    {
    }

    public void streamEnd() throws IOException
    {
        close();
    }

    public void close() throws IOException
    {
        out.close();
    }
}
