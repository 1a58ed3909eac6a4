/*
 * Stand-in for the maker's UtilCM helper (part of its BouncyCastle fork): the byte conversions that
 * the TumarCSP stand-in's answers need.
 */
package kz.prilano.core;

public class UtilCM
{
    /**
     * Reads four bytes from offset as a little-endian integer, the order the CSP writes them in.
     */
    public static int byteToInt(byte[] data, int offset)
    {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
            | (data[offset + 3] & 0xFF) << 24;
    }

    public static String array2hex(byte[] data)
    {
        StringBuffer sb = new StringBuffer();
        for (byte b : data)
        {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
