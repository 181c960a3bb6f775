/*
 * Chooses one stream: the first with classification 1 in iteration order, else simply the first.
 */
package muxer;

import common.StreamDescriptor;

import java.util.Collection;

public class MuxUtil
{
    /**
     * @return the video stream, else the first
     */
    public static StreamDescriptor getLinearStream(Collection<StreamDescriptor> streamDescriptorColl)
    {
        for (StreamDescriptor streamDescriptor : streamDescriptorColl)
            if (streamDescriptor.getClassification() == 1)
                return streamDescriptor;
        // An empty collection makes next throw NoSuchElementException.
        return streamDescriptorColl.iterator().next();
    }
}
