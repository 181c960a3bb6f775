/*
 * Static helpers that store big-endian integers into a byte array at an offset, with set32 built
 * from two set16 calls.
 */
package common;

public class Util
{
    /**
     * Writes the low 16 bits of value big-endian at offset.
     */
    public static void set16(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte)(value >> 8);
        buffer[offset + 1] = (byte)value;
    }

    /**
     * Writes the low 32 bits of value big-endian at offset.
     */
    public static void set32(byte[] buffer, int offset, long value)
    {
        // Example: 0x12345678 at offset 0 gives bytes 12 34 56 78. Bits above the low 32 are
        // dropped by the shifts and casts.
        set16(buffer, offset, (int)(value >> 16));
        set16(buffer, offset + 2, (int)value);
    }
}
