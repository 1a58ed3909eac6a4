/*
 * Stand-in for the TumarCSP native library's key parameters of an open context: the states and
 * serial numbers of the keys in its container, index for index.
 */
package kz.prilano.tumarcsp;

import java.util.List;

public class KeyParams
{
    private final List<KeyContainer.Entry> entries;

    public KeyParams(Number hProv)
    {
        this.entries = TumarCspFunctions.container(hProv).entries;
    }

    public Object[] getKeyStateList()
    {
        return entries.stream().map(entry -> entry.state).toArray();
    }

    public Object[] getSerialNumList()
    {
        return entries.stream().map(entry -> entry.sn).toArray();
    }
}
