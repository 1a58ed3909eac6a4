/*
 * Stand-in for the maker's Base64 encoder (part of its BouncyCastle fork): BouncyCastle's encoder
 * with the maker's isArrayByteBase64 check added.
 */
package kz.prilano.util.encoders;

public class Base64
    extends org.bouncycastle.util.encoders.Base64
{
    /**
     * True when the array is not empty and holds only Base64 characters, padding and white space.
     */
    public static boolean isArrayByteBase64(byte[] array)
    {
        return array != null && new String(array).trim().length() > 0
            && new String(array).matches("[A-Za-z0-9+/=\\s]*");
    }
}
