/*
 * Describes one HTTP request for NetworkSender: the payload bytes, a resource type that decides
 * whether the bytes are posted as a CGI form field or nothing is posted, the authentication type,
 * URL, credentials and the form field name. The byte[] constructor fixes the protocol to HTTP, and
 * the file-path constructor delegates to it.
 */
package kz.prilano.network.request;

import kz.prilano.file.FileSystemFunctions;

public class HTTPRequest extends NetworkRequest
{
    /*
     * new Integer(0) - Взаимодействие по интерфейсу Cgi.
     * new Integer(1) - Данные (например, "данные" OCSP или TSP).
     */
    public static final int CGI = 0;
    public static final int DATA = 1;
    /**
     * Holds CGI or DATA; NetworkSender rejects any other value with an exception.
     */
    private Integer resourceType = new Integer(CGI);

    /*
     * URL-параметр для элемента <INPUT name = CGI_PARAMETER>.
     */
    private String cgiParameter = "";

    public HTTPRequest(byte[] data, Integer resourceType, Integer authType, String url, String login, String password,
                       String cgiParameter)
    {
        this.data = data;
        this.protocol = new Integer(NetworkRequest.HTTP);
        this.resourceType = resourceType;
        this.authType = authType;
        this.url = url;
        this.login = login;
        this.password = password;
        this.cgiParameter = cgiParameter;
    }

    public HTTPRequest(String file, Integer resourceType, Integer authType, String url, String login, String password,
                       String cgiParameter)
    {
        this(new FileSystemFunctions().readData(file), resourceType, authType, url, login, password, cgiParameter);
    }

    public Integer getResourceType()
    {
        return this.resourceType;
    }

    public String getCgiParameter()
    {
        return this.cgiParameter;
    }
}
