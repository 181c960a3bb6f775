/*
 * Remuxes a generated four-round M2TS stream with M2tsPesDemuxer into TS and into M2TS. It then
 * checks the PMT, each elementary PID's payload and the arrival times the M2TS writer adds. mux
 * keeps the call order MuxManager needs: read the stream descriptors, add the muxer, then mux.
 */
package muxer.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.FileStream;
import common.Job;
import common.TestStreams;

import demux.ts.M2tsPesDemuxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import muxer.MuxManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class M2tsPesMuxerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] input = TestStreams.join(TestStreams.m2ts(4));

    /**
     * The README example.
     */
    private byte[] mux(boolean m2ts) throws Exception
    {
        File file = folder.newFile();
        Files.write(file.toPath(), input);
        FileStream stream = new FileStream(new Job(null), new File[] {file});
        MuxManager muxManager = new MuxManager(new M2tsPesDemuxer());
        muxManager.getStreamDescriptorMap(stream);
        WritableByteChannel channel = new FileOutputStream(file + ".out").getChannel();
        muxManager.add(m2ts ? new M2tsPesMuxer(channel) : new TsPesMuxer(channel));
        muxManager.mux(stream);
        return Files.readAllBytes(new File(file + ".out").toPath());
    }

    /**
     * The PMT lists the input's streams, types and descriptors; each PID carries its PES.
     */
    @Test
    public void m2tsBecomesTs() throws Exception
    {
        byte[] out = mux(false);
        // In the second packet, after 4 header bytes, the pointer field and 12 section bytes, the
        // ES entries must match the input PMT's.
        assertArrayEquals(TestStreams.hex("02F011F000" + "81F100F006050441432D33" + "81F101F000"),
            Arrays.copyOfRange(out, 188 + 17, 188 + 38));
        // Input packets are 192 bytes with a prefix and output packets are 188; payloads skips the
        // prefix.
        Map<Integer,ByteArrayOutputStream> expected = TestStreams.payloads(input, 192);
        Map<Integer,ByteArrayOutputStream> actual = TestStreams.payloads(out, 188);
        assertEquals(expected.keySet(), actual.keySet());
        for (int pid : expected.keySet())
            assertArrayEquals(expected.get(pid).toByteArray(), actual.get(pid).toByteArray());
    }

    /**
     * The same packets behind arrival times that rise evenly from one video PTS to the next.
     */
    @Test
    public void m2tsOutputHasArrivalTimes() throws Exception
    {
        byte[] ts = mux(false);
        byte[] m2ts = mux(true);
        assertEquals(ts.length / 188 * 192, m2ts.length);
        long[] arrival = new long[ts.length / 188];
        int start = -1;
        long startPts = 0;
        for (int i = 0; i < arrival.length; ++i)
        {
            // Each M2TS packet is the TS packet behind a 4-byte prefix whose low 30 bits hold an
            // arrival time that never falls.
            assertArrayEquals(Arrays.copyOfRange(ts, 188 * i, 188 * i + 188), Arrays.copyOfRange(m2ts, 192 * i + 4, 192 * i + 192));
            arrival[i] = ByteBuffer.wrap(m2ts, 192 * i, 4).getInt() & 0x3FFFFFFF;
            assertTrue(i == 0 || arrival[i] >= arrival[i - 1]);
            // Only packets that start a video PES anchor the clock. The 419-byte PES fills its
            // first packet, so no adaptation field moves the PTS away from byte 4 + 9 = 13.
            if (TestStreams.pid(ts, 188 * i) != 0x1011 || (ts[188 * i + 1] & 0x40) == 0)
                continue;
            int pts = 188 * i + 13;
            long value = (ts[pts] & 0x0EL) << 29 | (ByteBuffer.wrap(ts, pts + 1, 2).getShort() & 0xFFFE) << 14
                | (ByteBuffer.wrap(ts, pts + 3, 2).getShort() & 0xFFFE) >> 1;
            // The first anchor must arrive at (PTS + 90000) × 300. Between anchors, each step is
            // the PTS span × 300 spread over the packets and rounded down to a multiple of 192.
            // For example, 3600 over 6 packets gives 1080000 / 1152 = 937, so steps of 179904.
            if (start < 0)
                assertEquals(value * 300 + 90000 * 300, arrival[i]);
            else
                for (int k = start + 1; k < i; ++k)
                    assertEquals((value - startPts) * 300 / ((i - start) * 192) * 192, arrival[k] - arrival[k - 1]);
            start = i;
            startPts = value;
        }
        // The last anchor must be the input's last video PTS, 90000 + 3 × 3600 = 100800.
        assertEquals(90000 + 3 * 3600, startPts);
    }
}
