/*
 * Result holder filled by TsRawPacketPart.getTsInfo, with public fields and no checks.
 */
package demux.ts;

/**
 * What the header of one TS packet tells.
 */
public class TsInfo
{
    public int pid;
    /**
     * payload_unit_start_indicator
     */
    public boolean pidStart;
    /**
     * Offset of the payload in the part, the part's limit when there is none.
     */
    public int payloadOffset;
}
