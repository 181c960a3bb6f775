/*
 * Differs from TsPesMuxer only in getPacketWriter, which hands the parent an M2tsPacketWriter over
 * the same channel.
 */
package muxer.ts;

import java.nio.channels.WritableByteChannel;

/**
 * A TsPesMuxer that writes M2TS: each packet with its arrival time.
 */
public class M2tsPesMuxer extends TsPesMuxer
{
    public M2tsPesMuxer(WritableByteChannel out)
    {
        super(out);
    }

    protected TsPacketWriter getPacketWriter(WritableByteChannel out)
    {
        return new M2tsPacketWriter(out);
    }
}
