/*
 * Base of a chain of packet filters: each filter handles a packet or the end of the stream itself,
 * or passes it to the filter in next. getPosition decides where MuxManager.add places the filter.
 */
package muxer;

import common.packet.Packet;

import java.io.IOException;

/**
 * A link of the manager's chain of filters, which is kept in position order. Each filter hands
 * its packets and the end of the stream on to the next.
 */
public abstract class MuxFilter
{
    public static final int POSITION_BUFFER = 100;
    public static final int POSITION_MUXER = 200;

    /**
     * MuxManager.add sets both this and next; both stay null until that runs.
     */
    protected MuxManager muxManager;
    MuxFilter next;

    /**
     * Called by the manager before the first packet.
     */
    protected void init() throws IOException
    {
    }

    /**
     * @return the next filter's code, 0 when there is none
     */
    public int addPacket(Packet packet) throws IOException
    {
        return next != null ? next.addPacket(packet) : 0;
    }

    public void streamEnd() throws IOException
    {
        if (next != null)
            next.streamEnd();
    }

    public abstract int getPosition();
}
