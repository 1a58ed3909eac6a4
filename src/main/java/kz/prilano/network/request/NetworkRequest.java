/*
 * Base of network requests: adds protocol, authentication type, service URL and credentials to the
 * byte payload, all set by subclass constructors. NetworkSender switches on the unboxed authType
 * using the AUTH constants, so it must be non-null.
 */
package kz.prilano.network.request;

public abstract class NetworkRequest extends NetworkData
{
    /*
     * Допустимые протоколы.
     */
    public static final int LDAP = 0;
    public static final int HTTP = 1;
    /**
     * Defaults to LDAP; HTTPRequest and LDAPRequest each overwrite it in their constructors.
     */
    protected Integer protocol = new Integer(LDAP);

    /*
     * Допустимые аутентификации.
     */
    public static final int AUTH_NONE = 0;
    public static final int AUTH_BASIC = 1;
    public static final int AUTH_DIGEST_MD5 = 2;
    protected Integer authType = new Integer(AUTH_NONE);

    /*
     * URL сервиса.
     */
    protected String url = "";

    /*
     * Логин и пароль для аутентификации.
     */
    protected String login = "";
    protected String password = "";

    public Integer getProtocol()
    {
        return this.protocol;
    }

    public Integer getAuthType()
    {
        return this.authType;
    }

    public String getUrl()
    {
        return this.url;
    }

    public String getLogin()
    {
        return this.login;
    }

    public String getPassword()
    {
        return this.password;
    }
}
