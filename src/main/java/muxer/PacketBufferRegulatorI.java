/*
 * A PacketBuffer reports each packet entering and leaving, so an implementation can keep the
 * counts isFull answers from.
 */
package muxer;

import common.packet.Packet;

/**
 * Tells a PacketBuffer when to release packets.
 */
public interface PacketBufferRegulatorI
{
    void addedPacket(PacketBuffer packetBuffer, Packet packet);

    void removedPacket(Packet packet);

    /**
     * @return 0 to release packets, non-zero to hold them
     */
    int isFull();
}
