/*
 * Base of requests and responses, holding the raw byte payload that getData returns.
 */
package kz.prilano.network.request;

public abstract class NetworkData
{
    protected byte[] data;

    public byte[] getData()
    {
        return this.data;
    }
}
