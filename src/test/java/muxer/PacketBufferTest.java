/*
 * Drives a PacketBuffer through a MuxManager, with a recording filter in the chain, and checks
 * which indexes leave and when under a count regulator. A second test checks lookups at high
 * indexes. The manager gets a null demuxer because only add and addPacket run.
 */
package muxer;

import static org.junit.Assert.assertEquals;

import common.TestStreams;
import common.packet.Packet;
import common.packet.PesPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import regulator.StreamPtsPacketCountRegulator;

public class PacketBufferTest
{
    private final List<Integer> passed = new ArrayList<Integer>();
    private boolean ended;

    /**
     * Packets leave in index order while more than 2 video packets with a PTS are held, and
     * streamEnd drains the rest in order and ends the next filter.
     */
    @Test
    public void releasesInIndexOrder() throws Exception
    {
        MuxManager muxManager = new MuxManager(null);
        PacketBuffer packetBuffer = new PacketBuffer(new StreamPtsPacketCountRegulator(new int[] {0xE0}, 2));
        // The recorder is added first; add orders filters by getPosition, not by call order.
        muxManager.add(new MuxFilter()
        {
            public int addPacket(Packet packet)
            {
                passed.add(packet.getIndex());
                return 0;
            }

            public void streamEnd()
            {
                ended = true;
            }

            public int getPosition()
            {
                return POSITION_MUXER;
            }
        });
        muxManager.add(packetBuffer);

        add(muxManager, 1, 0, 3);
        // The third video packet with a PTS lets the lowest index go.
        assertEquals(List.of(0), passed);
        // 2 and 5 are audio and are not counted; video 4 brings the count to three again, so index
        // 1 leaves.
        add(muxManager, 2, 5, 4);
        assertEquals(List.of(0, 1), passed);
        // Audio packet 2 leaves, and with it video packet 3, while three video packets are held.
        add(muxManager, 7);
        assertEquals(List.of(0, 1, 2, 3), passed);

        // 4, 5 and 7 remain and must come out in index order.
        packetBuffer.streamEnd();
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 7), passed);
        assertEquals(true, ended);
    }

    /**
     * A buffer rebased to index 9000 gives absolute indexes and finds a packet in its last slot.
     */
    @Test
    public void findsPacketsAfterRebase() throws Exception
    {
        MuxManager muxManager = new MuxManager(null);
        PacketBuffer packetBuffer = new PacketBuffer(PacketBuffer.NEVER_FULL);
        muxManager.add(packetBuffer);
        // By the index % 3 rule, 9000 is video and 9002 is audio.
        add(muxManager, 9000, 9002);
        assertEquals(9002, packetBuffer.getLastIndex());
        assertEquals(9002, packetBuffer.getFirstPacket(0xC0).getIndex());
    }

    /**
     * Adds video packets with a PTS, and audio packets where index % 3 == 2.
     */
    private void add(MuxManager muxManager, int... indexes) throws Exception
    {
        // The stream id alone decides the kind, while every PES byte array is built with stream
        // 0xE0 and a PTS of 1000 × index.
        for (int index : indexes)
            muxManager.addPacket(new PesPacket(index, index % 3 == 2 ? 0xC0 : 0xE0,
                ByteBuffer.wrap(TestStreams.pes(0xE0, 1000 * index, -1, 4, true))));
    }
}
