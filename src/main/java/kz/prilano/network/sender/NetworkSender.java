/*
 * Sends requests over HTTP or LDAP and wraps the replies. sendRequest dispatches on the request
 * class. HTTP uses one HttpURLConnection per call, with optional Basic credentials and, for CGI
 * resources, a form-encoded POST body, and returns the whole reply as an HTTPResponse. LDAP opens
 * a new JNDI context per call through getLdapContext: a blank attribute runs an extended operation
 * with the request itself, otherwise a subtree search runs and InstanceFunctions decodes its
 * binary values into the response's object list. The typed getters set the attribute, call
 * getObjectsOverLdap and cast each item. All calls on one instance share ldapAttributes and
 * attrIDs.
 */
package kz.prilano.network.sender;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import kz.prilano.asn1.ocsp.OCSPRequest;
import org.bouncycastle.cms.CMSSignedData;
import kz.prilano.functions.InstanceFunctions;
import kz.prilano.jce.PKCS10CertificationRequest;
import kz.prilano.network.request.HTTPRequest;
import kz.prilano.network.request.HTTPResponse;
import kz.prilano.network.request.LDAPRequest;
import kz.prilano.network.request.LDAPResponse;
import kz.prilano.network.request.NetworkData;
import kz.prilano.network.request.NetworkRequest;
import org.bouncycastle.tsp.TimeStampRequest;
import kz.prilano.util.encoders.Base64;

public class NetworkSender
{
    /*
     * Атрибуты репозитория, на которые можно посылать запросы.
     */
    private List<String> ldapAttributes = null;

    /**
     * Decodes the DER bytes of each search value into a typed object in sendLDAPRequest; created
     * once per sender in the constructor.
     */
    private InstanceFunctions instanceFunctions = null;

    /**
     * Fills the whitelist that sendLDAPRequest checks before any search. The check uses
     * List.contains, so names must match exactly, case included. Each of the eight names has its
     * own decoding branch in sendLDAPRequest, and a name added here without such a branch has its
     * values skipped.
     */
    public NetworkSender()
    {
        this.instanceFunctions = new InstanceFunctions();

        this.ldapAttributes = new LinkedList<String>();

        this.ldapAttributes.add("userTemplate");
        this.ldapAttributes.add("userCertificate");
        this.ldapAttributes.add("cACertificate");
        this.ldapAttributes.add("certificateRevocationList");
        this.ldapAttributes.add("reqvestCertificate");
        this.ldapAttributes.add("reqvestOCSP");
        this.ldapAttributes.add("reqvestTSP");
        this.ldapAttributes.add("revokeCertificate");
    }

    /*
     * Атрибуты, возвращаемые при поиске; attrIDs[1] заменяется именем запрашиваемого атрибута.
     */
    private String[] attrIDs = new String[] {"cn", "", "serialNumber", "givenName", "number",
                                             "displayName", "sn", "mail", "validityFrom", "validityTo",
                                             "createTimestamp", "modifyTimestamp", "keyOID"};

    /**
     * The create methods only forward to the request constructors. The String overloads pass a
     * file path, and the request constructor reads that file's contents as data.
     */
    public HTTPRequest createHTTPRequest(byte[] data, Integer resourceType, Integer authType, String url, String login,
                                         String password, String cgiParameter)
    {
        return new HTTPRequest(data, resourceType, authType, url, login, password, cgiParameter);
    }

    public HTTPRequest createHTTPRequest(String file, Integer resourceType, Integer authType, String url, String login,
                                         String password, String cgiParameter)
    {
        return new HTTPRequest(file, resourceType, authType, url, login, password, cgiParameter);
    }

    public LDAPRequest createLDAPRequest(byte[] data, String id, Integer authType, String url, String login,
                                         String password)
    {
        return new LDAPRequest(data, id, authType, url, login, password);
    }

    public LDAPRequest createLDAPRequest(byte[] data, String id, Integer authType, String url, String login,
                                         String password, String repository, Integer ldapOperationType, String attribute,
                                         String filter, String dnNode)
    {
        return new LDAPRequest(data, id, authType, url, login, password, repository, ldapOperationType, attribute,
                               filter, dnNode);
    }

    public LDAPRequest createLDAPRequest(String file, String id, Integer authType, String url, String login,
                                         String password, String repository, Integer ldapOperationType, String attribute,
                                         String filter, String dnNode)
    {
        return new LDAPRequest(file, id, authType, url, login, password, repository, ldapOperationType, attribute,
                               filter, dnNode);
    }

    /**
     * Performs one HTTP exchange for req. Setup takes two passes over the resource type: headers
     * and method before connect, body after, because HttpURLConnection rejects request settings
     * once connected. Any failure, including an unsupported authentication or resource type,
     * propagates as an exception after the finally block disconnects.
     */
    public NetworkData sendHTTPRequest(HTTPRequest req) throws Exception
    {
        URL url = null;
        HttpURLConnection httpURLConnection = null;

        byte[] httpResult = null;
        String formData = null;

        try
        {
            // A malformed URL throws here; openConnection only prepares the connection and sends
            // nothing until connect.
            url = new URL(req.getUrl());

            httpURLConnection = (HttpURLConnection)url.openConnection();
            // Switching on the Integer unboxes it, so a null authType throws NullPointerException
            // before anything is sent.
            switch (req.getAuthType())
            {
            case NetworkRequest.AUTH_NONE:
            {
                break;
            }
            case NetworkRequest.AUTH_BASIC:
            {
                // Example: login "user" and password "pw" give "user:pw", which is encoded as
                // Cp1251 bytes and then Base64 to "dXNlcjpwdw==", sent as "Authorization: Basic
                // dXNlcjpwdw==".
                String auth = req.getLogin() + ":" + req.getPassword();
				auth = new String(Base64.encode(auth.getBytes("Cp1251")));
                httpURLConnection.setRequestProperty("Authorization", "Basic " + auth);
                break;
            }
            case NetworkRequest.AUTH_DIGEST_MD5:
            {
                // DIGEST-MD5 is accepted by sendLDAPRequest but refused for HTTP, before any
                // connection is made.
                throw new Exception("Bad HTTP authentication type: " + req.getAuthType());
            }
            default:
            {
                throw new Exception("Bad HTTP authentication type: " + req.getAuthType());
            }
            }

            // Connecting may wait up to Integer.MAX_VALUE milliseconds, about 24.8 days. No read
            // timeout is set, so reading uses the connection's default.
            httpURLConnection.setConnectTimeout(Integer.MAX_VALUE);
            httpURLConnection.setDoInput(true);

            switch (req.getResourceType())
            {
            case HTTPRequest.CGI:
            {
                // CGI is sent as a form POST; doOutput must be true before getOutputStream is
                // called after connect.
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Referer", req.getUrl());

                // The data is decoded to a String with the platform charset, then URL-encoded as
                // UTF-8, while cgiParameter is used as is. Example: parameter "req" and data "a
                // b&c" give "req=a+b%26c". Content-Length is that string's character count, here
                // "11".
                formData = req.getCgiParameter() + "=" + URLEncoder.encode(new String(req.getData()), "UTF-8");
                httpURLConnection.setRequestProperty("Content-Length", Integer.toString(formData.length()));

                break;
            }
            // DATA sets no method and no body, so the connection keeps its default GET and only
            // the reply is read.
            case HTTPRequest.DATA:
            {
                break;
            }
            default:
            {
                throw new Exception("Bad HTTP resource type: " + req.getResourceType());
            }
            }

            httpURLConnection.connect();
            // Second pass, after connect: only CGI writes the form body prepared in the first
            // pass.
            switch (req.getResourceType())
            {
            case HTTPRequest.CGI:
            {
                PrintWriter out = null;

                try
                {
                    // PrintWriter encodes with the platform default charset; the URL-encoded part
                    // of formData is ASCII.
                    out = new PrintWriter(httpURLConnection.getOutputStream());
                    out.write(formData);
                    out.flush();
                }
                finally
                {
                    // Failures while closing are printed, not thrown, so they cannot replace an
                    // earlier exception.
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (Exception closeOutputStreamException)
                        {
                            closeOutputStreamException.printStackTrace();
                        }
                    }
                }

                break;
            }
            case HTTPRequest.DATA:
            {
                break;
            }
            default:
            {
                throw new Exception("Bad HTTP resource type: " + req.getResourceType());
            }
            }

            // The reply body is returned byte for byte, line breaks included.
            InputStream in = null;
            try
            {
                in = httpURLConnection.getInputStream();

                httpResult = in.readAllBytes();
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException closeInputStreamException)
                    {
                        closeInputStreamException.printStackTrace();
                    }
                }
            }

            httpURLConnection.disconnect();
        }
        finally
        {
            // Runs on every path, so the connection is released even when setup, writing or
            // reading throws.
            if (httpURLConnection != null)
            {
                try
                {
                    httpURLConnection.disconnect();
                }
                catch (Exception disconnectException)
                {
                    disconnectException.printStackTrace();
                }
            }
        }

        // Reached only without an exception, so httpResult holds the full reply, possibly empty
        // but never null.
        return new HTTPResponse(httpResult);
    }

    /**
     * Builds an LDAP context from the given settings. Each argument that is null or only
     * whitespace is left out of the environment, so JNDI's own defaults apply to it. For example,
     * AUTH_NONE in sendLDAPRequest passes an empty user and password, so neither credential key is
     * set.
     */
    public LdapContext getLdapContext(
            String factoryName, String nodeName, String typeAutentification,
            String userName, String userPassword, String binaryAttributes)
            throws NamingException
    {
        Hashtable<String, String> env = new Hashtable<String, String>();

        if (factoryName != null && factoryName.trim().length() > 0)
        {
            env.put(Context.INITIAL_CONTEXT_FACTORY, factoryName);
        }
        if (nodeName != null && nodeName.trim().length() > 0)
        {
            env.put(Context.PROVIDER_URL, nodeName);
        }
        if (typeAutentification != null && typeAutentification.trim().length() > 0)
        {
            env.put(Context.SECURITY_AUTHENTICATION, typeAutentification);
        }
        if (userName != null && userName.trim().length() > 0)
        {
            env.put(Context.SECURITY_PRINCIPAL, userName);
        }
        if (userPassword != null && userPassword.trim().length() > 0)
        {
            env.put(Context.SECURITY_CREDENTIALS, userPassword);
        }
        if (binaryAttributes != null && binaryAttributes.trim().length() > 0)
        {
            // JNDI returns the attributes listed here as byte[] rather than String.
            // sendLDAPRequest passes the requested attribute so that its values can be cast to
            // byte[] and decoded.
            env.put("java.naming.ldap.attributes.binary", binaryAttributes);
        }

        // Creating the initial context connects and binds with the supplied credentials; failures
        // surface as NamingException.
        return new InitialLdapContext(env, null);
    }

    /**
     * Opens a context for req, runs either an extended operation or a whitelisted attribute
     * search, and closes the context on every path. For the extended operation the result is the
     * LDAPResponse built by req.createExtendedResponse. For a search it is a new LDAPResponse
     * whose object list holds the decoded values.
     */
    public NetworkData sendLDAPRequest(LDAPRequest req) throws Exception
    {
        LdapContext initCtx = null;
        switch (req.getAuthType())
        {
        case NetworkRequest.AUTH_NONE:
        {
            // Anonymous access: authentication "NONE" with an empty principal and credentials,
            // which getLdapContext omits.
            initCtx = this.getLdapContext(
                    "com.sun.jndi.ldap.LdapCtxFactory",
                    req.getUrl(),
                    "NONE",
                    "",
                    "",
                    req.getAttribute());

            break;
        }
        case NetworkRequest.AUTH_BASIC:
        {
            // A simple bind uses the repository as the principal and ignores the login.
            initCtx = this.getLdapContext(
                    "com.sun.jndi.ldap.LdapCtxFactory",
                    req.getUrl(),
                    "SIMPLE",
                    req.getRepository(),
                    req.getPassword(),
                    req.getAttribute());

            break;
        }
        case NetworkRequest.AUTH_DIGEST_MD5:
        {
            // The principal is the repository followed directly by "cn=" and the login, with no
            // separator added. Repository "ou=ca," and login "admin" give "ou=ca,cn=admin"; an
            // empty repository gives "cn=admin".
            initCtx = this.getLdapContext(
                    "com.sun.jndi.ldap.LdapCtxFactory",
                    req.getUrl(),
                    "DIGEST-MD5",
                    req.getRepository() + "cn=" + req.getLogin(),
                    req.getPassword(),
                    req.getAttribute());

            break;
        }
        default:
        {
            // Any other authType is rejected before a context is opened.
            throw new Exception("Bad LDAP authentication type: " + req.getAuthType());
        }
        }

        LDAPResponse res = null;
        // The attribute must be non-null. A blank one selects the extended operation, where req
        // itself serves as the JNDI ExtendedRequest.
        if (req.getAttribute().trim().equals(""))
        {
            try
            {
                // JNDI builds the reply through req.createExtendedResponse, which returns an
                // LDAPResponse, so the cast holds; its objects stay null.
                res = (LDAPResponse)initCtx.extendedOperation(req);
            }
            finally
            {
                // The context is closed even if the operation throws. Unlike in the search branch,
                // a failure while closing propagates.
                initCtx.close();
            }
        }
        else
        {
            // The search reply starts with an empty id and null data; only its object list gets
            // filled.
            res = new LDAPResponse();
            try
            {
                if (initCtx != null)
                {
                    // Only whitelisted names are searched. Any other name throws "Bad attribute",
                    // and the finally block still closes the context.
                    if (this.ldapAttributes.contains(req.getAttribute()))
                    {
                        SearchControls searchControls = new SearchControls();

                        // Slot 1 of the shared attrIDs array is overwritten with the requested
                        // attribute, so the search returns it along with the fixed descriptive
                        // attributes. The array keeps the last name searched.
                        this.attrIDs[1] = req.getAttribute();
                        searchControls.setReturningAttributes(attrIDs);

                        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

                        String attributeFilter = "";
                        String filter = req.getFilter();

                        // Example: attribute "userCertificate" with an empty filter gives
                        // "userCertificate=*"; with filter "(sn=A)" it gives
                        // "(&(userCertificate=*)(sn=A))". The extra filter must be a complete,
                        // parenthesised LDAP filter.
                        if (filter.equals(""))
                        {
                            attributeFilter = req.getAttribute() + "=*";
                        }
                        else
                        {
                            attributeFilter = "(&(" + req.getAttribute() + "=*)" + filter + ")";
                        }

                        // Searches the whole subtree under dnNode, resolved relative to the
                        // context named by the URL.
                        NamingEnumeration<?> src = initCtx.search(req.getDnNode(), attributeFilter, searchControls);

                        List<Object> objects = new ArrayList<Object>();
                        Object object = null;
                        while (src.hasMoreElements())
                        {
                            Attributes attributes = ((SearchResult)src.next()).getAttributes();
                            if (attributes == null)
                            {
                                continue;
                            }

                            Attribute attribute = attributes.get(req.getAttribute());
                            // Each value of a multi-valued attribute becomes its own list item, so
                            // one entry can add several objects.
                            for (int i = 0; i < attribute.size(); i++)
                            {
                                // The cast relies on the attribute having been declared binary in
                                // getLdapContext.
                                byte[] objectsBytes = (byte[])attribute.get(i);
                                try
                                {
                                    // The attribute name picks the decoding kind. The three
                                    // certificate attributes decode as X.509 certificates; the
                                    // others decode as a CRL, a PKCS#10 request, an OCSP request,
                                    // a time-stamp request or a revocation request.
                                    if (req.getAttribute().equals("userTemplate") ||
                                        req.getAttribute().equals("userCertificate") ||
                                        req.getAttribute().equals("cACertificate"))
                                    {
                                        object = this.instanceFunctions.getObject(
                                                     objectsBytes, InstanceFunctions.BYTES_DER,
                                                     InstanceFunctions.X509_CERTIFICATE);
                                    }
                                    else if (req.getAttribute().equals("certificateRevocationList"))
                                    {
                                        object = this.instanceFunctions.getObject(
                                                     objectsBytes, InstanceFunctions.BYTES_DER,
                                                     InstanceFunctions.X509_CRL);
                                    }
                                    else if (req.getAttribute().equals("reqvestCertificate"))
                                    {
                                        object = this.instanceFunctions.getObject(
                                                     objectsBytes, InstanceFunctions.BYTES_DER,
                                                     InstanceFunctions.PKCS10_CERT_REQUEST);
                                    }
                                    else if (req.getAttribute().equals("reqvestOCSP"))
                                    {
                                        object = this.instanceFunctions.getObject(
                                                     objectsBytes, InstanceFunctions.BYTES_DER,
                                                     InstanceFunctions.OCSP_REQUEST);
                                    }
                                    else if (req.getAttribute().equals("reqvestTSP"))
                                    {
                                        object = this.instanceFunctions.getObject(
                                                     objectsBytes, InstanceFunctions.BYTES_DER,
                                                     InstanceFunctions.TIME_STAMP_REQUEST);
                                    }
                                    else if (req.getAttribute().equals("revokeCertificate"))
                                    {
                                        object = this.instanceFunctions.getObject(
                                                     objectsBytes, InstanceFunctions.BYTES_DER,
                                                     InstanceFunctions.REVOKE_REQUEST);
                                    }
                                    else
                                    {
                                        break;
                                    }

                                    objects.add(object);
                                }
                                catch (Exception objectCreationException)
                                {
                                    // A value that fails to decode is printed and skipped, and the
                                    // remaining values and entries are still processed. The list
                                    // can therefore be shorter than the number of values, or
                                    // empty.
                                    objectCreationException.printStackTrace();
                                }
                            }
                        }

                        // The list is set even when empty, so a successful search never leaves
                        // objects null.
                        res.setObjects(objects);
                    }
                    else
                    {
                        throw new Exception("Bad attribute: " + req.getAttribute());
                    }
                }
            }
            finally
            {
                if (initCtx != null)
                {
                    try
                    {
                        // Close failures here are printed, not thrown, so they cannot replace an
                        // exception from the search.
                        initCtx.close();
                    }
                    catch (Exception closeException)
                    {
                        closeException.printStackTrace();
                    }
                }
            }
        }

        return res;
    }

    /**
     * Dispatches on the request's runtime class. Anything that is neither an HTTPRequest nor an
     * LDAPRequest, including a response, yields null rather than an exception.
     */
    public NetworkData sendRequest(NetworkData req) throws Exception
    {
        if (req instanceof HTTPRequest)
        {
            return this.sendHTTPRequest((HTTPRequest)req);
        }
        else if (req instanceof LDAPRequest)
        {
            return this.sendLDAPRequest((LDAPRequest)req);
        }
        else
        {
            return null;
        }
    }

    /**
     * Sets the attribute on the caller's request, so req keeps "userTemplate" afterwards. It then
     * copies the decoded items into a new list, cast to X509Certificate.
     */
    public List<X509Certificate> getCertTemplatesOverLdap(LDAPRequest req) throws Exception
    {
        req.setAttribute("userTemplate");

        Iterator<Object> objectsIterator = this.getObjectsOverLdap(req).iterator();

        List<X509Certificate> certTempls = new LinkedList<X509Certificate>();
        while (objectsIterator.hasNext())
        {
            X509Certificate certTempl = (X509Certificate)objectsIterator.next();
            certTempls.add(certTempl);
        }

        return certTempls;
    }

    /**
     * Same pattern as the template query, for "userCertificate" values.
     */
    public List<X509Certificate> getCertsOverLdap(LDAPRequest req) throws Exception
    {
        req.setAttribute("userCertificate");

        Iterator<Object> objectsIterator = this.getObjectsOverLdap(req).iterator();

        List<X509Certificate> certs = new LinkedList<X509Certificate>();
        while (objectsIterator.hasNext())
        {
            X509Certificate cert = (X509Certificate)objectsIterator.next();
            certs.add(cert);
        }

        return certs;
    }

    /**
     * Same pattern for "cACertificate"; the three certificate attributes decode identically and
     * differ only in the attribute searched.
     */
    public List<X509Certificate> getCACertsOverLdap(LDAPRequest req) throws Exception
    {
        req.setAttribute("cACertificate");

        Iterator<Object> objectsIterator = this.getObjectsOverLdap(req).iterator();

        List<X509Certificate> cacerts = new LinkedList<X509Certificate>();
        while (objectsIterator.hasNext())
        {
            X509Certificate cacert = (X509Certificate)objectsIterator.next();
            cacerts.add(cacert);
        }

        return cacerts;
    }

    /**
     * Same pattern for "reqvestCertificate", with items cast to PKCS10CertificationRequest.
     */
    public List<PKCS10CertificationRequest> getCertRequestsOverLdap(LDAPRequest req) throws Exception
    {
        req.setAttribute("reqvestCertificate");

        Iterator<Object> objectsIterator = this.getObjectsOverLdap(req).iterator();

        List<PKCS10CertificationRequest> certrequests = new LinkedList<PKCS10CertificationRequest>();
        while (objectsIterator.hasNext())
        {
            PKCS10CertificationRequest certrequest = (PKCS10CertificationRequest)objectsIterator.next();
            certrequests.add(certrequest);
        }

        return certrequests;
    }

    /**
     * Same pattern for "certificateRevocationList", with items cast to X509CRL.
     */
    public List<X509CRL> getCRLsOverLdap(LDAPRequest req) throws Exception
    {
        req.setAttribute("certificateRevocationList");

        Iterator<Object> objectsIterator = this.getObjectsOverLdap(req).iterator();

        List<X509CRL> crls = new LinkedList<X509CRL>();
        while (objectsIterator.hasNext())
        {
            X509CRL crl = (X509CRL)objectsIterator.next();
            crls.add(crl);
        }

        return crls;
    }

    /**
     * Same pattern for "reqvestOCSP", with items cast to OCSPRequest.
     */
    public List<OCSPRequest> getOCSPRequestsOverLdap(LDAPRequest req) throws Exception
    {
        req.setAttribute("reqvestOCSP");

        Iterator<Object> objectsIterator = this.getObjectsOverLdap(req).iterator();

        List<OCSPRequest> OCSPRequests = new LinkedList<OCSPRequest>();
        while (objectsIterator.hasNext())
        {
            OCSPRequest OCSPRequest = (OCSPRequest)objectsIterator.next();
            OCSPRequests.add(OCSPRequest);
        }

        return OCSPRequests;
    }

    /**
     * Same pattern for "reqvestTSP", with items cast to TimeStampRequest.
     */
    public List<TimeStampRequest> getTSPRequestsOverLdap(LDAPRequest req) throws Exception
    {
        req.setAttribute("reqvestTSP");

        Iterator<Object> objectsIterator = this.getObjectsOverLdap(req).iterator();

        List<TimeStampRequest> TSPRequests = new LinkedList<TimeStampRequest>();
        while (objectsIterator.hasNext())
        {
            TimeStampRequest TSPRequest = (TimeStampRequest)objectsIterator.next();
            TSPRequests.add(TSPRequest);
        }

        return TSPRequests;
    }

    /**
     * Same pattern for "revokeCertificate", with the decoded items cast to CMSSignedData.
     */
    public List<CMSSignedData> getRevCertRequestsOverLdap(LDAPRequest req) throws Exception
    {
        req.setAttribute("revokeCertificate");

        Iterator<Object> objectsIterator = this.getObjectsOverLdap(req).iterator();

        List<CMSSignedData> revCertRequests = new LinkedList<CMSSignedData>();
        while (objectsIterator.hasNext())
        {
            CMSSignedData revCertRequest = (CMSSignedData)objectsIterator.next();
            revCertRequests.add(revCertRequest);
        }

        return revCertRequests;
    }

    /**
     * Returns the decoded search list. With a blank attribute the extended-operation response is
     * used instead, and its list is null.
     */
    public List<Object> getObjectsOverLdap(LDAPRequest req) throws Exception
    {
        return ((LDAPResponse)this.sendLDAPRequest(req)).getObjects();
    }

    /**
     * Returns the whitelist itself, not a copy, so changes to it alter which attributes
     * sendLDAPRequest accepts.
     */
    public List<String> getLdapAttributes()
    {
        return this.ldapAttributes;
    }
}
