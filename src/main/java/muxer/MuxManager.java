/*
 * Owns a demuxer and an ordered chain of filters. getStreamDescriptorMap asks the demuxer for the
 * streams and keeps the map. mux initialises every filter, rewinds the stream and lets the demuxer
 * push packets through addPacket into the chain's head. It then sends the end of the stream down
 * the chain.
 */
package muxer;

import common.JobStreamI;
import common.StreamDescriptor;
import common.packet.Packet;

import demux.Demuxer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Runs a demuxer into a chain of filters.
 */
public class MuxManager
{
    private final Demuxer demuxer;
    private final List<MuxFilter> filters = new ArrayList<MuxFilter>();
    /**
     * Set only by getStreamDescriptorMap, so getMuxedStreamDescriptorColl passes null to the
     * demuxer if it is called first.
     */
    private Map<Integer,StreamDescriptor> streamDescriptorMap;

    public MuxManager(Demuxer demuxer)
    {
        this.demuxer = demuxer;
    }

    public Map<Integer,StreamDescriptor> getStreamDescriptorMap(JobStreamI stream) throws IOException
    {
        return streamDescriptorMap = demuxer.getStreamDescriptorMap(stream, this);
    }

    /**
     * @return the streams the demuxer keeps
     */
    public Collection<StreamDescriptor> getMuxedStreamDescriptorColl()
    {
        return demuxer.getStreams(streamDescriptorMap);
    }

    /**
     * Puts the filter into the chain behind those of the same or a lower position.
     */
    public void add(MuxFilter filter)
    {
        filter.muxManager = this;
        int i = 0;
        // Also skips past equal positions, so a filter added later at the same position goes
        // behind the earlier ones. With positions 100 and 200 held, a new 200 lands at index 2.
        while (i < filters.size() && filters.get(i).getPosition() <= filter.getPosition())
            ++i;
        filters.add(i, filter);
        for (i = 0; i < filters.size(); ++i)
            filters.get(i).next = i + 1 < filters.size() ? filters.get(i + 1) : null;
    }

    public PacketBuffer getPacketBuffer()
    {
        for (MuxFilter filter : filters)
            if (filter instanceof PacketBuffer)
                return (PacketBuffer)filter;
        return null;
    }

    /**
     * Initialises each filter, demuxes the stream from the top, then ends the chain.
     */
    public void mux(JobStreamI stream) throws IOException
    {
        // Iterating a copy keeps the loop valid if an init adds filters.
        for (MuxFilter filter : new ArrayList<MuxFilter>(filters))
            filter.init();
        stream.reset();
        demuxer.demux(stream, this);
        filters.get(0).streamEnd();
    }

    /**
     * Hands a demuxed packet to the head of the chain.
     */
    public int addPacket(Packet packet) throws IOException
    {
        // Needs at least one filter; with none, get(0) throws.
        return filters.get(0).addPacket(packet);
    }
}
