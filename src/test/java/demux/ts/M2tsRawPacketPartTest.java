/*
 * Builds one 192-byte M2TS packet by hand, with a PCR in its adaptation field and a PES holding a
 * PTS and a DTS. The test then shifts it by 90000 and reads back every clock.
 */
package demux.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import common.TestStreams;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class M2tsRawPacketPartTest
{
    /**
     * PCR, PTS and DTS move by the offset; the arrival time by offset * 300, wrapping at 30
     * bits.
     */
    @Test
    public void offsetClockMovesEveryClock()
    {
        long arrival = 0x3F000000L;
        byte[] pes = TestStreams.pes(0xE0, 300000, 296400, 10, false);
        ByteBuffer packet = ByteBuffer.allocate(192).putInt((int)(0x40000000L | arrival));
        packet.put((byte)0x47).putShort((short)0x5011).put((byte)0x30).put((byte)(183 - pes.length));
        // The PCR base 200000 goes in as its top 32 bits and then a byte carrying its low bit;
        // getLong(10, 6) >> 15 later reads the base back.
        packet.put((byte)0x10).putInt(200000 >> 1).put((byte)0x7E).put((byte)0);
        while (packet.position() < 192 - pes.length)
            packet.put((byte)0xFF);
        M2tsRawPacketPart part = new M2tsRawPacketPart(packet.put(pes).flip());

        part.offsetClock(90000);

        // 0x3F000000 + 27000000 = 1083964608 exceeds 2^30, so the expected arrival wraps to
        // 10222784.
        assertEquals((arrival + 27000000) & 0x3FFFFFFF, part.getLong(0, 4));
        assertEquals(200000 + 90000, part.getLong(10, 6) >> 15);
        // This reads the original array, so offsetClock must rewrite the bytes in place.
        assertArrayEquals(TestStreams.pes(0xE0, 390000, 386400, 10, false),
            Arrays.copyOfRange(packet.array(), 192 - pes.length, 192));
    }
}
