/*
 * Stand-in for the TumarCSP library's description of one key in a key store: serial number,
 * algorithm OID, the certificate's subject ("" without a certificate) and the creation time.
 */
package kz.prilano.tumarcsp.params;

import java.util.Date;

public class StoreObjectParam
{
    public String sn;
    public String oid;
    public String dn;
    public Date timeCreate;

    public StoreObjectParam(String sn, String oid, String dn, Date timeCreate)
    {
        this.sn = sn;
        this.oid = oid;
        this.dn = dn;
        this.timeCreate = timeCreate;
    }

    public String getSn()
    {
        return sn;
    }
}
