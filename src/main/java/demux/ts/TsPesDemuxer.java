/*
 * Reuses the raw TS loop but overrides demuxPacket, so only kept PIDs are gathered and PAT, PMT
 * and PCR packets are not handed on. Each PID's payloads pile up in pesMap until its next unit
 * start flushes them as a PesPacket. When the loop ends, demux flushes what each PID still holds.
 */
package demux.ts;

import common.JobStreamI;
import common.MuxBuffer;
import common.packet.PesPacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import muxer.MuxManager;

/**
 * Gathers the payload of each kept PID into PES packets. A PES ends when the next one of its PID
 * starts, or at the end of the input, and takes its index when it starts.
 */
public class TsPesDemuxer extends TsRawDemuxer
{
    /**
     * The open PES of each PID. indexMap holds the index each one took at its start.
     */
    private final Map<Integer,MuxBuffer> pesMap = new HashMap<Integer,MuxBuffer>();
    private final Map<Integer,Integer> indexMap = new HashMap<Integer,Integer>();

    public void demux(JobStreamI stream, MuxManager muxManager) throws IOException
    {
        // Clearing pesMap keeps data of an earlier run from being flushed into this one.
        // super.demux restarts the index at 0.
        pesMap.clear();
        super.demux(stream, muxManager);
        for (Integer pid : pesMap.keySet())
            muxManager.addPacket(new PesPacket(indexMap.get(pid), pid, pesMap.get(pid).getByteBuffer()));
    }

    protected void demuxPacket(TsRawPacketPart part, MuxManager muxManager) throws IOException
    {
        TsInfo tsInfo = part.getTsInfo();
        if (!pidSet.contains(tsInfo.pid))
            return;
        MuxBuffer pes = pesMap.get(tsInfo.pid);
        if (tsInfo.pidStart)
        {
            if (pes != null)
                muxManager.addPacket(new PesPacket(indexMap.get(tsInfo.pid), tsInfo.pid, pes.getByteBuffer()));
            // A fresh 64 KiB buffer with no content yet, which grows as payloads are appended.
            pesMap.put(tsInfo.pid, pes = new MuxBuffer(ByteBuffer.allocate(0x10000).limit(0)));
            indexMap.put(tsInfo.pid, index++);
        }
        // Payload met before a PID's first unit start has no PES to join and is dropped. A packet
        // without payload appends 0 bytes.
        if (pes != null)
            pes.appendFrom(part.getByteBuffer(), tsInfo.payloadOffset, part.limit() - tsInfo.payloadOffset);
    }
}
