/*
 * Runs M2tsRawDemuxer.main on a generated M2TS file placed under BDMV/STREAM and checks both what
 * it prints and the bytes it writes, first without a playlist folder and then with one. A second
 * test checks that a missing input leaves no output file.
 */
package demux.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.TestStreams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class M2tsRawDemuxerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String run(String... args)
    {
        // Swaps System.out for a buffer around main and restores it in finally, so a throwing main
        // leaves later output alone; the captured text is returned.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try
        {
            M2tsRawDemuxer.main(args);
        }
        finally
        {
            System.setOut(out);
        }
        return printed.toString();
    }

    /**
     * A playlist with one PlayItem, clip 00008 M2TS: video 0x1011, audio 0x1100 eng and 0x1101 fra.
     */
    private static byte[] playList()
    {
        String streams = "09011011000000000000050231000000" + "09011100000000000000058131656E67"
            + "09011101000000000000058131667261";
        // The length counts the 16-byte header without its own 2 bytes, plus the stream entries:
        // 14 + 48 = 62 for three 16-byte entries.
        String stn = String.format("%04X", 16 + streams.length() / 2 - 2) + "0000" + "01020000000000" + "0000000000";
        String item = "3030303038" + "4D325453" + "0001" + "00" + "00000000" + "00015F90" + "0000000000000000"
            + "00" + "00" + "0000" + stn + streams;
        // Each enclosing length is half the hex length of what it wraps: 16 bits for the item, 32
        // bits for the playlist.
        String playList = "0000" + "0001" + "0000" + String.format("%04X", item.length() / 2) + item;
        return TestStreams.hex("4D504C5330323030" + "00000014" + "00000000" + "00000000"
            + String.format("%08X", playList.length() / 2) + playList);
    }

    /**
     * The map gets the playlist's languages; the output holds the PAT, PMT, PCR, video and
     * first audio packets in input order, without their prefix. Without playlists the languages
     * stay as the PMT gave them.
     */
    @Test
    public void remuxKeepsVideoAndFirstAudio() throws Exception
    {
        File stream = new File(folder.newFolder("BDMV", "STREAM"), "00008.m2ts");
        List<byte[]> input = TestStreams.m2ts(3);
        Files.write(stream.toPath(), TestStreams.join(input));
        File output = new File(folder.getRoot(), "out.ts");
        // The expected output drops PID 0x1101 and cuts each packet's 4-byte prefix, keeping input
        // order.
        List<byte[]> expected = new ArrayList<byte[]>();
        for (byte[] packet : input)
            if (Arrays.asList(0, 0x100, 0x1001, 0x1011, 0x1100).contains(TestStreams.pid(packet, 4)))
                expected.add(Arrays.copyOfRange(packet, 4, 192));

        String printed = run(stream.getPath(), output.getPath());
        assertTrue(printed, printed.contains("0x1100 type 0x81 class 2 language null"));
        assertArrayEquals(TestStreams.join(expected), Files.readAllBytes(output.toPath()));

        // The same stream again, now with a playlist: only the printed languages may change, and
        // the written bytes must not.
        Files.write(new File(folder.newFolder("BDMV", "PLAYLIST"), "00000.mpls").toPath(), playList());
        printed = run(stream.getPath(), output.getPath());
        // (?s) lets .* cross newlines, and the pattern also requires 0x1100 to be printed before
        // 0x1101.
        assertTrue(printed, printed.matches("(?s).*0x1100 type 0x81 class 2 language eng.*0x1101 type 0x81 class 2 language fra.*"));
        assertArrayEquals(TestStreams.join(expected), Files.readAllBytes(output.toPath()));
    }

    @Test
    public void missingInputWritesNothing() throws Exception
    {
        File output = new File(folder.getRoot(), "out.ts");
        // The input file is never created.
        run(new File(folder.getRoot(), "00008.m2ts").getPath(), output.getPath());
        assertFalse(output.exists());
    }
}
