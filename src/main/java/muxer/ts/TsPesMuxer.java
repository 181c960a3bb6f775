/*
 * Packs PES packets into 188-byte transport stream packets and hands them to a TsPacketWriter,
 * which a subclass can replace through getPacketWriter. init assigns each muxed stream a PID,
 * builds and writes the PAT and PMT, and installs a regulator on the manager's PacketBuffer.
 * addPacket relies on the PID map and sync stream that init sets. For each packet, addPacket first
 * emits PCR packets paced by the sync stream's PTS, then spreads the PES header and payload over
 * TS packets with a 4-bit continuity counter per PID, and finally passes the packet to the next
 * filter.
 */
package muxer.ts;

import common.FileStream;
import common.Job;
import common.MuxBuffer;
import common.StreamDescriptor;
import common.Util;
import common.mpeg.MpegConstants;
import common.mpeg.MpegUtil;
import common.packet.Packet;
import common.packet.PacketPart;
import common.packet.PesPacket;
import common.packet.PesPacketPart;

import demux.ts.TsRawPacketPart;
import demux.ty.TyPesDemuxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import muxer.MuxFilter;
import muxer.MuxManager;
import muxer.MuxUtil;
import muxer.PacketBuffer;

import regulator.StreamPtsPacketCountRegulator;

public class TsPesMuxer extends MuxFilter implements MpegConstants
{
    /**
     * When the sync PTS runs more than this many ticks past the last PCR, PAT, PMT and PCR are
     * written again.
     */
    private final long SCR_INTERVAL = 8100;
    private int syncStreamId;
    /**
     * Long.MAX_VALUE marks that no PCR has been written yet.
     */
    private long lastPcr = Long.MAX_VALUE;
    /**
     * Each PCR is set this many ticks before the sync packet's PTS.
     */
    private final long pcrOffset = 900;

    private final Map<Integer,Integer> streamPidMap = new TreeMap<Integer, Integer>();

    private final TsRawPacketPart patBuffer;
    private final TsRawPacketPart pmtBuffer;
    private final TsRawPacketPart pcrBuffer;

    /**
     * Reused for every PMT stream entry; init overwrites its bytes per stream.
     */
    private final byte[] streamEntryBuffer = new byte[] { (byte)0x5A, (byte)0xF2, (byte)0x15, (byte)0xF0, 0 };
    /**
     * Maps PID to a one-element array, so the counter can be bumped in place without putting it
     * back.
     */
    private final HashMap continuityCountMap = new HashMap();
    private TsPacketWriter packetWriter;


    public TsPesMuxer(WritableByteChannel out)
    {
        // Called from the constructor, so an overriding getPacketWriter runs before the subclass's
        // own field initializers.
        packetWriter = getPacketWriter(out);
        patBuffer = new TsRawPacketPart(TS_PAT);
        pmtBuffer = new TsRawPacketPart(TS_PMT_HEADER);
        pcrBuffer = new TsRawPacketPart(TS_PCR);
    }

    protected void init() throws IOException
    {
        Collection<StreamDescriptor> muxedStreamDescriptorColl = muxManager.getMuxedStreamDescriptorColl();

        syncStreamId = MuxUtil.getLinearStream(muxedStreamDescriptorColl).getStreamId();
        PacketBuffer packetBuffer = muxManager.getPacketBuffer();

        // One regulator is shared with any others already on the buffer; a missing buffer is
        // created and added to the manager.
        StreamPtsPacketCountRegulator regulator = new StreamPtsPacketCountRegulator(new int[]{syncStreamId}, 6);
        if (packetBuffer == null)
            muxManager.add(packetBuffer = new PacketBuffer(regulator));
        else
            packetBuffer.addRegulator(regulator);

        // Sorted by PID, so PMT entries come out in ascending PID order.
        TreeMap<Integer,StreamDescriptor> pidStreamMap = new TreeMap<Integer, StreamDescriptor>();

        //Media Streams
        int audioStream = 0x1100;
        // Classification 1 gets 0x1011; the other classes count upward from their base, e.g. two
        // classification-2 streams get 0x1100 and 0x1101.
        int subtitleStream = 0x1200;
        int otherStream = 0x1400;

        for (StreamDescriptor streamDescriptor : muxedStreamDescriptorColl)
        {
            Integer pid;
            switch (streamDescriptor.getClassification())
            {
                case 1:
                    pid = 0x1011;
                    break;
                case 2:
                    pid = audioStream++;
                    break;
                case 3:
                    pid = subtitleStream++;
                    break;
                default:
                    pid = otherStream++;
            }
            streamPidMap.put(streamDescriptor.getStreamId(), pid);
            pidStreamMap.put(pid, streamDescriptor);
            continuityCountMap.put(pid, new int[1]);
        }
        // The sync stream must be one of the muxed streams, or this lookup has no PID to unbox.
        packetWriter.setSyncStreamId(streamPidMap.get(syncStreamId));

        //Assemble PMTs
        for (Iterator<Integer> iterator = pidStreamMap.keySet().iterator(); iterator.hasNext();)
        {
            Integer pid = iterator.next();
            StreamDescriptor streamDescriptor = pidStreamMap.get(pid);

            streamEntryBuffer[0] = (byte)streamDescriptor.getTsType();
                    // RESERVED 111  (bits 7-5), Elementary PID (13 bits)
            // For example, PID 0x1100 is written as 0xF100.
            Util.set16(streamEntryBuffer, 1, pid | 0xE000);

                // RESERVED 1111  (bits 7-4), ES_INFO_LENGTH unused (2 bits)
            streamEntryBuffer[3] = (byte)0xF0;

            byte[] esDescriptorBuffer = streamDescriptor.getTsEsDescriptor();
            // Byte 4 alone holds the descriptor length, so a descriptor must be shorter than 256
            // bytes.
            streamEntryBuffer[4] = (byte)esDescriptorBuffer.length;

                // Fill out PMT with descriptor
            pmtBuffer.appendFrom(streamEntryBuffer, 0, streamEntryBuffer.length);
            pmtBuffer.appendFrom(esDescriptorBuffer, 0, esDescriptorBuffer.length);
        }

        //Fill in the section_length
        int sectionLen = (pmtBuffer.limit() - 8) + 4 | 0xB000;

        // The length counts the bytes after the length field plus the CRC still to come. With a
        // limit of 40 it is (40 - 8 + 4) | 0xB000 = 0xB024.
        pmtBuffer.set16(sectionLen, 6);
        // The CRC covers from the table id at byte 5 to the current end and is appended after.
        long crc = MpegUtil.calculateCRC32(pmtBuffer, 5, pmtBuffer.limit()-5);

        byte[] crcBuffer = new byte[4];
        Util.set32(crcBuffer, 0, crc);
        pmtBuffer.appendFrom(crcBuffer, 0, crcBuffer.length);

        // Padded to 188 with 0xFF before the first write, so later repeats reuse the finished
        // packets.
        padPacket(pmtBuffer);
        padPacket(patBuffer);

        // PAT then PMT open the output before any payload.
        packetWriter.writeTsPacket(patBuffer);
        packetWriter.writeTsPacket(pmtBuffer);

        //Create PCR Packet
        padPacket(pcrBuffer);
        pcrBuffer.getTsInfo();
    }

    /**
     * Appends 0xFF until the buffer is 188 bytes long; it does nothing to a buffer already that
     * long.
     */
    protected void padPacket(MuxBuffer buffer)
    {
        while (buffer.limit() < 188)
            buffer.put((byte)0xFF);
    }

    public int addPacket(Packet packet) throws IOException
    {
        // The PTS is read before the sync check, so non-sync packets and packets without a clock
        // never move lastPcr.
        long pts = packet.getClockReference(2);
        try
        {
            // Only sync-stream packets with a PTS drive PCR insertion.
            if (packet.getStreamId() == syncStreamId && pts != PacketPart.NO_CLOCK)
            {
                long nextPcr;
                // Example: first sync PTS 100000 writes a PCR of 99100. A later PTS of 107300 is
                // 8200 past it, more than 8100, so PAT, PMT and a PCR of 106400 follow.
                if (lastPcr == Long.MAX_VALUE)
                {
                    nextPcr = pts - this.pcrOffset;
                    lastPcr = nextPcr;
                    pcrBuffer.setSystemClockReference(nextPcr);
                    packetWriter.writeTsPacket(pcrBuffer);
                }
                else if (pts - lastPcr > SCR_INTERVAL)
                {
                    nextPcr = pts - this.pcrOffset;
                    pcrBuffer.setSystemClockReference(nextPcr);
                    lastPcr = nextPcr;
                    packetWriter.writeTsPacket(patBuffer);
                    packetWriter.writeTsPacket(pmtBuffer);
                    packetWriter.writeTsPacket(pcrBuffer);
                }
            }

            Integer pid = streamPidMap.get(packet.getStreamId());

                //Increment the continuity counter.  I don't know if this is valid for all stream and we need to go section by
                //section
            int[] continuityCount = (int[])continuityCountMap.get(pid);
            // The counter array is shared by all TS packets of this PID across calls.
            int adaptationControl;
            PacketPart payload = packet.getPayload();

            // The first TS packet of a PES packet carries the start bit in its PID field and the
            // PES header right after the 4-byte TS header.
            TsRawPacketPart tmpBuffer = packetWriter.getPacketPart();
            if (packet instanceof PesPacket)
            {
                ByteBuffer byteBuffer = tmpBuffer.getByteBuffer();
                byteBuffer.limit(4);
                byteBuffer.put(0, (byte)0x47);

                PesPacket pesPacket = (PesPacket)packet;
                PesPacketPart header = pesPacket.getHeader();
                int tsPid = pid | 0x4000; //Indicate the start of an AV packet
                byteBuffer.putShort(1, (short)tsPid);
                tmpBuffer.setAvStream(true);

                //Fill in the PES length if it is not set
                int len = header.get16(4);
                // The length counts bytes after the 6 that end with the length field, e.g. a
                // 14-byte header and 2000-byte payload give 2008. A length over 0xFFFF is written
                // as 0.
                if (len == 0)
                {
                    len = header.limit()+payload.limit()-6;
                    if (len > 0xFFFF)
                        len = 0;
                    header.set16(len, 4);
                }

                byteBuffer.position(4);
                tmpBuffer.appendFrom(header.getByteBuffer(), 0, header.limit());
            }
            else
                System.out.println("Doah! This muxer only supports PesPackets");

            //Handle the payload
            int bytesRemaining = payload.limit();
            // Each pass fills one TS packet from the current buffer length up to 188 bytes.
            int packetSize = 188;
            int offset = 0;
            while (bytesRemaining > 0)
            {
                int packetRemaining = packetSize - tmpBuffer.limit();
                if (bytesRemaining <= packetRemaining)
                {
                    // When the rest fits, this packet gets an adaptation field: 48 marks
                    // adaptation plus payload and 16 payload only.
                    adaptationControl = 48;

                    // Two bytes go to the adaptation length and flags. If only 1 or 2 payload
                    // bytes then no longer fit, they carry into one more packet, because
                    // bytesRemaining drops by the reduced packetRemaining.
                    packetRemaining -= 2;
                    int bytesToCopy = Math.min(bytesRemaining, packetRemaining);
                    // Example: a fresh packet holding 100 payload bytes has 182 usable bytes. That
                    // leaves 82 stuffing bytes and a length byte of 83: 4 + 1 + 1 + 82 + 100 =
                    // 188.
                    int offsetSize = packetRemaining - bytesToCopy;

                    // The adaptation field follows the TS header, so a PES header already in
                    // this packet moves behind it.
                    byte[] pesHeader = new byte[tmpBuffer.limit() - 4];
                    // Any PES header already copied in is saved, and the limit drops to 4 so the
                    // adaptation field can go first.
                    tmpBuffer.getByteBuffer().get(4, pesHeader).limit(4);
                    tmpBuffer.put((byte)(offsetSize+1));
                    tmpBuffer.put((byte)0);
                    for (int i = 0; i < offsetSize; ++i)
                        tmpBuffer.put((byte)0xFF);
                    tmpBuffer.appendFrom(pesHeader, 0, pesHeader.length);

                    tmpBuffer.appendFrom(payload.getByteBuffer(), offset, bytesToCopy);
                }
                else
                {
                    adaptationControl = 16;
                    tmpBuffer.appendFrom(payload.getByteBuffer(), offset, packetRemaining);
                }
                bytesRemaining -= packetRemaining;
                offset += packetRemaining;

                // The counter wraps after 15 to 0 and shares byte 3 with the control bits, e.g. 16
                // + 5 gives 0x15.
                continuityCount[0] = (continuityCount[0] + 1) & 0xF;
                tmpBuffer.setByte((byte)(adaptationControl + continuityCount[0]), 3);
                packetWriter.writeTsPacket(tmpBuffer);
                // Continuation packets carry the plain PID, without the start bit.
                tmpBuffer = packetWriter.getPacketPart();
                tmpBuffer.setAvStream(true);


                ByteBuffer byteBuffer = tmpBuffer.getByteBuffer();
                byteBuffer.limit(4);
                byteBuffer.put(0, (byte)0x47);
                byteBuffer.putShort(1, (short)pid.intValue());
                byteBuffer.position(4);
            }
        }
        catch (IOException ioe)
        {
            // The writer is closed before the failure is rethrown.
            packetWriter.close();
            throw ioe;
        }



        // The original packet continues to the next filter after its TS packets are written.
        return super.addPacket(packet);
    }

    public void streamEnd() throws IOException
    {
        // The writer finishes first so any packets it still holds are written before downstream
        // ends.
        packetWriter.streamEnd();
        super.streamEnd();
    }

    /**
     * Subclasses override this to supply a different writer.
     */
    protected TsPacketWriter getPacketWriter(WritableByteChannel out)
    {
        return new TsPacketWriter(out);
    }

    /**
     * Demo driver converting one .ty file (args[0]) to .ts (args[1]), fixed paths by default.
     */
    public static void main(String[] args)
    {
        try
        {
            String fileName = "Tombstone";
            System.out.println("Starting");
            String titleName = args.length > 0 ? args[0] : "F:\\test Tys\\" + fileName + ".ty";
            FileStream fileJob = new FileStream(new Job(null), new File[] {new File(titleName)});

            TyPesDemuxer demuxer = new TyPesDemuxer();
            long start = System.currentTimeMillis();
            MuxManager muxManager = new MuxManager(demuxer);

            Map map = muxManager.getStreamDescriptorMap(fileJob);
            System.out.println(map);

            muxManager.add(new TsPesMuxer(new FileOutputStream(args.length > 1 ? args[1] : "C:/" + fileName + ".ts").getChannel()));

            muxManager.mux(fileJob);
            System.out.println("Done: " + (System.currentTimeMillis()-start));
        }
        catch (IOException e)
        {
            System.out.println(e);
        }
    }

    public int getPosition()
    {
        return POSITION_MUXER;
    }
}
