package kz.prilano.functions;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.x509.X509NameTokenizer;
import org.bouncycastle.jce.X509Principal;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.PEMUtil;
import kz.prilano.util.encoders.Base64;

/**
 * Certificate, CRL and DN checks. Most check methods report failure by throwing and return true
 * only on success.
 */
public class VerifyFunctions {

    private InstanceFunctions instanceFunctions = null;

    /**
     * The characters isHaveIncorrectChar rejects. Editing this array changes that method for every
     * caller.
     */
    public static final char[] INCORRECT_CHARS_IN_GEN = { '/', '\\', '"', ';', '+', '<', '>', '#', '\n' };

    public VerifyFunctions() {
        instanceFunctions = new InstanceFunctions();
    }

    /**
     * Сравнивает два DN без учета порядка их элементов.</br>
     * <b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  isDnEquals(<X509_Principal>, getIssuerX509Principal());
     *  isDnEquals(<X509_Principal>, getSubjectX509Principal());
     *  }
     * </pre>
     * @param paramDn - DN для сравнения
     * @param certDn - издатель или владелец</br>certDn - можно получить из метода getSubjectX509Principal() или getIssuerX509Principal()
     * @return Результат сравнения 'true or false'
     */
    public Boolean isDnEquals(X509Principal paramDn, X509Principal certDn) {

        // reformating certDn
        X509NameTokenizer x509NameTokenizer = new X509NameTokenizer(certDn.getName(), ',');

        // Both names pass through reformatDn so that alias spellings of one attribute compare
        // equal.
        List<String> certTokens = reformatDn(x509NameTokenizer);

        // reformating paramDn
        x509NameTokenizer = new X509NameTokenizer(paramDn.getName(), ',');

        List<String> paramTokens = reformatDn(x509NameTokenizer);

        for (String certToken : certTokens) {
            System.out.println("certToken: " + certToken);
        }

        for (String paramToken : paramTokens) {
            System.out.println("paramToken: " + paramToken);
        }

        // Equal sizes, plus removing each cert token once from paramTokens, make this a multiset
        // comparison: order is ignored, but duplicates must match in count. Example: "CN=A,O=B"
        // equals "O=B,CN=A", but "CN=A,CN=A" does not equal "CN=A,O=B".
        if (certTokens.size() != paramTokens.size()) {
            return false;
        }

        // remove all equals elems in these collections
        for (String certToken : certTokens) {
            // remove drops only the first equal string. The match is exact and case-sensitive on
            // the whole token.
            boolean result = paramTokens.remove(certToken);
            if (!result) {
                return false;
            }
        }

        // After equal sizes and successful removals this always holds.
        if (paramTokens.size() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Rewrites alias attribute names into one spelling, so different spellings compare equal.
     */
    public List<String> reformatDn(X509NameTokenizer x509NameTokenizer) {
        List<String> dnTokens = new LinkedList<String>();
        while (x509NameTokenizer.hasMoreTokens()) {
            String token = x509NameTokenizer.nextToken();
            int index = token.indexOf("=");
            // Tokens without '=', with '=' first, or with an empty value are kept unchanged.
            if (index > 0 && token.length() > index + 1) {
                // Only the aliases below are rewritten with an upper-case name. Other tokens keep
                // their original case, so "cn=A" and "CN=A" stay different.
                String dnParam = token.substring(0, index).toUpperCase();
                if (dnParam.equals("S")) {
                    dnParam = "ST";
                    token = dnParam + "=" + token.substring(index + 1);
                } else if (dnParam.equals("2.5.4.5") || dnParam.equals("SERIALNUMBER")
                        || dnParam.equals("OID.2.5.4.5")) {
                    // All three serial number spellings become SN; for example "OID.2.5.4.5=123"
                    // becomes "SN=123".
                    dnParam = "SN";
                    token = dnParam + "=" + token.substring(index + 1);
                } else if (dnParam.equals("G")) {
                    dnParam = "GIVENNAME";
                    token = dnParam + "=" + token.substring(index + 1);
                } else if (dnParam.equals("EMAILADDRESS")) {
                    dnParam = "E";
                    token = dnParam + "=" + token.substring(index + 1);
                }
            }

            dnTokens.add(token);
        }
        return dnTokens;
    }

    /**
     * Проверяет подпись сертификата открытым ключом сертификата подписанта.
     * <p><b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  try {
     *      checkCertificateSign(<certOfRevoked>, <certIssuerOrUser>);
     *  } catch (Exception e) {
     *  }
     * }
     * </pre>
     * @param cert - сертификат, который требуется проверить
     * @param certOfSigner - сертификат, для проверки
     * @return true - если сертификат прошел проверку
     * @throws Exception - если сертификат не прошел проверку
     */
    public Boolean checkCertificateSign(byte[] cert, byte[] certOfSigner) throws Exception {
        X509Certificate x509Cert = (X509Certificate) instanceFunctions.getObject(cert, InstanceFunctions.BYTES_BASE64,
                InstanceFunctions.X509_CERTIFICATE);
        X509Certificate x509CertOfSigner = (X509Certificate) instanceFunctions.getObject(certOfSigner,
                InstanceFunctions.BYTES_BASE64, InstanceFunctions.X509_CERTIFICATE);
        // verify throws if the signature does not match. Dates and revocation are not checked
        // here.
        x509Cert.verify(x509CertOfSigner.getPublicKey());
        return true;
    }

    /**
     * Проверяет срок действия сертификата.
     * <p><b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  try {
     *      checkCertificateValidity(<certOfRevoked>);
     *  } catch (Exception e) {
     *  }
     * }
     * </pre>
     * @param cert - сертификат, который требуется проверить
     * @return true - если сертификат действителен
     * @throws Exception - если срок действия окончился или еще не начался
     */
    public Boolean checkCertificateValidity(byte[] cert) throws Exception {
        X509Certificate x509Cert = (X509Certificate) instanceFunctions.getObject(cert, InstanceFunctions.BYTES_BASE64,
                InstanceFunctions.X509_CERTIFICATE);
        // Checks against the current time, throwing CertificateExpiredException or
        // CertificateNotYetValidException.
        x509Cert.checkValidity();
        return true;
    }

    /**
     * Проверяет, числится ли переданный сертификат в САС-листе (Списке аннулированных сертификатов)</br>
     * <b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  try {
     *      checkCertificateSnInCRL(<certOfRevoked>, getCrlGn());
     *  } catch (Exception e) {
     *  }
     * }
     * </pre>
     * @param cert - сертификат, который требуется проверить
     * @param crl - CRL-лист организации, выдавшей сертификат
     * @return true - если сертификат, отозван. false - если не отозван
     * @throws Exception
     */
    public Boolean checkCertificateSnInCRL(byte[] cert, byte[] crl) throws Exception {
        X509Certificate x509Cert = (X509Certificate) instanceFunctions.getObject(cert,
                InstanceFunctions.BYTES_DER, InstanceFunctions.X509_CERTIFICATE);
        // Only revocation is looked up. The CRL signature and its freshness are checked by
        // checkCRLSign and checkCRLValidity.
        X509CRL x509crl = (X509CRL) instanceFunctions.getObject(crl, InstanceFunctions.BYTES_DER, InstanceFunctions.X509_CRL);
        return x509crl.isRevoked(x509Cert);
    }

    /**
     * Проверяет CRL (актуальность САС-листа)
     * <p><b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  try {
     *      checkCRLValidity(getCrlGn());
     *  } catch (Exception e) {
     *  }
     * }
     * </pre>
     * @param crl - САС-лист организации, издавшей CRL
     * @return true - если CRL актуален. false - если не актуален.
     * @throws Exception
     */
    public Boolean checkCRLValidity(byte[] crl) throws Exception {
        X509CRL x509crl = (X509CRL) instanceFunctions.getObject(crl, InstanceFunctions.BYTES_BASE64, InstanceFunctions.X509_CRL);
        Date currentDate = new Date();
        // Both bounds are strict, so the CRL is reported not current at exactly thisUpdate or
        // nextUpdate.
        if (currentDate.after(x509crl.getThisUpdate()) && currentDate.before(x509crl.getNextUpdate())) {
            return true;
        }
        return false;
    }

    /**
     * Проверяет подпись CRL
     * <p><b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  try {
     *      checkCRLSign(getCrlGn(), <certIssuerOrUser>);
     *  } catch (Exception e) {
     *  }
     * }
     * </pre>
     * @param crl - CRL-лист, который требуется проверить
     * @param certOfSigner - сертификат, для проверки
     * @return true - если подпись CRL прошла проверку
     * @throws Exception - если подпись CRL не прошла проверку
     */
    public Boolean checkCRLSign(byte[] crl, byte[] certOfSigner) throws Exception {
        X509CRL x509CRL = (X509CRL) instanceFunctions.getObject(crl, InstanceFunctions.BYTES_BASE64, InstanceFunctions.X509_CRL);
        X509Certificate x509CertOfSigner = (X509Certificate) instanceFunctions.getObject(certOfSigner,
                InstanceFunctions.BYTES_BASE64, InstanceFunctions.X509_CERTIFICATE);
        // Throws if the CRL was not signed by that certificate's key.
        x509CRL.verify(x509CertOfSigner.getPublicKey(), GammaTechProvider.PROVIDER_NAME);
        return true;
    }

    /**
     * Проверяет строку, является ли она Base64.
     * <p><b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  isBase64(<some_string>);
     *  isBase64(<some_string>);
     * }
     * </pre>
     * @param array - исследуемая строка в массиве byte[]
     * @return true - если строка в Base64. false - если нет
     */
    public Boolean isBase64(byte[] array) {
        return Base64.isArrayByteBase64(array);
    }

    /**
     * Проверяет является ли файл PEM-сертификатом
     * <p><b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  isPemCert(<inputstream>);
     *  isPemCert(<some_inputstream>);
     * }
     * </pre>
     * @param is - InputStream содержащий проверяемы файл
     * @return true - если файл PEM-сертификат. false - если файл не PEM-сертификат
     * @throws IOException
     */
    public Boolean isPemCert(InputStream is) throws IOException {

        // Either the CERTIFICATE or the TRUSTED CERTIFICATE label counts, tried in that order.
        if (PEMUtil.isHavePemHeaderAndFooter(is, "CERTIFICATE")) {
            return true;
        }

        if (PEMUtil.isHavePemHeaderAndFooter(is, "TRUSTED CERTIFICATE")) {
            return true;
        }

        return false;
    }

    /**
     * Проверяет является ли файл CRL (PEM - формата)
     * <p><b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  isPemCrl(<inputstream>);
     *  isPemCrl(<some_inputstream>);
     * }
     * </pre>
     * @param is - InputStream содержащий проверяемы файл
     * @return true - если файл PEM-crl. false - если файл не PEM-crl
     * @throws IOException
     */
    public Boolean isPemCrl(InputStream is) throws IOException {
        if (PEMUtil.isHavePemHeaderAndFooter(is, "CRL")) {
            return true;
        }
        return false;
    }

    /**
     * Проверяет является ли файл запросом на сертификат
     * <p><b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  isPemCertRequest(<inputstream>);
     *  isPemCertRequest(<some_inputstream>);
     * }
     * </pre>
     * @param is - InputStream содержащий проверяемы файл
     * @return true - если файл запроса на сертификат. false - если файл не запроса на сертификат
     * @throws IOException
     */
    public Boolean isPemCertRequest(InputStream is) throws IOException {
        // Both the CERTIFICATE REQUEST and the NEW CERTIFICATE REQUEST labels count.
        if (PEMUtil.isHavePemHeaderAndFooter(is, "CERTIFICATE REQUEST")) {
            return true;
        }

        if (PEMUtil.isHavePemHeaderAndFooter(is, "NEW CERTIFICATE REQUEST")) {
            return true;
        }

        return false;
    }

    /**
     * Проверяет является ли файл зашифрованным ключом в PEM-формате.
     * <p><b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  isPemEncryptedKey(<inputstream>);
     *  isPemEncryptedKey(<some_inputstream>);
     * }
     * </pre>
     * @param is - InputStream содержащий проверяемы файл
     * @return true - если файл зашифрованный ключ. false - если файл не зашифрованный ключ
     * @throws IOException
     */
    public Boolean isPemEncryptedKey(InputStream is) throws IOException {
        if (PEMUtil.isHavePemHeaderAndFooter(is, "ENCRYPTED PRIVATE KEY")) {
            return true;
        }
        return false;
    }

    public Boolean isPemKey(InputStream is) throws IOException {
        if (PEMUtil.isHavePemHeaderAndFooter(is, "PRIVATE KEY")) {
            return true;
        }
        return false;
    }

    public Boolean isPemRsaKey(InputStream is) throws IOException {
        if (PEMUtil.isHavePemHeaderAndFooter(is, "RSA PRIVATE KEY")) {
            return true;
        }
        return false;
    }

    /**
     * Проверяет, содержится ли в строке запрещенный символ.
     * <p><b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  isHaveIncorrectChar(<some_string>);
     *  isHaveIncorrectChar(<some_string>);
     *  isHaveIncorrectChar(<some_string>);
     * }
     * </pre>
     * @param str - строка для проверки
     * 
     * @return true - если содержится запрещенный символ. false - если не содержится
     */
    public Boolean isHaveIncorrectChar(String str) {
        // A null string throws NullPointerException, and an empty one returns false.
        char[] strCharArray = str.toCharArray();
        for (char strChar : strCharArray) {
            for (char incorrectChar : INCORRECT_CHARS_IN_GEN) {
                // Returns at the first forbidden character found.
                if (strChar == incorrectChar) {
                    System.out.println("strChar: " + strChar);
                    System.out.println("incorrectChar: " + incorrectChar);
                    return true;
                }
            }
        }
        return false;
    }
}
