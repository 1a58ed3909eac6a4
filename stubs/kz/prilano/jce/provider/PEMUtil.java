/*
 * Stand-in for the maker's PEMUtil (part of its BouncyCastle fork): tells whether a stream holds
 * PEM text of a kind: a BEGIN line and its END line whose label is the kind or ends with it after
 * a space, so "X509 CRL" is a CRL. A stream that supports mark is left where it was.
 */
package kz.prilano.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PEMUtil
{
    public static boolean isHavePemHeaderAndFooter(InputStream is, String type) throws IOException
    {
        if (is.markSupported())
        {
            is.mark(Integer.MAX_VALUE);
        }
        String text = new String(is.readAllBytes(), "ISO-8859-1");
        if (is.markSupported())
        {
            is.reset();
        }
        Matcher begin = Pattern.compile("-----BEGIN ((?:[^-\r\n]* )?" + Pattern.quote(type) + ")-----").matcher(text);
        return begin.find() && text.indexOf("-----END " + begin.group(1) + "-----", begin.end()) > 0;
    }
}
