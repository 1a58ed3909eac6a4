/*
 * Carries an LDAP result. Extended operations fill id and a copied slice of the BER value.
 * Searches use the empty constructor and receive decoded objects through setObjects.
 */
package kz.prilano.network.request;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.ldap.ExtendedResponse;

public class LDAPResponse extends NetworkResponse implements ExtendedResponse
{
    public LDAPResponse() throws NamingException
    {
        this.id = "";
        this.data = null;
    }

    public LDAPResponse(String id, byte[] berValue, int offset, int length)
            throws NamingException
    {
        this.id = id;
        this.data = this.subArray(berValue, offset, length);
    }

    private String id;

    public String getID()
    {
        return this.id;
    }

    public byte[] getEncodedValue()
    {
        return this.getData();
    }

    /**
     * Copies len bytes starting at off, clamped to the array end. Example: length 10, off 8 and
     * len 5 give bytes 8 and 9. Off equal to the length, a negative off or a non-positive len
     * gives an empty array, and a null array gives null.
     */
    private byte[] subArray(byte[] b, int off, int len)
    {
        if (b == null)
        {
            return null;
        }
        if (off < 0)
        {
            return new byte[0];
        }
        if (off > b.length)
        {
            return new byte[0];
        }
        if (off + len > b.length)
        {
            len = b.length - off;
        }
        if (len > 0)
        {
            byte[] b1 = new byte[len];
            System.arraycopy(b, off, b1, 0, len);
            return b1;
        }
        else
        {
            return new byte[0];
        }
    }

    private List<Object> objects = null;

    public List<Object> getObjects()
    {
        return this.objects;
    }

    public void setObjects(List<Object> objects)
    {
        this.objects = objects;
    }
}
