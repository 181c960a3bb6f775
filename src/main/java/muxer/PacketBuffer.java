/*
 * Holds packets in a sparse array keyed by each packet's index, so packets that arrive out of
 * order leave in index order. addPacket stores a packet at its index minus a running offset and
 * tells the regulators about it. It then forwards packets from the lowest position to the next
 * filter for as long as every regulator reports 0. When an index runs past the end, the array is
 * compacted and, if still short of room, grown. streamEnd forwards whatever remains.
 */
package muxer;

import common.Logger;
import common.packet.Packet;

import java.io.IOException;
import java.util.Iterator;

public class PacketBuffer extends MuxFilter
{
    private Logger logger = Logger.getLogger(getClass());

    /**
     * pack moves the oldest packet to position MIN_HEAD, leaving slots for late packets with lower
     * indexes. MIN_FREE is the smallest free tail pack accepts without growing, and also the
     * growth step.
     */
    private static final int MIN_HEAD = 100;
    private static final int MIN_FREE = 1000;

    /**
     * Its isFull returns 1, and the buffer's isFull stops at the first nonzero answer, so with
     * this regulator installed addPacket never forwards and packets leave only through streamEnd.
     */
    public static final PacketBufferRegulatorI NEVER_FULL = new PacketBufferRegulatorI()
    {
        public final void removedPacket(Packet packet) {}
        public void addedPacket(PacketBuffer pb, Packet added) {}
        public int isFull() { return 1; }
    };

    /**
     * While count is positive, firstPacketIndex and lastPacketIndex are the lowest and highest
     * occupied positions and the slots between may be null; all three index fields are -1 while
     * empty.
     */
    private Packet[] packets = new Packet[8000];

    private int indexOffset = -1;
    private int count = 0;
    private int firstPacketIndex = -1;
    private int lastPacketIndex = -1;

    private PacketBufferRegulatorI[] regulators = new PacketBufferRegulatorI[3];
    private int regulatorIndex = 0;

    public PacketBuffer()
    {
    }

    public PacketBuffer(PacketBufferRegulatorI regulator)
    {
        addRegulator(regulator);
    }

    /**
     * Nulls the slot before forwarding, so a downstream failure still counts the packet as
     * removed. It skips null gaps to reach the next stored packet, or resets when the buffer
     * empties. Regulators see the removal before the next filter gets the packet, and the next
     * filter's code is returned.
     */
    private int popPacket() throws IOException
    {
        Packet packet = packets[firstPacketIndex];
        packets[firstPacketIndex++] = null;
        if (--count != 0)
        {
            while (packets[firstPacketIndex] == null)
                ++firstPacketIndex;
        }
        else
            reset();

        for (int i = 0; i < regulatorIndex; ++i)
            regulators[i].removedPacket(packet);

        return super.addPacket(packet);
    }

    /**
     * Returns the first nonzero code in registration order, or 0 when no regulator is installed or
     * all report 0.
     */
    private int isFull()
    {
        for (int i = 0; i < regulatorIndex; ++i)
        {
            int rc = regulators[i].isFull();
            if (rc != 0)
                return rc;
        }
        return 0;
    }

    public int addPacket(Packet packet) throws IOException
    {
        int index;

        if (count > 0)
        {
            // An index past the array's end triggers one pack, which shifts indexOffset, so the
            // position is computed again afterwards.
            index = packet.getIndex() - indexOffset;
            if (index >= packets.length)
            {
                pack();
                index = packet.getIndex()-indexOffset;
            }
            // Out-of-order arrival means either bound can move.
            if (index > lastPacketIndex)
                lastPacketIndex = index;
            else if (index < firstPacketIndex)
                firstPacketIndex = index;
        }
        else
        {
            // An empty buffer starts a new mapping. An index that fits is stored at its own
            // position with offset 0; otherwise the offset becomes the index, e.g. index 12000 in
            // an 8000-slot array goes to position 0 with indexOffset 12000.
            index = packet.getIndex();
            if (index >= packets.length)
            {
                indexOffset = packet.getIndex();
                lastPacketIndex = firstPacketIndex = index = 0;
            }
            else
            {
                indexOffset = 0;
                lastPacketIndex = firstPacketIndex = index;
            }
        }

        packets[index] = packet;
        count++;

        if (count > lastPacketIndex-firstPacketIndex+1)
            System.out.println("Doah!");


        // Regulators hear of the packet before the fullness check, so their answers include it.
        for (int i = 0; i < regulatorIndex; ++i)
            regulators[i].addedPacket(this, packet);

        // A nonzero code from a regulator or from the next filter ends the forwarding loop.
        int rc;
        //Packets are ditched in order
        while ((rc = isFull()) == 0)
        {
            rc = popPacket();
            if (rc != 0)
                break;
        }

        // Only code 2 reaches the caller; any other code becomes 0.
        return rc == 2 ? rc : 0;
    }

    public boolean handlesRaw(int container)
    {
        return true;
    }

    /**
     * Drains everything regardless of regulators. After an IOException on one packet draining
     * continues, and the first such exception is thrown once the stream has ended.
     */
    public void streamEnd() throws IOException
    {
        int rc = 0;
        IOException error = null;
        // Draining also stops when the next filter returns a nonzero code. A packet whose
        // forwarding throws has already been removed, so the loop keeps advancing.
        while (count != 0 && rc == 0)
        {
            try
            {
                rc = popPacket();
            }
            catch (IOException e) { if (error == null) error = e; }
        }
        // The next filter's streamEnd runs before any saved exception is rethrown.
        super.streamEnd();
        if (error != null)
            throw error;
    }

    public void addRegulator(PacketBufferRegulatorI regulator)
    {
        regulators[regulatorIndex++] = regulator;
    }

    public void removeRegulator(PacketBufferRegulatorI regulator)
    {
        int offset = 0;
        // Entries after the match shift down one slot, e.g. removing B from A, B, C leaves A, C
        // with regulatorIndex 2; a regulator not present changes nothing.
        for (int i = 0; i < regulatorIndex; ++i)
        {
            if (regulator.equals(regulators[i]))
                offset = -1;
            else
                regulators[i + offset] = regulators[i];
        }
        regulatorIndex += offset;
    }

    public Packet getFirstPacket(int streamId)
    {
        for (int i = firstPacketIndex; i <= lastPacketIndex; ++i)
            if (packets[i] != null && packets[i].getStreamId() == streamId)
                return packets[i];
        return null;
    }

    public Packet getPacket(int index)
    {
        // Takes an absolute packet index, not an array position.
        return packets[index-indexOffset];
    }

    public int getLastIndex()
    {
        return lastPacketIndex + indexOffset;
    }

    public Iterator<Packet> iterator()
    {
        return new PacketBufferIterator();
    }

    public void reset()
    {
        count = 0;
        indexOffset = -1;
        lastPacketIndex = -1;
        firstPacketIndex = -1;
    }

    public int size()
    {
        return count;
    }

    public int getPosition()
    {
        return POSITION_BUFFER;
    }

    /**
     * Moves the occupied span so the first packet sits at MIN_HEAD and shifts indexOffset by the
     * same amount, keeping absolute indexes valid. For example, first 5000 and last 7999 become
     * 100 and 3099, and indexOffset grows by 4900.
     */
    private void pack()
    {
        if (logger.isTrace())
        {
            float util = (float)count / (lastPacketIndex - firstPacketIndex + 1);
            logger.trace("Packing buffer.  Utilization: " + util);
        }

        int len = lastPacketIndex - firstPacketIndex + 1;
        System.arraycopy(packets, firstPacketIndex, packets, MIN_HEAD, len);
        lastPacketIndex -= firstPacketIndex - MIN_HEAD;
        indexOffset += firstPacketIndex - MIN_HEAD;
        firstPacketIndex = MIN_HEAD;

        // The tail still holds the references from before the move; nulling them keeps them from
        // reappearing as packets once lastPacketIndex grows over them.
        if (packets.length-lastPacketIndex >= MIN_FREE)
        {
            for (int i = lastPacketIndex+1; i < packets.length; ++i)
                packets[i] = null;
            return;
        }

        Packet[] newPackets = new Packet[packets.length + MIN_FREE];

        if (logger.isDebug())
        {
            for (int i = 0; i < regulatorIndex; ++i)
                logger.debug(regulators[i]);
            logger.debug("Packet buffer growing to " + newPackets.length);
        }

        // Copying only up to lastPacketIndex leaves the grown tail empty.
        System.arraycopy(packets, 0, newPackets, 0, lastPacketIndex+1);
        packets = newPackets;
    }

    /**
     * Walks positions from firstPacketIndex to lastPacketIndex, skipping nulls, and reads the
     * buffer's fields live. An empty buffer starts past lastPacketIndex, so hasNext is false at
     * once.
     */
    private class PacketBufferIterator implements Iterator
    {
        private int index;

        private PacketBufferIterator()
        {
            if (count > 0)
                index = firstPacketIndex;
            else
                index = lastPacketIndex+1;
        }

        public boolean hasNext()
        {
            if (index <= lastPacketIndex)
                return true;
            else
                return false;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public Object next()
        {
            while (lastPacketIndex >= index)
            {
                if (packets[index] != null)
                    return packets[index++];
                else
                    ++index;
            }
            return null;
        }
    }
}
