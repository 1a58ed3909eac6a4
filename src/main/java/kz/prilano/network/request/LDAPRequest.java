package kz.prilano.network.request;

import javax.naming.NamingException;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

import kz.prilano.file.FileSystemFunctions;

/**
 * Request sent over LDAP. As a JNDI ExtendedRequest it can be passed to extendedOperation, which
 * sends getEncodedValue and builds the reply through createExtendedResponse.
 */
public class LDAPRequest extends NetworkRequest implements ExtendedRequest
{
    /*
     * int LDAP_EXTENDED_OPERATION =
     * 		0 - добавление, модификация или удаление объекта в LDAP;
     * 		1 - поиск в LDAP значения атрибута.
     */
    public static final int LDAP_EXTENDED_OPERATION = 0;
    public static final int LDAP_SEARCH = 1;

    /*
     * Ветвь в LDAP; при аутентификации используется как имя субъекта (или его префикс).
     */
    private String repository = "";

    /*
     * String attribute -
     * 	если "Имя атрибута репозитория в LDAP" пустое, выполняется LDAP_EXTENDED_OPERATION;
     * 	иначе выполняется LDAP_SEARCH, где
     * 		attribute = "Имя атрибута". Фильтрация результата осуществляется по фильтру
     * 		"(&(Имя атрибута=*)фильтр)".
     */
    private String attribute = "";

    /*
     * Дополнительный фильтр результата поиска.
     */
    private String filter = "";

    /*
     * Ветвь в LDAP для выполнения поиска (поиск осуществляется по всему поддереву).
     */
    private String dnNode = "";

    /*
     * Тип операции LDAP.
     */
    private Integer ldapOperationType = new Integer(LDAP_EXTENDED_OPERATION);

    /**
     * The protocol is always LDAP. Arguments are not checked; attribute and filter must not be
     * null, because the sender calls trim and equals on them.
     */
    public LDAPRequest(byte[] data, String id, Integer authType, String url, String login, String password,
                       String repository, Integer ldapOperationType, String attribute, String filter, String dnNode)
    {
        this.protocol = new Integer(NetworkRequest.LDAP);
        this.data = data;
        this.id = id;
        this.authType = authType;
        this.url = url;
        this.login = login;
        this.password = password;
        this.repository = repository;
        this.attribute = attribute;
        this.filter = filter;
        this.dnNode = dnNode;
        this.ldapOperationType = ldapOperationType;
    }

    public LDAPRequest(String file, String id, Integer authType, String url, String login, String password,
                       String repository, Integer ldapOperationType, String attribute, String filter, String dnNode)
    {
        this(new FileSystemFunctions().readData(file), id, authType, url, login, password, repository,
             ldapOperationType, attribute, filter, dnNode);
    }

    /**
     * Shortcut for an extended operation: repository, attribute, filter and search base are all
     * left empty.
     */
    public LDAPRequest(byte[] data, String id, Integer authType, String url, String login, String password)
    {
        this(data, id, authType, url, login, password, "", new Integer(LDAP_EXTENDED_OPERATION), "", "", "");
    }

    private String id;

    /**
     * For an extended operation this identifier is sent as the operation ID.
     */
    public String getID()
    {
        return this.id;
    }

    /*
     * Значение атрибута.
     */
    public byte[] getEncodedValue()
    {
        // The request payload is sent unchanged as the extended operation value.
        return this.getData();
    }

    public ExtendedResponse createExtendedResponse(String id, byte[] berValue,
                                                   int offset, int length)
            throws NamingException
    {
        // JNDI calls this with the server reply; LDAPResponse copies the needed slice out of
        // berValue.
        return new LDAPResponse(id, berValue, offset, length);
    }

    public String getRepository()
    {
        return this.repository;
    }

    public String getAttribute()
    {
        return this.attribute;
    }

    /**
     * The sender's typed getters overwrite the attribute through this, which also switches the
     * request from extended operation to search.
     */
    public void setAttribute(String attribute)
    {
        this.attribute = attribute;
    }

    public String getFilter()
    {
        return this.filter;
    }

    public String getDnNode()
    {
        return this.dnNode;
    }

    public Integer getLdapOperationType()
    {
        return this.ldapOperationType;
    }
}
