/*
 * Works in two passes over 188-byte packets. getStreamDescriptorMap finds the first PAT, takes the
 * PMT PID of its first program and reads that PMT into descriptors. It also remembers the PMT and
 * PCR PIDs, then rewinds the input. demux reads packets until the input ends and passes each to
 * demuxPacket, which subclasses override. Here a packet is kept when its PID is the PAT, the PMT,
 * the PCR or a muxed stream.
 */
package demux.ts;

import common.JobStreamI;
import common.StreamDescriptor;
import common.packet.Packet;

import demux.Demuxer;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import muxer.MuxManager;

/**
 * Demuxes a transport stream of 188-byte packets. Every packet of a kept PID is handed on as it
 * is, and so are the PAT, the PMT and the PCR packets.
 */
public class TsRawDemuxer extends Demuxer
{
    /**
     * The kept PIDs while demuxing.
     */
    protected Set<Integer> pidSet;
    /**
     * The index the next packet gets.
     */
    protected int index;
    /**
     * -1 until getStreamDescriptorMap runs, and no PID matches -1. Without that call, only PID 0
     * and the muxed PIDs are kept.
     */
    private int pmtPid = -1;
    private int pcrPid = -1;

    public int getOffset()
    {
        return 0;
    }

    /**
     * @return 188
     */
    protected int getPacketSize()
    {
        return 188;
    }

    protected TsRawPacketPart getPacketPart(JobStreamI stream) throws IOException
    {
        // Reads exactly getPacketSize() bytes. An input that ends mid-packet throws EOFException,
        // and the partial packet is lost.
        return new TsRawPacketPart(stream.slice(getPacketSize()));
    }

    /**
     * @return the part's PSI section of the PID, or -1 when none starts in it
     */
    private int getSection(TsRawPacketPart part, int pid)
    {
        TsInfo tsInfo = part.getTsInfo();
        if (tsInfo.pid != pid || !tsInfo.pidStart)
            return -1;
        // The byte at the payload start is the pointer field: the number of bytes before the
        // section begins. Example: payload at 4 and pointer 0 put the section at 5.
        return tsInfo.payloadOffset + 1 + (int)part.getLong(tsInfo.payloadOffset, 1);
    }

    /**
     * Reads the PAT and the PMT of the first program. Each stream is keyed by its PID, with the
     * language of its ISO 639 descriptor, if any.
     */
    public Map<Integer,StreamDescriptor> getStreamDescriptorMap(JobStreamI stream, MuxManager muxManager) throws IOException
    {
        TsRawPacketPart part;
        int section;
        // Packets are read until a PAT section starts. Packets read on the way are consumed, which
        // is why the input is reset at the end.
        while ((section = getSection(part = getPacketPart(stream), 0)) < 0)
            ;
        pmtPid = -1;
        // The section length counts everything after the section's first 3 bytes, including the
        // 4-byte CRC, which end leaves out.
        int end = section + 3 + (part.get16(section + 1) & 0xFFF) - 4;
        // Each 4-byte entry is a program number and a PID. Program number 0 is skipped, and the
        // first other entry's PID is taken.
        for (int i = section + 8; i < end && pmtPid < 0; i += 4)
            if (part.get16(i) != 0)
                pmtPid = part.get16(i + 2) & 0x1FFF;

        while ((section = getSection(part = getPacketPart(stream), pmtPid)) < 0)
            ;
        // The PCR PID sits 8 bytes into the PMT section. The program info length at 10 says how
        // many bytes to skip before the stream entries.
        pcrPid = part.get16(section + 8) & 0x1FFF;
        end = section + 3 + (part.get16(section + 1) & 0xFFF) - 4;
        Map<Integer,StreamDescriptor> streamDescriptorMap = new TreeMap<Integer,StreamDescriptor>();
        for (int i = section + 12 + (part.get16(section + 10) & 0xFFF); i < end; )
        {
            int type = (int)part.getLong(i, 1);
            int pid = part.get16(i + 1) & 0x1FFF;
            // Each stream entry is 5 bytes (type, PID and descriptor length), then that many
            // descriptor bytes, which are kept whole.
            int len = part.get16(i + 3) & 0xFFF;
            byte[] esDescriptor = new byte[len];
            part.getByteBuffer().get(i + 5, esDescriptor);
            String language = null;
            // Each descriptor is a tag, a length and its body. j + 5 <= len makes sure the tag,
            // the length and three language bytes lie inside the array. If several 0x0A tags
            // occur, the last one wins.
            for (int j = 0; j + 5 <= len; j += 2 + (esDescriptor[j + 1] & 0xFF))
                if (esDescriptor[j] == 0x0A)
                    language = new String(esDescriptor, j + 2, 3, StandardCharsets.ISO_8859_1);
            streamDescriptorMap.put(pid, new StreamDescriptor(pid, getClassification(type), type, esDescriptor, language));
            i += 5 + len;
        }
        // Rewinds so that demux starts again from the first packet.
        stream.reset();
        return streamDescriptorMap;
    }

    /**
     * @return 1 video, 2 audio, 3 subtitle (presentation graphics and text), 0 other
     */
    private static int getClassification(int type)
    {
        switch (type)
        {
            case 0x01: case 0x02: case 0x10: case 0x1B: case 0x24: case 0xEA:
                return 1;
            case 0x03: case 0x04: case 0x0F: case 0x11: case 0xA1: case 0xA2:
                return 2;
            case 0x90: case 0x92:
                return 3;
            default:
                return type >= 0x80 && type <= 0x87 ? 2 : 0;
        }
    }

    public void demux(JobStreamI stream, MuxManager muxManager) throws IOException
    {
        // The kept PIDs come from the muxed descriptors, which for this input carry the PID as
        // their stream id.
        pidSet = new HashSet<Integer>();
        for (StreamDescriptor streamDescriptor : muxManager.getMuxedStreamDescriptorColl())
            pidSet.add(streamDescriptor.getStreamId());
        index = 0;
        try
        {
            // The loop ends only when the stream throws EOFException, and the empty catch turns
            // that into a normal return.
            while (true)
                demuxPacket(getPacketPart(stream), muxManager);
        }
        catch (EOFException e) { }
    }

    protected void demuxPacket(TsRawPacketPart part, MuxManager muxManager) throws IOException
    {
        int pid = part.getTsInfo().pid;
        // PAT, PMT and PCR packets are kept even when their PIDs are not muxed. Each kept packet
        // takes the next index.
        if (pid == 0 || pid == pmtPid || pid == pcrPid || pidSet.contains(pid))
            muxManager.addPacket(new Packet(index++, pid, part));
    }
}
