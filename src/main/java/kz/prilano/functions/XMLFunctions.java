package kz.prilano.functions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kz.prilano.xmldsig.JCPXMLDSigInit;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Набор функций для работы с подписями XML документов (XMLDSig).
 * Подпись вкладывается в документ (enveloped), охватывает весь документ, а KeyInfo несет сертификат
 * подписанта. Ключи и сертификаты выбираются так же, как в PKCSFunctions.createPKCS7.
 */
public class XMLFunctions {

    private ProfileFunctions profileFunctions = null;
    private KeyStoreFunctions keyStoreFunctions = null;
    private CSPInfoFunctions cspInfoFunctions = null;
    private InstanceFunctions instanceFunctions = null;

    public XMLFunctions() {
        profileFunctions = new ProfileFunctions();
        keyStoreFunctions = new KeyStoreFunctions();
        cspInfoFunctions = new CSPInfoFunctions();
        instanceFunctions = new InstanceFunctions();
    }

    /**
     * <ul>
     * <li>Подписывает XML документ ключом, выбранным по DN сертификата</li>
     * </ul>
     * @param xml XML документ
     * @param encoding Кодировка документа
     * @param cn DN или часть DN владельца сертификата
     * @param isPartDn true, если cn - часть DN
     * @param profile Имя профиля где находится сертификат и ключ
     * @param pin Пин-код носителя ключевой информации
     * @param signOid Идентификатор алгоритма
     * @return Подписанный XML документ в той же кодировке
     * @throws java.lang.Exception при ошибке поиска сертификата или ключа или при подписи
     */
    public String signXmlDS(String xml, String encoding, String cn, Boolean isPartDn, String profile, String pin,
            String signOid) throws Exception {
        if (pin == null) {
            pin = "";
        }
        KeyStore ks = loadKeyStore(profile, pin);
        signOid = signOid.trim();
        PrivateKey privateKey = keyStoreFunctions.getPrivateKey(ks, cn, isPartDn, pin, signOid);
        X509Certificate cert = (X509Certificate) keyStoreFunctions.getCertificate(ks, cn, isPartDn, signOid);
        return sign(xml, encoding, privateKey, cert);
    }

    /**
     * <ul>
     * <li>Подписывает XML документ ключом, выбранным по серийному номеру</li>
     * </ul>
     * @param xml XML документ
     * @param encoding Кодировка документа
     * @param profile Имя профиля где находится сертификат и ключ
     * @param pin Пин-код носителя ключевой информации
     * @param serialNumber Серийный номер сертификата
     * @return Подписанный XML документ в той же кодировке
     * @throws java.lang.Exception при ошибке поиска сертификата или ключа или при подписи
     */
    public String signXmlDS(String xml, String encoding, String profile, String pin, String serialNumber)
            throws Exception {
        if (pin == null) {
            pin = "";
        }
        KeyStore ks = loadKeyStore(profile, pin);
        PrivateKey privateKey = keyStoreFunctions.getPrivateKey(ks, serialNumber, pin);
        X509Certificate cert = (X509Certificate) keyStoreFunctions.getCertificate(ks, serialNumber);
        return sign(xml, encoding, privateKey, cert);
    }

    /**
     * <ul>
     * <li>Проверяет подпись XML документа сертификатом из подписи</li>
     * </ul>
     * @param xml Подписанный XML документ
     * @param encoding Кодировка документа
     * @return true - если подпись верна, false - если подписанные данные изменены
     * @throws java.lang.Exception если подпись или сертификат не найдены
     */
    public Boolean verifyXmlDS(String xml, String encoding) throws Exception {
        XMLSignature signature = getSignature(xml, encoding);
        return signature.checkSignatureValue(getCertificate(signature));
    }

    /**
     * <ul>
     * <li>Извлекает сертификат подписанта из подписи XML документа</li>
     * </ul>
     * @param xml Подписанный XML документ
     * @param encoding Кодировка документа
     * @return Сертификат в DER
     * @throws java.lang.Exception если подпись или сертификат не найдены
     */
    public byte[] getCertificateFromXmlDs(String xml, String encoding) throws Exception {
        return getCertificate(getSignature(xml, encoding)).getEncoded();
    }

    private KeyStore loadKeyStore(String profile, String pin) throws Exception {
        profile = profileFunctions.getProfileName(profile.trim(), true);
        return keyStoreFunctions.loadKeyStore(profile.getBytes("Cp1251"), KeyStoreFunctions.PROFILE, pin);
    }

    private String sign(String xml, String encoding, PrivateKey privateKey, X509Certificate cert) throws Exception {
        String signatureUri = null;
        String digestUri = null;
        // GOST keys sign with the GOST URIs that JCPXMLDSigInit registers, RSA keys with rsa-sha1.
        if (cspInfoFunctions.getEcAlgorithms().containsValue(privateKey.getAlgorithm())) {
            signatureUri = JCPXMLDSigInit.URI_GOST_SIGN;
            digestUri = JCPXMLDSigInit.URI_GOST_DIGEST;
        } else if ("1.2.840.113549.1.1.1".equals(privateKey.getAlgorithm())) {
            signatureUri = XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1;
            digestUri = MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1;
        } else {
            throw new Exception("Bad alg OID: \"" + privateKey.getAlgorithm() + "\"");
        }
        Document document = parse(xml, encoding);
        XMLSignature signature = new XMLSignature(document, "", signatureUri,
                Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
        document.getDocumentElement().appendChild(signature.getElement());
        Transforms transforms = new Transforms(document);
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
        signature.addDocument("", transforms, digestUri);
        signature.addKeyInfo(cert);
        signature.sign(privateKey);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return new String(out.toByteArray(), encoding);
    }

    private Document parse(String xml, String encoding) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(encoding)));
    }

    private XMLSignature getSignature(String xml, String encoding) throws Exception {
        NodeList signatures = parse(xml, encoding).getElementsByTagNameNS(Constants.SignatureSpecNS,
                Constants._TAG_SIGNATURE);
        if (signatures.getLength() == 0) {
            throw new Exception("XML signature is not found in the document");
        }
        return new XMLSignature((Element) signatures.item(0), "");
    }

    private X509Certificate getCertificate(XMLSignature signature) throws Exception {
        KeyInfo keyInfo = signature.getKeyInfo();
        X509Certificate cert = (keyInfo != null ? keyInfo.getX509Certificate() : null);
        if (cert == null) {
            throw new Exception("Certificate in XML signature is not found");
        }
        // The certificate is read again through the provider, so its key names its CSP algorithm.
        return instanceFunctions.getX509CertificateInstance(cert.getEncoded());
    }
}
