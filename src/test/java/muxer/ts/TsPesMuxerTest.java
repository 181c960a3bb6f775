/*
 * Writes a .ty input by hand: a part header and two 128 KiB chunks of records carrying video and
 * audio PES packets split into pieces. It runs TsPesMuxer.main on that input and checks the TS
 * output: table bytes and CRC, PCR placement and values, continuity counters, and each PID's
 * joined payload.
 */
package muxer.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import common.MuxBuffer;
import common.TestStreams;
import common.mpeg.MpegUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TsPesMuxerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<byte[]> records = new ArrayList<byte[]>();
    private final List<byte[]> video = new ArrayList<byte[]>();
    private final List<byte[]> audio = new ArrayList<byte[]>();

    private void record(int type, int subType, byte[] pes, int from, int to)
    {
        // The header is 16 bytes: a 20-bit size in the first two bytes and the top nibble of the
        // third, the subtype in its low nibble, and the type in the fourth. A 14-byte video header
        // piece with subtype 6 gives 00 00 E6 E0.
        ByteBuffer record = ByteBuffer.allocate(16 + to - from).putShort((short)((to - from) >> 4));
        records.add(record.put((byte)((to - from) << 4 | subType)).put((byte)type).put(16, pes, from, to - from).array());
    }

    /**
     * A 128 KiB chunk of records; the count is 16-bit little-endian when wide.
     */
    private byte[] chunk(List<byte[]> chunkRecords, boolean wide)
    {
        // Byte 0 takes the low byte of the record count and byte 3 marks wide. All 16-byte headers
        // follow from offset 4, then all payloads in the same order.
        ByteBuffer chunk = ByteBuffer.allocate(0x20000).put(0, (byte)chunkRecords.size()).put(3, (byte)(wide ? 0x80 : 0));
        chunk.position(4);
        for (byte[] record : chunkRecords)
            chunk.put(record, 0, 16);
        for (byte[] record : chunkRecords)
            chunk.put(record, 16, record.length - 16);
        return chunk.array();
    }

    /**
     * A .ty of a part header and two chunks of video (PES headers in subtype 6 records),
     * MPEG audio and closed captions becomes a .ts with PAT, PMT, PCR and the same PES packets.
     */
    @Test
    public void tyBecomesTs() throws Exception
    {
        for (int i = 0; i < 6; ++i)
        {
            byte[] pes = TestStreams.pes(0xE0, 100000 + 3003 * i, -1, 500, false);
            record(0xE0, 6, pes, 0, 14);
            // A header-only record that adds no payload bytes to the chunk.
            records.add(ByteBuffer.allocate(16).putInt(0x80000001).array());
            record(0xE0, 8, pes, 14, 264);
            record(0xE0, 8, pes, 264, 514);
            // The input PES is unbounded; the expected one carries length 514 - 6 = 508.
            video.add(ByteBuffer.wrap(pes).putShort(4, (short)(pes.length - 6)).array());
            byte[] audioPes = TestStreams.pes(0xC0, 100000 + 2160 * i, -1, 150, true);
            record(0xC0, 3, audioPes, 0, 14);
            record(0xC0, 2, audioPes, 14, audioPes.length);
            audio.add(audioPes);
        }
        // With 6 records per round, the first chunk's 14 records are two rounds plus video PES 2's
        // header and the header-only record.
        File ty = folder.newFile("in.ty");
        byte[] partHeader = new byte[0x20000];
        ByteBuffer.wrap(partHeader).putInt(0xF5467ABD);
        // Video PES 2 starts in the first chunk and ends in the second.
        Files.write(ty.toPath(), TestStreams.join(List.of(partHeader, chunk(records.subList(0, 14), false),
            chunk(records.subList(14, records.size()), true))));
        File ts = new File(folder.getRoot(), "out.ts");

        TsPesMuxer.main(new String[] {ty.getPath(), ts.getPath()});

        byte[] out = Files.readAllBytes(ts.toPath());
        assertEquals(0, out.length % 188);
        assertArrayEquals(TestStreams.hex("0002B0170001C10000F001F00002F011F00003F100F000"), Arrays.copyOfRange(out, 188 + 4, 188 + 27));
        // The section from the table id through its CRC, 22 + 4 bytes, must give a CRC of 0.
        assertEquals(0, MpegUtil.calculateCRC32(new MuxBuffer(ByteBuffer.wrap(out, 0, 188 + 31)), 188 + 5, 26));
        assertEquals(0x0376E6E7, MpegUtil.calculateCRC32(new MuxBuffer(ByteBuffer.wrap("123456789".getBytes())), 0, 9));

        List<Long> pcrs = new ArrayList<Long>();
        // pid & 1 gives 1 for video 0x1011 and 0 for audio 0x1100; each PID's first packet must
        // carry counter 1.
        int[] continuity = new int[2];
        for (int offset = 0; offset < out.length; offset += 188)
        {
            int pid = TestStreams.pid(out, offset);
            if (pid == 0x1001)
            {
                // Rebuilds the 33-bit PCR base from 32 bits plus the top bit of the next byte;
                // each PCR packet must follow a PMT that follows a PAT.
                pcrs.add(ByteBuffer.wrap(out, offset + 6, 4).getInt() * 2L + (out[offset + 10] >> 7 & 1));
                assertEquals(0x100, TestStreams.pid(out, offset - 188));
                assertEquals(0, TestStreams.pid(out, offset - 2 * 188));
            }
            else if (pid >= 0x1011)
                assertEquals(++continuity[pid & 1] & 0xF, out[offset + 3] & 0xF);
        }
        // Two PCRs, each 900 below the PTS of video PES 0 and 3 (100000 + 3 × 3003 = 109009).
        assertEquals(List.of(100000L - 900, 109009L - 900), pcrs);
        // Six 514-byte PES packets need 3 TS packets each, 18 in all.
        assertEquals(18, continuity[1]);
        assertArrayEquals(TestStreams.join(video), TestStreams.payloads(out, 188).get(0x1011).toByteArray());
        assertArrayEquals(TestStreams.join(audio), TestStreams.payloads(out, 188).get(0x1100).toByteArray());
    }
}
