package kz.prilano.functions;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import kz.prilano.file.FileSystemFunctions;
import kz.prilano.jce.provider.GammaTechProvider;

/**
 * Signs and verifies through the JCA Signature API with the GammaTech provider. The algorithm is
 * chosen from the key's getAlgorithm() value.
 */
public class SignatureFunctions {

    public final static String CRYPTO_PRO_GOST = "GOST3411WITHGOST3410-2001";
    public final static String EC_GOST_ALG = "ECGOST34310";
    public final static String RSA_ALG = "SHA1WITHRSA";

    private CSPInfoFunctions cspInfoFunctions = null;
    private KeyStoreFunctions keyStoreFunctions = null;
    private InstanceFunctions instanceFunctions = null;
    private FileSystemFunctions fileSystemFunctions = null;

    public SignatureFunctions() {
        cspInfoFunctions = new CSPInfoFunctions();
        keyStoreFunctions = new KeyStoreFunctions();
        instanceFunctions = new InstanceFunctions();
        fileSystemFunctions = new FileSystemFunctions();
    }

    /**
     * Создает электронно-цифровую подпись (ЭЦП)
     * <p>
     * <b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  try {
     *       generateSign(buf, key);
     *  } catch(Exception e) {
     *  }
     * }
     * </pre>
     * @param buf - массив данных, для которого вычисляется ЭЦП
     * @param privkey - закрытый ключ
     * @return Массив байт, содержащиий готовую ЭЦП
     * @throws Exception
     */
    public byte[] generateSign(byte[] buf, PrivateKey privkey) throws Exception {
        String alg = "";
        // ECGOST34310 is used for keys listed by either getEcAlgorithms table or named ECGAMMAKEY.
        // The RSA encryption OID selects SHA1WITHRSA. Anything else throws, with the algorithm
        // name in the message.
        if (cspInfoFunctions.getEcAlgorithms(Integer.valueOf(52)).containsValue(privkey.getAlgorithm())) {
            alg = EC_GOST_ALG;
        } else if (cspInfoFunctions.getEcAlgorithms(Integer.valueOf(51))
                .containsValue(privkey.getAlgorithm())) {
            alg = EC_GOST_ALG;
        } else if ("ECGAMMAKEY".equals(privkey.getAlgorithm())) {
            alg = EC_GOST_ALG;
        } else if (PKCSObjectIdentifiers.rsaEncryption.getId().equals(privkey.getAlgorithm())) {
            alg = RSA_ALG;
        } else {
            throw new Exception("Bad alg OID: \"" + privkey.getAlgorithm() + "\"");
        }
        // Signature.getInstance with a provider name throws NoSuchProviderException if
        // GammaTechProvider is not registered.
        Signature sgn = Signature.getInstance(alg, GammaTechProvider.PROVIDER_NAME);
        sgn.initSign(privkey);
        sgn.update(buf);
        return sgn.sign();
    }

    /**
     * Создает электронно-цифровую подпись (ЭЦП)
     * <p>
     * <b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  try {
     *       generateSign(<path>, <key>);
     *  } catch(Exception e) {
     *  }
     * }
     * </pre>
     * @param fileName - путь до файла, для которого вычисляется ЭЦП
     * @param privkey - закрытый ключ
     * @return Массив байт, содержащиий готовую ЭЦП
     * @throws Exception
     */
    public byte[] generateSign(String fileName, PrivateKey privkey) throws Exception {
        // The whole file is read into memory before signing.
        byte[] buf = fileSystemFunctions.readData(fileName);
        return generateSign(buf, privkey);
    }

    /**
     * Создает электронно-цифровую подпись (ЭЦП).
     * <p>
     * <b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  try {
     *       generateSign(buffer, <profile>, <some_password>, <serial_number>);
     *       generateSign(buffer, <profile>, <some_password>, <serial_number>);
     *  } catch(Exception e) {
     *  }
     * }
     * </pre>
     * @param data - буфер с данными, для которого вычисляется ЭЦП.
     * @param profile - имя профиля
     * @param password - пароль доступа
     * @param sn - серийный номер сертификата
     * 
     * @return Массив байт, содержащиий готовую ЭЦП
     */
    public byte[] generateSign(byte[] data, String profile, String password, String sn) throws Exception {
        // Same password handling as ProfileFunctions.createProfile. One password opens both the
        // store and the key.
        password = password == null ? "" : password.trim();
        // The profile name is used as given, without getProfileName, and is encoded as Cp1251.
        KeyStore store = keyStoreFunctions.loadKeyStore(profile.getBytes("Cp1251"), KeyStoreFunctions.PROFILE,
                password);
        PrivateKey privkey = keyStoreFunctions.getPrivateKey(store, sn, password);
        return generateSign(data, privkey);
    }

    /**
     * Проверяет ЭЦП.
     * <p>
     * <b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  try {
     *       verifySign(buf, signBuf, key);
     *  } catch(Exception e) {
     *  }
     * }
     * </pre>
     * @param buf - массив данных, чья ЭЦП проверяется
     * @param signBuf - массив байт, содержащиий ЭЦП
     * @param pubKey - открытый ключ
     * @return true - если ЭЦП валидна. false - если невалидна
     * @throws Exception
     */
    public Boolean verifySign(byte[] buf, byte[] signBuf, PublicKey pubKey) throws Exception {
        String alg = "";
        // Same selection as generateSign, except that the third test matches the gost34310 OID
        // instead of the name ECGAMMAKEY.
        if (cspInfoFunctions.getEcAlgorithms(Integer.valueOf(52)).containsValue(pubKey.getAlgorithm())) {
            alg = EC_GOST_ALG;
        } else if (cspInfoFunctions.getEcAlgorithms(Integer.valueOf(51))
                .containsValue(pubKey.getAlgorithm())) {
            alg = EC_GOST_ALG;
        } else if (GammaObjectIndentifiers.gost34310.getId().equals(pubKey.getAlgorithm())) {
            alg = EC_GOST_ALG;
        } else if (PKCSObjectIdentifiers.rsaEncryption.getId().equals(pubKey.getAlgorithm())) {
            alg = RSA_ALG;
        } else {
            throw new Exception("Bad alg OID: \"" + pubKey.getAlgorithm() + "\"");
        }

        Signature sgn = Signature.getInstance(alg, GammaTechProvider.PROVIDER_NAME);
        sgn.initVerify(pubKey);
        sgn.update(buf);
        // Returns false for a signature that does not match. Malformed signature bytes may instead
        // throw SignatureException.
        return sgn.verify(signBuf);
    }

    /**
     * Проверяет ЭЦП
     * <p>
     * <b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  try {
     *       verifySign(<path1>, <path2>, <key>);
     *  } catch(Exception e) {
     *  }
     * }
     * </pre>
     * @param fileName - путь до файла, для которого вычисляется ЭЦП (путь до проверяемого файла)
     * @param fileNameSign - путь до файла ЭЦП (путь до файла ЭЦП)
     * @param pubKey - открытый ключ
     * @return true - если ЭЦП валидна. false - если невалидна
     * @throws Exception
     */
    public Boolean verifySign(String fileName, String fileNameSign, PublicKey pubKey) throws Exception {
        byte[] buf = fileSystemFunctions.readData(fileName);
        byte[] signBuf = fileSystemFunctions.readData(fileNameSign);
        return verifySign(buf, signBuf, pubKey);
    }

    /**
     * Проверяет ЭЦП.
     * <p>
     * <b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *  try {
     *       verifySign(buf, signBuf, <some_certificate>);
     *  } catch(Exception e) {
     *  }
     * }
     * </pre>
     * @param buf - массив данных, чья ЭЦП проверяется
     * @param signBuf - массив байт, содержащиий ЭЦП
     * @param base64Cert - сертификат в формате Base64
     * @return true - если ЭЦП валидна. false - если невалидна
     * @throws Exception
     */
    public Boolean verifySign(byte[] buf, byte[] signBuf, String base64Cert) throws Exception {
        // getBytes() uses the platform charset, which does not alter Base64 text because it is
        // ASCII.
        X509Certificate cert = (X509Certificate) instanceFunctions.getObject(base64Cert.getBytes(),
                InstanceFunctions.BYTES_BASE64, InstanceFunctions.X509_CERTIFICATE);
        return verifySign(buf, signBuf, cert.getPublicKey());
    }
}
