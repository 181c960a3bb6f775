/*
 * Produces M2TS output by holding transport packets until an arrival rate can be measured, then
 * writing each behind a 4-byte arrival time header. Packets collect in packetList. When a second
 * payload-start packet of the sync PID with a positive PTS arrives, calculateArrivalTime fits a
 * constant time per byte between the two PTS values. flush then writes and empties the list before
 * that packet is queued. streamEnd flushes the rest at the last rate.
 */
package muxer.ts;

import demux.ts.TsInfo;
import demux.ts.TsRawPacketPart;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.LinkedList;

public class M2tsPacketWriter extends TsPacketWriter
{
    private LinkedList packetList = new LinkedList();

    /**
     * Counts positive-PTS sync starts in packetList; flush lowers it back to 1 because the
     * triggering packet opens the next batch.
     */
    private int syncStreamId = Integer.MIN_VALUE;
    private int syncCount = 0;

    /**
     * Added to every arrival time, in PTS ticks before the multiply by 300.
     */
    private long offset = 90000;

    private ByteBuffer arrivalTimeBuffer = ByteBuffer.allocateDirect(4);
    /**
     * Both are in PTS ticks times 300. Both stay 0 until the first calculation, so packets flushed
     * before it get a zero header.
     */
    private long timePerByte;
    private long arrivalTime;

    public M2tsPacketWriter(WritableByteChannel out)
    {
        super(out);
    }

    public void writeTsPacket(TsRawPacketPart packetPart) throws IOException
    {
        TsInfo tsInfo = packetPart.getTsInfo();
        if (tsInfo.pid == syncStreamId)
        {
            if (tsInfo.pidStart)
            {
                long pts = packetPart.getClockReference(2);
                if (pts > 0)
                {
                    syncCount++;
                    if (syncCount == 2)
                    {
                        calculateArrivalTime(pts);
                        flush();
                    }
                }
            }
        }
        // Queued after any flush, so the triggering packet becomes the next batch's startPts.
        packetList.add(packetPart);
    }

    /**
     * Example: startPts 180000, endPts 183600, 2 packets before the sync packet and 10 from it.
     * That gives 384 pre and 1920 post bytes, timePerByte 1080000/1920 = 562, and arrivalTime
     * 54000000 - 215808 + 27000000 = 80784192.
     */
    private void calculateArrivalTime(long endPts)
    {
        long preSyncBytes = 0;
        long postSyncBytes = 0;

        boolean foundSync = false;
        long startPts = Long.MIN_VALUE;

        for(Iterator iterator = packetList.iterator(); iterator.hasNext();)
        {
            TsRawPacketPart packetPart = (TsRawPacketPart)iterator.next();
            TsInfo tsInfo = packetPart.getTsInfo();
            if (!foundSync && tsInfo.pid == syncStreamId && tsInfo.pidStart)
            {
                startPts = packetPart.getClockReference(2);
                foundSync = startPts > 0;
            }
            if (foundSync)
                postSyncBytes += 192;
            else
                preSyncBytes += 192;
        }

        long arrivalDelta = (endPts - startPts) * 300;
        // Integer division drops the remainder, here 562.5 becomes 562.
        timePerByte =  arrivalDelta / postSyncBytes;
        arrivalTime = startPts*300 - timePerByte*preSyncBytes + offset*300;
    }

    private void flush() throws IOException
    {
        for (Iterator iterator = packetList.iterator(); iterator.hasNext();)
        {
            TsRawPacketPart packetPart = (TsRawPacketPart)iterator.next();

            arrivalTimeBuffer.clear();
            // Only the low 30 bits of the running time go into the header.
            arrivalTimeBuffer.putInt(0, ((int)arrivalTime) & 0x3FFFFFFF);
            out.write(arrivalTimeBuffer);
            // A 192-byte part carries its own 4-byte prefix, which is skipped so the header just
            // written replaces it; other parts are written whole.
            if (packetPart.limit() == 192)
            {
                ByteBuffer payloadBuffer = packetPart.getByteBuffer();
                payloadBuffer.position(4);
                out.write(payloadBuffer);
            }
            else
                packetPart.write(out); //Should never be called this
            // Every packet advances the clock by 192 bytes' worth.
            arrivalTime += timePerByte * 192;
            iterator.remove();
        }

        --syncCount;
    }

    public TsRawPacketPart getPacketPart()
    {
        return new TsRawPacketPart(188);
    }

    public void streamEnd() throws IOException
    {
        flush();
        super.streamEnd();
    }

    public void setSyncStreamId(int syncStreamId)
    {
        this.syncStreamId = syncStreamId;
    }
}
