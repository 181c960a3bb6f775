/*
 * Adapts the TS PES demuxer to 192-byte packets whose transport data starts after a 4-byte prefix.
 */
package demux.ts;

import common.JobStreamI;

import java.io.IOException;

public class M2tsPesDemuxer extends TsPesDemuxer
{
    public int getOffset()
    {
        return 4;
    }

    protected int getPacketSize()
    {
        return 192;
    }

    protected TsRawPacketPart getPacketPart(JobStreamI stream) throws IOException
    {
        return new M2tsRawPacketPart(stream.slice(192));
    }
}
