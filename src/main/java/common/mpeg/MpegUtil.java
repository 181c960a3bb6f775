/*
 * Computes the checksum of PSI sections held in a MuxBuffer, fed one byte at a time through
 * getLong.
 */
package common.mpeg;

import common.MuxBuffer;

public class MpegUtil
{
    /**
     * CRC-32/MPEG-2 of PSI sections: polynomial 0x04C11DB7, initial value 0xFFFFFFFF, no
     * reflection and no final xor.
     */
    public static long calculateCRC32(MuxBuffer buffer, int offset, int len)
    {
        int crc = 0xFFFFFFFF;
        for (int i = offset; i < offset + len; ++i)
        {
            // Each byte enters the top 8 bits, and crc < 0 tests the top bit before each shift.
            // Run over a section together with its stored big-endian CRC, the result is 0 when
            // nothing changed.
            crc ^= (int)buffer.getLong(i, 1) << 24;
            for (int bit = 0; bit < 8; ++bit)
                crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        return crc & 0xFFFFFFFFL;
    }
}
