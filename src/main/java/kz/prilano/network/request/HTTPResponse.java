/*
 * Wraps the raw HTTP reply body as a network response.
 */
package kz.prilano.network.request;

public class HTTPResponse extends NetworkResponse
{
    public HTTPResponse(byte[] data)
    {
        this.data = data;
    }
}
