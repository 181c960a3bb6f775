/*
 * Works on whole chunks. getChunk reads one chunk at a time and skips part headers, and
 * getRecordCount and getRecordSize decode the record headers, whose data follows them in the same
 * order. getStreamDescriptorMap scans record types to name up to two streams, then rewinds. demux
 * sends each record's data to the PesStream of its type. The PesStream cuts PES packets at start
 * codes and numbers them from the shared index.
 */
package demux.ty;

import common.JobStreamI;
import common.MuxBuffer;
import common.StreamDescriptor;
import common.packet.PesPacket;

import demux.Demuxer;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

import muxer.MuxManager;

/**
 * Demuxes a TiVo .ty recording. It is made of 128 KiB chunks; each but the part headers holds a
 * record count, 16-byte record headers and then the records' data. The data of each stream's
 * records, joined in order, is a PES stream, cut into packets at each start code of its stream id.
 */
public class TyPesDemuxer extends Demuxer
{
    /**
     * Every slice is one chunk of this size, and a trailing piece shorter than it ends the input.
     */
    private static final int CHUNK_SIZE = 0x20000;
    private static final int PART_HEADER = 0xF5467ABD;
    private static final int VIDEO = 0xE0;
    private static final int AUDIO = 0xC0;
    private static final int AC3 = 0xBD;

    /**
     * Shared by every PesStream, so PES packets of all streams are numbered in the order their
     * start codes are met. demux resets it to 0.
     */
    private int index;

    /**
     * The PES packet being cut from one stream's record data.
     */
    private class PesStream
    {
        private final int streamId;
        /**
         * Record data from the start code of the current PES on, or before the first one.
         */
        private MuxBuffer data = new MuxBuffer(ByteBuffer.allocate(0x10000).limit(0));
        /**
         * The current PES's index, -1 before the first start code.
         */
        private int pesIndex = -1;
        /**
         * The first position of data not yet checked for a start code. It lags the limit by 3, so
         * a code split across two records is still found.
         */
        private int scan = 0;

        private PesStream(int streamId)
        {
            this.streamId = streamId;
        }

        private void add(ByteBuffer chunk, int offset, int len, MuxManager muxManager) throws IOException
        {
            data.appendFrom(chunk, offset, len);
            ByteBuffer bytes = data.getByteBuffer();
            // i is checked only while all 4 code bytes are present. Example: a limit of 10 checks
            // 0 to 6 and leaves scan at 7.
            for (int i = scan; i + 3 < data.limit(); ++i)
            {
                // A code at position 0 counts only before the first PES. This way the start code
                // that a cut leaves at the front of data is never taken for a new one.
                if (bytes.get(i) == 0 && bytes.get(i + 1) == 0 && bytes.get(i + 2) == 1
                    && (bytes.get(i + 3) & 0xFF) == streamId && (i > 0 || pesIndex < 0))
                {
                    if (pesIndex >= 0)
                        muxManager.addPacket(new PesPacket(pesIndex, streamId, bytes.slice(0, i)));
                    // Before the first start code pesIndex is -1, so nothing is handed on and the
                    // copy below drops the bytes before i.
                    pesIndex = index++;
                    // Data again begins at the new PES's start code, with room for at least 64 KiB
                    // of coming records.
                    MuxBuffer rest = new MuxBuffer(ByteBuffer.allocate(Math.max(0x10000, data.limit() - i)).limit(0));
                    rest.appendFrom(bytes, i, data.limit() - i);
                    data = rest;
                    bytes = data.getByteBuffer();
                    // The loop's ++ then moves on to 1, past the code just found.
                    i = 0;
                }
            }
            scan = Math.max(0, data.limit() - 3);
        }

        private void end(MuxManager muxManager) throws IOException
        {
            // A stream whose start code never appeared hands on nothing, and its data is dropped.
            if (pesIndex >= 0)
                muxManager.addPacket(new PesPacket(pesIndex, streamId, data.getByteBuffer()));
        }
    }

    /**
     * @return the next chunk that is not a part header
     */
    private ByteBuffer getChunk(JobStreamI stream) throws IOException
    {
        ByteBuffer chunk;
        // slice throws EOFException at the end of the input, which ends the loops of both callers.
        while ((chunk = stream.slice(CHUNK_SIZE)).getInt(0) == PART_HEADER)
            ;
        return chunk;
    }

    /**
     * The count is byte 0, or bytes 0-1 little-endian when byte 3 has its top bit set.
     */
    private int getRecordCount(ByteBuffer chunk)
    {
        // Example: bytes 34 01 00 80 give 0x134 = 308 records. With byte 3 at 00, only byte 0
        // counts, giving 0x34 = 52.
        if ((chunk.get(3) & 0x80) != 0)
            return (chunk.get(0) & 0xFF) | (chunk.get(1) & 0xFF) << 8;
        return chunk.get(0) & 0xFF;
    }

    /**
     * @return the data size of the record whose header is at offset; 0 when its data is inline
     */
    private int getRecordSize(ByteBuffer chunk, int offset)
    {
        int b0 = chunk.get(offset) & 0xFF;
        // An inline record takes no bytes of the data area, so it adds 0 to the running offset in
        // demux.
        if ((b0 & 0x80) != 0)
            return 0;
        // 20 bits: byte 0, byte 1 and the top nibble of byte 2, whose low nibble is the subtype.
        // Example: 00 12 30 gives 0x123 = 291.
        return (b0 << 8 | chunk.get(offset + 1) & 0xFF) << 4 | (chunk.get(offset + 2) & 0xFF) >> 4;
    }

    /**
     * Reads the record headers until a video and an audio stream are found, or to the end. Audio
     * record subtype 3 is MPEG audio, 9 is AC-3.
     */
    public Map<Integer,StreamDescriptor> getStreamDescriptorMap(JobStreamI stream, MuxManager muxManager) throws IOException
    {
        Map<Integer,StreamDescriptor> streamDescriptorMap = new TreeMap<Integer,StreamDescriptor>();
        try
        {
            // Stops at two entries of any kinds, so which streams are named depends on which
            // records come first. EOFException ends the scan with whatever was found.
            while (streamDescriptorMap.size() < 2)
            {
                ByteBuffer chunk = getChunk(stream);
                for (int i = 0, count = getRecordCount(chunk); i < count; ++i)
                {
                    // Record headers are 16 bytes each from offset 4. Byte 2's low nibble is the
                    // subtype, and byte 3 is the type.
                    int subType = chunk.get(4 + 16 * i + 2) & 0x0F;
                    int type = chunk.get(4 + 16 * i + 3) & 0xFF;
                    if (type == VIDEO)
                        streamDescriptorMap.put(VIDEO, new StreamDescriptor(VIDEO, 1, 0x02, new byte[0], null));
                    else if (type == AUDIO && subType == 3)
                        streamDescriptorMap.put(AUDIO, new StreamDescriptor(AUDIO, 2, 0x03, new byte[0], null));
                    else if (type == AUDIO && subType == 9)
                        streamDescriptorMap.put(AC3, new StreamDescriptor(AC3, 2, 0x81, new byte[0], null));
                }
            }
        }
        catch (EOFException e) { }
        stream.reset();
        return streamDescriptorMap;
    }

    public void demux(JobStreamI stream, MuxManager muxManager) throws IOException
    {
        // Keyed by record type: video records are 0xE0, MPEG audio and AC-3 records are 0xC0.
        Map<Integer,PesStream> pesStreamMap = new TreeMap<Integer,PesStream>();
        for (StreamDescriptor streamDescriptor : muxManager.getMuxedStreamDescriptorColl())
        {
            int streamId = streamDescriptor.getStreamId();
            // The PesStream scans for the descriptor's own id, so data from 0xC0 records is cut at
            // 0xBD start codes when the 0xBD stream is muxed.
            pesStreamMap.put(streamId == VIDEO ? VIDEO : AUDIO, new PesStream(streamId));
        }
        index = 0;
        try
        {
            while (true)
            {
                ByteBuffer chunk = getChunk(stream);
                int count = getRecordCount(chunk);
                // Record data starts right after the 4 count bytes and the headers. Example: 3
                // records put the first data at 4 + 48 = 52.
                int offset = 4 + 16 * count;
                for (int i = 0; i < count; ++i)
                {
                    int size = getRecordSize(chunk, 4 + 16 * i);
                    PesStream pesStream = pesStreamMap.get(chunk.get(4 + 16 * i + 3) & 0xFF);
                    if (pesStream != null)
                        pesStream.add(chunk, offset, size, muxManager);
                    // The offset moves past every record, kept or not, so later records still find
                    // their data.
                    offset += size;
                }
            }
        }
        catch (EOFException e) { }
        // Each stream's last PES is handed on only here, after packets of other streams that may
        // have started later.
        for (PesStream pesStream : pesStreamMap.values())
            pesStream.end(muxManager);
    }
}
