/*
 * Defines a demuxer's two passes over a JobStreamI. getStreamDescriptorMap reads the input's
 * streams and rewinds it. demux then reads the input through and hands packets to a MuxManager.
 */
package demux;

import common.JobStreamI;
import common.StreamDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import muxer.MuxManager;

/**
 * Base of every demuxer: reads the stream map, then hands each packet of the kept streams to the
 * manager.
 */
public abstract class Demuxer
{
    /**
     * Null until setStreams is called. Once set, getStreams returns it as given in place of the
     * map's values.
     */
    private List<StreamDescriptor> streams;

    /**
     * Reads the streams of the input and starts it again from the top.
     */
    public abstract Map<Integer,StreamDescriptor> getStreamDescriptorMap(JobStreamI stream, MuxManager muxManager) throws IOException;

    /**
     * Reads the input to its end and hands each packet to muxManager.addPacket.
     */
    public abstract void demux(JobStreamI stream, MuxManager muxManager) throws IOException;

    /**
     * @param streams the descriptors to keep; when none are set, all are kept
     */
    public void setStreams(List streams)
    {
        this.streams = streams;
    }

    /**
     * @return the descriptors set to keep, else all of the map
     */
    public Collection<StreamDescriptor> getStreams(Map<Integer,StreamDescriptor> streamDescriptorMap)
    {
        // The map's values view is returned as it is, so it follows later changes to the map.
        return streams != null ? streams : streamDescriptorMap.values();
    }
}
