/*
 * Test helpers that build byte-exact transport streams. pes makes a PES packet, packets cuts it
 * into 188-byte TS packets with a counter the caller keeps, and m2ts assembles a whole stream of
 * tables and three elementary PIDs behind arrival-time prefixes. payloads goes the other way,
 * joining each elementary PID's payload so that tests can compare streams regardless of packet
 * boundaries.
 */
package common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds small transport streams for tests, and reads back their payloads.
 */
public class TestStreams
{
    /**
     * A PES packet with a PTS, and a DTS when dts >= 0, then len payload bytes counting up.
     */
    public static byte[] pes(int streamId, long pts, long dts, int len, boolean bounded)
    {
        // The header is 9 fixed bytes plus 5 per timestamp: 14 with a PTS only, 19 with a PTS and
        // a DTS.
        int headerLength = dts >= 0 ? 19 : 14;
        ByteBuffer pes = ByteBuffer.allocate(headerLength + len);
        // The length field counts the bytes after itself, so a bounded 400-byte PES with a DTS
        // gets 19 - 6 + 400 = 413; unbounded packets write 0.
        pes.putInt(0x100 | streamId).putShort((short)(bounded ? headerLength - 6 + len : 0)).put((byte)0x80);
        pes.put((byte)(dts >= 0 ? 0xC0 : 0x80)).put((byte)(headerLength - 9));
        putTimeStamp(pes, dts >= 0 ? 3 : 2, pts);
        if (dts >= 0)
            putTimeStamp(pes, 1, dts);
        for (int i = 0; i < len; ++i)
            pes.put((byte)i);
        return pes.array();
    }

    private static void putTimeStamp(ByteBuffer pes, int prefix, long value)
    {
        // Spreads a 33-bit timestamp over 5 bytes as 3, 15 and 15 bits, each group followed by a
        // marker bit 1, with the prefix in the top nibble.
        pes.put((byte)(prefix << 4 | (value >> 29 & 0x0E) | 1));
        pes.putShort((short)(value >> 14 & 0xFFFE | 1)).putShort((short)(value << 1 & 0xFFFE | 1));
    }

    /**
     * 188-byte packets of one PID holding data, the last one stuffed.
     */
    public static List<byte[]> packets(int pid, byte[] data, int[] continuity)
    {
        List<byte[]> packets = new ArrayList<byte[]>();
        for (int offset = 0; offset < data.length; offset += 184)
        {
            ByteBuffer packet = ByteBuffer.allocate(188);
            int len = Math.min(184, data.length - offset);
            packet.put((byte)0x47).putShort((short)(pid | (offset == 0 ? 0x4000 : 0)));
            // The counter is shared through continuity[0], so successive calls on one PID keep
            // counting; only its low 4 bits are written. Empty data yields no packets.
            packet.put((byte)((len < 184 ? 0x30 : 0x10) | continuity[0]++ & 0xF));
            if (len < 184)
            {
                // Pads a short payload with an adaptation field of 183 - len bytes. For len 120
                // that is 63: a flags byte, then stuffing up to position 188 - 120 = 68, which is
                // 62 bytes. At len 183 only the length byte 0 is written.
                packet.put((byte)(183 - len));
                if (len < 183)
                    packet.put((byte)0);
                while (packet.position() < 188 - len)
                    packet.put((byte)0xFF);
            }
            packets.add(packet.put(data, offset, len).array());
        }
        return packets;
    }

    /**
     * PAT (program 1 on PMT PID 0x100) and PMT (PCR PID 0x1001; video 0x1011, AC-3 0x1100 with a
     * registration descriptor, AC-3 0x1101), then rounds of a PCR packet and a PES on each, in
     * M2TS packets with rising arrival times.
     */
    public static List<byte[]> m2ts(int rounds)
    {
        List<byte[]> packets = new ArrayList<byte[]>();
        packets.addAll(packets(0, hex("0000B00D0001C100000001E10000000000"), new int[1]));
        packets.addAll(packets(0x100, hex("0002B0220001C10000F001F000" + "02F011F000"
            + "81F100F006050441432D33" + "81F101F000" + "00000000"), new int[1]));
        // One counter per elementary PID, carried across rounds, while the PAT and the PMT each
        // start at 0.
        int[][] continuity = new int[3][1];
        for (int i = 0; i < rounds; ++i)
        {
            // PTS values rise by 3600 per round, and the video DTS lies one step behind its PTS.
            long pts = 90000 + 3600 * i;
            packets.add(ByteBuffer.allocate(188).putInt(0x47100120).put((byte)183).put((byte)0x10).array());
            packets.addAll(packets(0x1011, pes(0xE0, pts, pts - 3600, 400, true), continuity[0]));
            packets.addAll(packets(0x1100, pes(0xBD, pts, -1, 150, true), continuity[1]));
            packets.addAll(packets(0x1101, pes(0xBD, pts, -1, 120, true), continuity[2]));
        }
        List<byte[]> m2ts = new ArrayList<byte[]>();
        for (int i = 0; i < packets.size(); ++i)
            m2ts.add(ByteBuffer.allocate(192).putInt(1000 * i).put(packets.get(i)).array());
        return m2ts;
    }

    public static byte[] join(List<byte[]> parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }

    public static byte[] hex(String hex)
    {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; ++i)
            bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    public static int pid(byte[] ts, int offset)
    {
        return (ts[offset + 1] & 0x1F) << 8 | ts[offset + 2] & 0xFF;
    }

    /**
     * The payload bytes of each PID from 0x1011 up, joined, in a stream of size-byte packets.
     */
    public static Map<Integer,ByteArrayOutputStream> payloads(byte[] stream, int size)
    {
        Map<Integer,ByteArrayOutputStream> payloads = new TreeMap<Integer,ByteArrayOutputStream>();
        // Starting at size - 188 skips the 4-byte prefix when size is 192.
        for (int offset = size - 188; offset < stream.length; offset += size)
        {
            int control = stream[offset + 3] >> 4 & 3;
            // Control 3 puts the payload after the adaptation field and its length byte. Packets
            // without the payload bit, like the PCR-only ones, are skipped.
            int payload = offset + (control == 3 ? 5 + (stream[offset + 4] & 0xFF) : 4);
            if (pid(stream, offset) >= 0x1011 && (control & 1) != 0)
                payloads.computeIfAbsent(pid(stream, offset), pid -> new ByteArrayOutputStream())
                    .write(stream, payload, offset + 188 - payload);
        }
        return payloads;
    }
}
