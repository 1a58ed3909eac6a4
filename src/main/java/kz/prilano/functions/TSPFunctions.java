package kz.prilano.functions;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import kz.prilano.crypto.digests.GammaGost3411Digest;
import kz.prilano.file.FileSystemFunctions;
import kz.prilano.jce.provider.GammaTechProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import kz.prilano.tsp.TimeStampTokenGenerator;

/**
 * Builds time-stamp requests and tokens over a GOST 34.11 digest, and checks responses against
 * data.
 */
public class TSPFunctions {

    private ProfileFunctions profileFunctions = null;
    private KeyStoreFunctions keyStoreFunctions = null;
    private InstanceFunctions instanceFunctions = null;
    private FileSystemFunctions fileSystemFunctions = null;

    public TSPFunctions() {
        profileFunctions = new ProfileFunctions();
        keyStoreFunctions = new KeyStoreFunctions();
        instanceFunctions = new InstanceFunctions();
        fileSystemFunctions = new FileSystemFunctions();
    }

    /**
     * Создает запрос на штамп для подтверждения времени
     * <p>
     * <b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *       TimeStampRequest req = createRequest(buffer);
     * }
     * </pre>
     * @param buffer - данные, для которых требуется поставить штамп
     * @return Подготовленный запрос для штампа времени
     */
    public TimeStampRequest createRequest(byte[] buffer) {
        // GOST 34.11 produces a 32-byte digest, so this buffer holds it exactly. checkTspData
        // relies on the same size.
        byte[] hash = new byte[32];
        GammaGost3411Digest digest = new GammaGost3411Digest();
        digest.update(buffer, 0, buffer.length);
        digest.doFinal(hash, 0);
        TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
        // Every request carries the same nonce, 100.
        TimeStampRequest req = reqGen.generate(TSPAlgorithms.GOST3411, hash, BigInteger.valueOf(100));
        return req;
    }

    /**
     * Создает запрос на штамп для подтверждения времени
     * <p>
     * <b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *       createRequest(<path>)
     * }
     * </pre>
     * @param fileName - путь до файла, для которых требуется поставить штамп
     * @return Подготовленный запрос для штампа времени
     */
    public TimeStampRequest createRequest(String fileName) {
        byte[] buffer = fileSystemFunctions.readData(fileName);
        return createRequest(buffer);
    }

    /**
     * Создает штамп времени, подписанный ЭЦП
     * <p>
     * <b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *       createSignedRequest(<key>, <certificate>, request);
     * }
     * </pre>
     * @param privKey - закрытый ключ
     * @param cert - сертификат, для проверки
     * @param request - запрос на штамп времени
     * @return Подписанный штамп времени
     * @throws Exception
     */
    public TimeStampToken createSignedRequest(PrivateKey privKey, X509Certificate cert, TimeStampRequest request)
            throws Exception {
        // Every token is generated with policy "1.2" and the GOST 34.11 digest algorithm.
        TimeStampTokenGenerator tsTokenGen = new TimeStampTokenGenerator(privKey, cert, TSPAlgorithms.GOST3411, "1.2");

        // Each token gets a random 64-bit serial number, and genTime is this machine's current clock.
        TimeStampToken token = tsTokenGen.generate(request, new BigInteger(64, new SecureRandom()), new Date(),
                GammaTechProvider.PROVIDER_NAME);
        return token;
    }

    /**
     * Создает штамп времени, подписанный ЭЦП
     * <p>
     * <b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *       createSignedRequest(<some_profile>, <some_password>, <serial_number>, buffer, <charset_name>);
     * }
     * </pre>
     * @param profile - имя профиля
     * @param password - пароль доступа к профилю
     * @param sn - серийный номер
     * @param buffer - данные, для которых требуется поставить штамп времени
     * @param charsetName - кодировка для перевода строки buffer
     * @return Подписанный штамп времени
     * @throws Exception
     */
    public TimeStampToken createSignedRequest(String profile, String password, String sn, String buffer,
            String charsetName) throws Exception {
        // Null profile, sn and buffer become empty strings. The checks below then report empty
        // values instead of failing on null.
        profile = profile == null ? "" : profile;
        password = password == null ? "" : password.trim();
        sn = sn == null ? "" : sn;
        buffer = buffer == null ? "" : buffer;

        // Whitespace-only data is rejected too, even though the exception type is
        // NullPointerException.
        if (buffer.trim().length() == 0)
            throw new NullPointerException("buffer is null");

        byte[] bytes = null;
        // Without a charset the platform default is used. checkTspData must get the same charset,
        // or digests of non-ASCII text differ.
        if (charsetName != null && !charsetName.trim().equals(""))
            bytes = buffer.getBytes(charsetName);
        else
            bytes = buffer.getBytes();
        TimeStampRequest request = createRequest(bytes);

        // Unlike SignatureFunctions.generateSign, the prefix is added here before the store is
        // loaded.
        String profileLocal = profileFunctions.getProfileName(profile.trim(), true);

        KeyStore storeLocal = keyStoreFunctions.loadKeyStore(profileLocal.getBytes("Cp1251"),
                KeyStoreFunctions.PROFILE, password);

        // The key and the certificate are looked up by the same serial number, and each lookup
        // fails separately with its own message.
        PrivateKey privKey = keyStoreFunctions.getPrivateKey(storeLocal, sn, password);
        if (privKey == null)
            throw new Exception("Private key is not found. sn: \"" + sn + "\"");

        Certificate certUsedInSign = keyStoreFunctions.getCertificate(storeLocal, sn);
        if (certUsedInSign == null)
            throw new Exception("Certificate used in sign is not found. sn: \"" + sn + "\"");

        return createSignedRequest(privKey, (X509Certificate) certUsedInSign, request);
    }

    /**
     * Проверяет ответ штампа времени на подлинность.
     * <p>
     * <b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *   checkTSPResponce(<buffer_from_responce>, <certificate>);
     * }
     * </pre>
     * @param response - массив данных, полученная с ответом и штампом времени
     * @param tspCert - сертификат службы штамповки времени
     * @return true - если ответ подлинный
     * @throws Exception - если ответ не прошел проверку
     */
    public Boolean checkTSPResponce(byte[] response, byte[] tspCert) throws Exception {
        X509Certificate tspCertificate = (X509Certificate) instanceFunctions.getObject(tspCert,
                InstanceFunctions.BYTES_DER, InstanceFunctions.X509_CERTIFICATE);

        TimeStampResponse resp = new TimeStampResponse(response);
        TimeStampToken tsToken = resp.getTimeStampToken();
        // validate throws if the token does not check against tspCertificate, so this method
        // returns true or throws, never false.
        tsToken.validate(tspCertificate, GammaTechProvider.PROVIDER_NAME);

        return true;
    }

    /**
     * Возвращает время штампа
     * <p>
     * <b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *   getTspTime(<buffer_from_responce>);
     * }
     * </pre>
     * @param response - массив данных, полученная с ответом и штампом времени
     * 
     * @return Время штампа
     * @throws Exception
     */
    public Date getTspTime(byte[] response) throws Exception {
        TimeStampResponse tspResponse = new TimeStampResponse(response);
        TimeStampToken tsToken = tspResponse.getTimeStampToken();
        // The time is read without validating the token. Call checkTSPResponce first if the time
        // must be relied on.
        return tsToken.getTimeStampInfo().getGenTime();
    }

    /**
     * Проверяет данные
     * <p>
     * <b>Example:</b>
     *  <pre>
     *  {@code
     *   checkTspData(buffer, <some_data>, <charset_of_data>);
     * }
     * </pre>
     * @param response - полученная с ответом и штампом времени
     * @param data - данные для проверки
     * @param charsetName - кодировка буфера с данными
     * @return true - если данные подлинные. false - если нет
     * @throws Exception If an exception occurred during the adoption data
     */
    public Boolean checkTspData(byte[] response, String data, String charsetName) throws Exception {
        byte[] bytesData = null;
        // data is not null-checked, so a null value throws NullPointerException here.
        if (charsetName != null && !charsetName.trim().equals(""))
            bytesData = data.getBytes(charsetName);
        else
            bytesData = data.getBytes();
        return checkTspData(response, bytesData);
    }

    /**
     * Проверяет данные
     * <p>
     * <b>Example:</b>
     * 
     *  <pre>
     *  {@code
     *   checkTspData(buffer, <some_data>);
     * }
     * </pre>
     * @param response - полученная с ответом и штампом времени
     * @param data - данные для проверки
     * @return true - если данные подлинные. false - если нет
     * @throws Exception
     */
    public Boolean checkTspData(byte[] response, byte[] data) throws Exception {
        TimeStampResponse tspResponse = new TimeStampResponse(response);

        TimeStampToken tsToken = tspResponse.getTimeStampToken();
        // Only the message imprint is compared. The token signature and its hash algorithm are not
        // checked here.
        byte[] digTSP = tsToken.getTimeStampInfo().getMessageImprintDigest();

        byte[] hash = new byte[32];
        GammaGost3411Digest digest = new GammaGost3411Digest();
        digest.update(data, 0, data.length);
        digest.doFinal(hash, 0);
        // Arrays.equals is false when the lengths differ, for example with an imprint from a hash
        // whose output is not 32 bytes.
        return Arrays.equals(digTSP, hash);
    }

}
