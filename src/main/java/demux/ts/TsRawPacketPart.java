/*
 * Wraps one TS packet and decodes its header fields on each call, with nothing cached. The clock
 * methods find the PES header that starts in the payload and the PCR in the adaptation field. They
 * read these through PacketPart's helpers and rewrite them in place, so offsetClock shifts every
 * clock of a packet by one amount.
 */
package demux.ts;

import common.packet.PacketPart;

import java.nio.ByteBuffer;

/**
 * One TS packet, read from an input or built by a muxer. The 188 bytes start at getTsSyncOffset().
 */
public class TsRawPacketPart extends PacketPart
{
    /**
     * True unless setAvStream(false) is called, so every packet is searched for a PES header by
     * default.
     */
    private boolean avStream = true;

    /**
     * Constructs an TsPacketPart with the specified number of bytes.
     * @param len
     */
    public TsRawPacketPart(int len)
    {
        super(ByteBuffer.allocate(len));
    }

    /**
     * Constructs an TsPacketPart with the already read bytes
     * @param buffer
     */
    public TsRawPacketPart(ByteBuffer buffer)
    {
        super(buffer);
    }

    /**
     * Constructs a part that starts with a template's bytes, with room for 188.
     */
    public TsRawPacketPart(byte[] template)
    {
        super(ByteBuffer.allocate(188).limit(0));
        appendFrom(template, 0, template.length);
    }

    public int getTsSyncOffset()
    {
        return 0;
    }

    public TsInfo getTsInfo()
    {
        int sync = getTsSyncOffset();
        TsInfo tsInfo = new TsInfo();
        // Bytes 1 to 3 as one number: bit 22 is the unit start flag, bits 8 to 20 the PID, and
        // bits 4 and 5 the adaptation field control. Example: 41 01 30 gives a start, PID 0x101
        // and control 3.
        int header = (int)getLong(sync + 1, 3);
        tsInfo.pidStart = (header & 0x400000) != 0;
        tsInfo.pid = header >> 8 & 0x1FFF;
        switch (header >> 4 & 3)
        {
            case 1:
                tsInfo.payloadOffset = sync + 4;
                break;
            case 3:
                // With control 3 an adaptation field comes first. Its length byte plus the 5 bytes
                // up to it give the payload start, so a length of 7 puts the payload at 12.
                tsInfo.payloadOffset = sync + 5 + (int)getLong(sync + 4, 1);
                break;
            default:
                // Controls 0 and 2 carry no payload, so the offset is the limit and the payload is
                // empty.
                tsInfo.payloadOffset = limit();
        }
        return tsInfo;
    }

    /**
     * @param avStream false when the payload is never a PES, so no PTS is looked for
     */
    public void setAvStream(boolean avStream)
    {
        this.avStream = avStream;
    }

    /**
     * @return the offset of the PES header that starts in this packet, or -1
     */
    private int getPesOffset()
    {
        TsInfo tsInfo = getTsInfo();
        int offset = tsInfo.payloadOffset;
        // The payload must begin with the prefix 00 00 01 and leave room for 14 bytes, the 9 fixed
        // ones plus a PTS, before getPts reads it.
        if (!avStream || !tsInfo.pidStart || offset + 14 > limit() || getLong(offset, 3) != 1)
            return -1;
        return offset;
    }

    /**
     * @return the offset of the PCR base in the adaptation field, or -1
     */
    private int getPcrOffset()
    {
        int sync = getTsSyncOffset();
        // The adaptation field must be present, non-empty and have its PCR flag set. The PCR then
        // starts 6 bytes in.
        if ((getLong(sync + 3, 1) & 0x20) == 0 || getLong(sync + 4, 1) == 0 || (getLong(sync + 5, 1) & 0x10) == 0)
            return -1;
        return sync + 6;
    }

    /**
     * @return for type 2, the PTS of the PES header that starts in this packet
     */
    public long getClockReference(int type)
    {
        int offset = getPesOffset();
        return type == 2 && offset >= 0 ? getPts(offset) : NO_CLOCK;
    }

    /**
     * Writes the PCR base (90 kHz) into the adaptation field; the extension stays.
     */
    public void setSystemClockReference(long pcr)
    {
        int offset = getPcrOffset();
        // The 33-bit base is split: its top 32 bits fill four bytes, and its lowest bit becomes
        // the top bit of the fifth, whose other 7 bits are kept. getPcrOffset is not checked here,
        // so the packet must carry a PCR.
        set32(pcr >> 1, offset);
        setByte((byte)((pcr & 1) << 7 | getLong(offset + 4, 1) & 0x7F), offset + 4);
    }

    /**
     * Adds clockOffset (90 kHz) to the PCR base and to the PTS and DTS of the PES header that
     * starts in this packet.
     */
    public void offsetClock(long clockOffset)
    {
        int offset = getPcrOffset();
        if (offset >= 0)
            setSystemClockReference((getLong(offset, 6) >> 15) + clockOffset & 0x1FFFFFFFFL);
        offset = getPesOffset();
        if (offset < 0)
            return;
        int flags = (int)getLong(offset + 7, 1);
        if ((flags & 0x80) != 0)
            setTimeStamp(getTimeStamp(offset + 9) + clockOffset & 0x1FFFFFFFFL, offset + 9);
        // The DTS follows the PTS at offset 14 and is shifted by the same amount.
        if ((flags & 0x40) != 0)
            setTimeStamp(getTimeStamp(offset + 14) + clockOffset & 0x1FFFFFFFFL, offset + 14);
    }
}
