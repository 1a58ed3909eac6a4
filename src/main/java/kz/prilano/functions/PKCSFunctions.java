package kz.prilano.functions;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Set;
import kz.prilano.asn1.cms.MSTemplate;
import kz.prilano.asn1.cms.RevokeRequest;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import kz.prilano.cms.CMSSignedDataGenerator;
import kz.prilano.cms.Pkcs7Data;
import kz.prilano.file.FileSystemFunctions;
import kz.prilano.jce.PKCS10CertificationRequest;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.JDKKeyPairGenerator;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.util.encoders.Base64;

/**
 * Набор функций для работы со спецификациями PKCS.
 *
 */
public class PKCSFunctions {

    private ProfileFunctions profileFunctions = null;
    private KeyStoreFunctions keyStoreFunctions = null;
    private CSPInfoFunctions cspInfoFunctions = null;
    private InfoFunctions infoFunctions = null;
    private InstanceFunctions instanceFunctions = null;
    private FileSystemFunctions fileSystemFunctions = null;

    public PKCSFunctions() {
        profileFunctions = new ProfileFunctions();
        keyStoreFunctions = new KeyStoreFunctions();
        cspInfoFunctions = new CSPInfoFunctions();
        infoFunctions = new InfoFunctions();
        instanceFunctions = new InstanceFunctions();
        fileSystemFunctions = new FileSystemFunctions();
    }

    /**
     * <ul>
     * <li>Создает профиль контейнра ключей</li>
     * <li>Генерирует пару ключей</li>
     * <li>Создает запрос на сертификат (PKCS#10 запрос)</li>
     * </ul>
     * @param subject Уникальное имя пользователя
     * @param template Шаблон сертификата
     * @param profile Профиль
     * @param pin Пин-код носителя ключевой информации
     * @param algorithm Алгоритм
     * @param locationType Тип носителя ключевой информации
     * @param locationPath Путь к носителю ключевой информации
     * @return Запрос на сертификат выпускаемого ключа
     * @throws java.lang.Exception при ошибке создания запроса или генерации ключа
     */
    public String genKeyAndGetPKCS10(String subject, String template, String profile, String pin, String algorithm,
            String locationType, String locationPath) throws Exception {

        byte[] out = null;

        X509Name x509Subject;
        // The subject is upper-cased whole, values included; for example " cn=Ivanov " becomes
        // "CN=IVANOV". A null subject is passed on as null.
        String trimmedSubject = (subject != null ? subject.trim().toUpperCase() : null);
        x509Subject = new X509Name(trimmedSubject);

        // A null profile throws NullPointerException at trim. The name is normalized again inside
        // createPKCS10 and generateKey.
        out = createPKCS10(x509Subject, template, algorithm, profileFunctions.getProfileName(profile.trim(), true),
                pin, locationType, locationPath);

        // Base64 output is ASCII, so decoding it with the platform charset gives the same text.
        return new String(Base64.encode(out));
    }

    /**
     * <ul>
     * <li>Генерирует пару ключей</li>
     * <li>Создает запрос на сертификат (PKCS#10 запрос)</li>
     * </ul>
     * @param subject Уникальное имя пользователя
     * @param template Шаблон сертификата
     * @param algorithm Алгоритм
     * @param profile Профиль
     * @param pin Пин-код носителя ключевой информации
     * @param locationType Тип носителя ключевой информации
     * @param locationPath Путь к носителю ключевой информации
     * @return Запрос на сертификат выпускаемого ключа
     * @throws java.lang.Exception при ошибке создания запроса или генерации ключа
     */
    public byte[] createPKCS10(X509Name subject, String template, String algorithm, String profile, String pin,
            String locationType, String locationPath) throws Exception {
        byte[] out = null;
        // A null pin becomes an empty string so the CSP calls never receive null; the other
        // methods follow the same rule.
        if (pin == null) {
            pin = "";
        }
        // generateKey creates the profile when it is missing, so the key pair is written before
        // the request is built. A later failure here leaves that key in place.
        KeyPair keyPair = generateKey(algorithm, profileFunctions.getProfileName(profile.trim(), true),
                pin, locationType, locationPath);
        ASN1Set asn1Template = null;

        // A null, empty or whitespace-only template means the request carries no template
        // attribute.
        if (template != null && !template.trim().equals("")) {
            asn1Template = MSTemplate.getASN1Template(template);
        }

        String signatureAlgorithm = "";
        // The signature algorithm follows the generated public key's algorithm name, not the
        // algorithm argument. The key's algorithm must be in the EC map or be exactly
        // "1.2.840.113549.1.1.1"; anything else throws after the key pair already exists in the
        // container.
        if (cspInfoFunctions.getEcAlgorithms().containsValue(keyPair.getPublic().getAlgorithm())) {
            signatureAlgorithm = "ECGOST34310";
        } else if ("1.2.840.113549.1.1.1".equals(keyPair.getPublic().getAlgorithm())) {
            signatureAlgorithm = "SHA1WITHRSA";
        } else {
            throw new Exception("Bad alg OID: \"" + keyPair.getPublic().getAlgorithm() + "\"");
        }
        // The request is signed with the freshly generated private key, which binds it to that
        // pair.
        PKCS10CertificationRequest pkcs10Req = new PKCS10CertificationRequest(signatureAlgorithm, subject, keyPair.getPublic(),
                asn1Template, keyPair.getPrivate());
        out = pkcs10Req.getDEREncoded();
        return out;
    }

    /**
     * <ul>
     * <li>Создает профиль контейнра ключей</li>
     * <li>Генерирует пару ключей</li>
     * </ul>
     * @param algorithm Алгоритм генерации
     * @param profile Имя профиля
     * @param pin Пин-код носителя ключевой информации
     * @param locationType Тип носителя ключевой информации
     * @param locationPath Путь к носителю ключевой информации
     * @return Сгенерированная пара ключей
     * @throws java.lang.Exception при ошибке генерации пары ключей или создании профиля контейнера
     */
    public KeyPair generateKey(String algorithm, String profile, String pin, String locationType, String locationPath)
            throws Exception {
        KeyPair keyPair = null;
        if (pin == null) {
            pin = "";
        }
        // The existence check uses the normalized name, while createProfile receives the original
        // argument and normalizes it itself.
        String profileName = profileFunctions.getProfileName(profile.trim(), true);
        if (!profileFunctions.isProfileExists(profileName)) {
            String createdProfile = profileFunctions.createProfile(profile, locationType, pin, locationPath);
            // A null or blank name returned by createProfile counts as failure.
            if (createdProfile == null || createdProfile.trim().equals("")) {
                throw new Exception("Cannot create profile \"" + profileName + "\" for dev \"" + locationType
                        + "\"");
            }
        }
        String generatorAlgorithm = "";
        String alg = algorithm.trim();

        KeyPairGenerator keyPairGenerator = null;

        // The generator is chosen from the algorithm string: EC names get "ECGOST34310", RSA names
        // get "RSA", and anything else is rejected before any generator is requested.
        if (cspInfoFunctions.getEcAlgorithms().containsValue(alg)) {
            generatorAlgorithm = "ECGOST34310";
        } else if (cspInfoFunctions.getRsaAlgorithms().containsValue(alg)) {
            generatorAlgorithm = "RSA";
        } else {
            throw new Exception("Bad alg OID: \"" + alg + "\"");
        }
        // The generator comes from GammaTechProvider, so its class is the provider's own one,
        // which the casts below rely on.
        keyPairGenerator = KeyPairGenerator.getInstance(generatorAlgorithm, GammaTechProvider.PROVIDER_NAME);
        if (cspInfoFunctions.getEcAlgorithms().containsValue(alg)) {
            // The algorithm must have an entry in algKey; otherwise unboxing the Integer throws
            // NullPointerException. setProfName receives the profile name and pin before
            // generateKeyPair runs.
            keyPairGenerator.initialize(((Integer) GammaTechProvider.algUtil.algKey.get(alg)).intValue());
            ((JDKKeyPairGenerator.ECGOST34310) (Object) keyPairGenerator).setProfName(profileName, pin);
        } else if (cspInfoFunctions.getRsaAlgorithms().containsValue(alg)) {
            keyPairGenerator.initialize(((Integer) GammaTechProvider.algUtil.algKey.get(alg)).intValue());
            ((JDKKeyPairGenerator.RSA) (Object) keyPairGenerator).setProfName(profileName, pin);
        } else {
            throw new Exception("Bad alg OID: \"" + alg + "\"");
        }
        keyPair = keyPairGenerator.generateKeyPair();

        return keyPair;
    }

    /**
     * <ul>
     * <li>Устанавливает активное состояние существующих на профиле ключей</li>
     * <li>Импортирует пришедший от удостоверяющего центра сертификат. (Одновременно улаляет
     * относящийся к данному ключу запрос на сертификат, как следствие того что ключ и сертификат
     * обращаются друг к другу (относятся к одной паре ключей).</li>
     * </ul>
     * @param signedCertificate Сертификат в PKCS7Signed cтруктуре
     * @param profile Имя профиля
     * @param pin Пин-код носителя ключевой информации
     * @return true - в случае успешного сохранения сертификата
     * @throws java.lang.Exception при ошибке установки ключей на активное храннение, загрузке ключей или сертификатов
     */
    public Boolean importPKCS7(byte[] signedCertificate, String profile, String pin) throws Exception {

        keyStoreFunctions.setKeysActiveState(profile, pin);

        CMSSignedData pkcs7Signed = new
        CMSSignedData(signedCertificate);
        CertStore certStore = pkcs7Signed.getCertificatesAndCRLs("Collection", GammaTechProvider.PROVIDER_NAME);
        // An empty selector matches every certificate in the store.
        Collection<? extends Certificate> certs = certStore.getCertificates(new X509CertSelector());

        // Сохраняется только первый найденный сертификат
        for (Iterator it = certs.iterator(); it.hasNext();) {
            X509Certificate cert = (X509Certificate) it.next();
            byte[] keyStoreFile = null;
            // The loop body runs at most once because of the break. With no certificates in the
            // structure, nothing is stored and the method still returns true.
            profile = profileFunctions.getProfileName(profile.trim(), true);
            // The keystore is addressed by the Cp1251 bytes of the normalized profile name; every
            // loadKeyStore call here uses the same encoding.
            keyStoreFile = profile.getBytes("Cp1251");
            KeyStore ks = keyStoreFunctions.loadKeyStore(keyStoreFile, KeyStoreFunctions.PROFILE, pin);
            // The certificate is stored under an empty alias; no lookup in this class uses that
            // alias.
            ks.setCertificateEntry("", cert);
            break;
        }
        return true;
    }

    /**
     * <ul>
     * <li>Устанавливает параметр ключа подписи на носителе</li>
     * </ul>
     * @param keyParamData Данные устанавливаемого параметра ключа
     * @param profile Имя профиля
     * @param pin Пин-код носителя ключевой информации
     * @param pmKeyType Тип устанавливаемого параметра ключа
     * @return true - в случае успешного импорта
     * @throws java.lang.Exception при ошибке установки ключей на активное храннение, загрузке ключей или сертификатов
     */
    public Boolean importPKCS7(byte[] keyParamData, String profile, String pin, Integer pmKeyType) throws Exception {

        // This runs before the null pin is replaced, so setKeysActiveState receives the pin
        // exactly as passed.
        keyStoreFunctions.setKeysActiveState(profile, pin);
        int locType = 0;
        if (pin == null) {
            pin = "";
        }
        String profName = profileFunctions.getProfileName(profile.trim(), true);
        int flags = 0;
        // Контекст без привязки к контейнеру, нужен только для построения пути к профилю
        Number prHandle = TumarCspFunctions.cpAcquireContext("", -268435456,
                locType, null);
        String locationSpec = TumarCspFunctions.cpUrlToNewUrl(profName, pin, 0,
                prHandle);
        // The unbound context is released before the profile context is opened; it was needed only
        // for the location conversion.
        TumarCspFunctions.cpReleaseContext(prHandle, 0);
        prHandle = TumarCspFunctions.cpAcquireContext(locationSpec, flags, locType, null);
        Number keyHandle = TumarCspFunctions.cpGetUserKey(prHandle, 2);
        // The supplied bytes are written as parameter pmKeyType of the user key, with flags 0.
        TumarCspFunctions.cpSetKeyParam(prHandle, keyHandle, pmKeyType, keyParamData, flags);
        // The key handle is destroyed before the context it came from is released; the export
        // methods keep the same order.
        TumarCspFunctions.cpDestroyKey(prHandle, keyHandle);
        TumarCspFunctions.cpReleaseContext(prHandle, 0);

        return true;
    }

    /**
     * <ul>
     * <li>Создает PKCS7Signed структуру с данными сертификата</li>
     * </ul>
     * @param document Подписываемые данные
     * @param cn Уникальное имя владельца сертификата
     * @param isPartDn true, если cn - часть DN
     * @param profile Имя профиля где находится сертификат и ключ
     * @param pin Пин-код носителя ключевой информации
     * @param signOid Идентификатор алгоритма
     * @param needDetachedSignature Если =1, то подпись будет отдельно от текста. Если  =0, то подпись будет
     * присоединена к тексту документа
     * @return PKCS7Sinedу
     * @throws java.lang.Exception при ошибке поиска сертификата или ключа или при подписи
     */
    public byte[] createPKCS7(byte[] document, String cn, Boolean isPartDn, String profile, String pin,
            String signOid, Boolean needDetachedSignature) throws Exception {
        PrivateKey privateKey = null;
        X509Certificate cert = null;
        if (pin == null) {
            pin = "";
        }
        profile = profileFunctions.getProfileName(profile.trim(), true);
        byte[] keyStoreFile = profile.getBytes("Cp1251");
        KeyStore ks = keyStoreFunctions.loadKeyStore(keyStoreFile, KeyStoreFunctions.PROFILE, pin);
        signOid = signOid.trim();
        // Only OIDs listed in the EC or RSA maps are accepted here. The check runs after the
        // keystore is loaded.
        if (cspInfoFunctions.getEcAlgorithms().containsValue(signOid)
                || cspInfoFunctions.getRsaAlgorithms().containsValue(signOid)) {
            // The key and the certificate are looked up separately by the same cn, isPartDn and
            // OID, so the error message says which of the two is missing.
            privateKey = keyStoreFunctions.getPrivateKey(ks, cn, isPartDn, pin, signOid);
            if (privateKey == null) {
                throw new Exception("Private key is not found. DN or part of DN: \"" + cn + "\". Algorithm oid: \""
                        + signOid + "\"");
            }
            cert = (X509Certificate) keyStoreFunctions.getCertificate(ks, cn, isPartDn, signOid);
            if (cert == null) {
                throw new Exception("Certificate is not found. DN or part of DN: \"" + cn + "\". Algorithm oid: \""
                        + signOid + "\"");
            }
        } else {
            throw new Exception("Bad alg OID: \"" + signOid + "\"");
        }
        // The OID is already trimmed and validated, so the lower overload uses it instead of the
        // certificate's key algorithm.
        return createPKCS7(document, privateKey, cert, needDetachedSignature, signOid);
    }

    /**
     * <ul>
     * <li>Создает PKCS7Signed структуру с данными сертификата</li>
     * </ul>
     * @param document Подписываемые данные
     * @param profile Имя профиля где находится сертификат и ключ
     * @param pin Пин-код носителя ключевой информации
     * @param serialNumber Серийный номер сертификата
     * @param needDetachedSignature Если =1, то подпись будет отдельно от текста. Если  =0, то подпись будет
     * присоединена к тексту документа
     * @return PKCS7
     * @throws java.lang.Exception при ошибке поиска сертификата или ключа или при подписи
     */
    public byte[] createPKCS7(byte[] document, String profile, String pin, String serialNumber,
            Boolean needDetachedSignature) throws Exception {
        PrivateKey privateKey = null;
        X509Certificate cert = null;
        if (pin == null) {
            pin = "";
        }
        String profileName = profileFunctions.getProfileName(profile.trim(), true);
        byte[] keyStoreFile = profileName.getBytes("Cp1251");
        KeyStore ks = keyStoreFunctions.loadKeyStore(keyStoreFile, KeyStoreFunctions.PROFILE, pin);

        privateKey = keyStoreFunctions.getPrivateKey(ks, serialNumber, pin);
        if (privateKey == null) {
            throw new Exception("Private key is not found. Serial number: \"" + serialNumber + "\". Profile: \""
                    + profile + "\"");
        }
        cert = (X509Certificate) keyStoreFunctions.getCertificate(ks, serialNumber);
        if (cert == null) {
            throw new Exception("Certificate is not found. Serial number: \"" + serialNumber + "\". Profile: \""
                    + profile + "\"");
        }
        // Passing an empty OID makes the lower overload derive the algorithm from the
        // certificate's key.
        return createPKCS7(document, privateKey, cert, needDetachedSignature, "");
    }

    /**
     * <ul>
     * <li>Удаляет контейнер</li>
     * </ul>
     * @param profile Имя профиля где находится сертификат и ключ
     * @param pin Пин-код носителя ключевой информации
     * @param serialNumber Серийный номер сертификата
     * @return true - в случае успешного удаления контейнера
     */
    public Boolean deleteKeySet(String profile, String pin, String serialNumber) {
        if (pin == null) {
            pin = "";
        }
        profile = profileFunctions.getProfileName(profile.trim(), true);
        Number hProv = TumarCspFunctions.cpAcquireContext("",
                -268435456, 0, null);
        String profilePath = TumarCspFunctions.cpUrlToNewUrl(profile, pin, 0, hProv);
        // A null or empty serial number is rejected. Only the container of that serial number is
        // targeted, unlike deleteAllKeySets.
        if (serialNumber != null && !serialNumber.equals("")) {
            // Mode 1 takes the previous location and the serial number; mode 0 above takes the
            // profile name and pin.
            profilePath = TumarCspFunctions.cpUrlToNewUrl(profilePath, serialNumber, 1,
                    hProv);
            TumarCspFunctions.cpReleaseContext(hProv, 0);
            // Флаг удаления контейнера
            int flags = 16;
            TumarCspFunctions.cpAcquireContext(profilePath, flags, 0, null);
            return true;
        }
        TumarCspFunctions.cpReleaseContext(hProv, 0);
        throw new IllegalArgumentException("Serial number cannot be null and must contains more than 0 characters");
    }

    /**
     * <ul>
     * <li>Удаляет все контейнеры для профиля</li>
     * </ul>
     * @param profile Имя профиля где находится сертификат и ключ
     * @param pin Пин-код носителя ключевой информации
     * @return true - в случае успешного удаления
     */
    public Boolean deleteAllKeySets(String profile, String pin) {
        if (pin == null) {
            pin = "";
        }
        profile = profileFunctions.getProfileName(profile.trim(), true);
        Number hProv = TumarCspFunctions.cpAcquireContext("",
                -268435456, 0, null);
        // The location has no serial number, so the delete flag applies at the profile level.
        String profilePath = TumarCspFunctions.cpUrlToNewUrl(profile, pin, 0, hProv);
        TumarCspFunctions.cpReleaseContext(hProv, 0);
        // Флаг удаления контейнера
        int dwFlags = 16;
        TumarCspFunctions.cpAcquireContext(profilePath, dwFlags, 0, null);
        return true;
    }

    /**
     * <ul>
     * <li>Импортирует ключ из файла</li>
     * </ul>
     * @param keyData Ключ на импорт в KEYDATA_PRIVATE структуре
     * @param profile Имя профиля где находится сертификат и ключ
     * @param pin Пин-код носителя ключевой информации
     * @param profileFileName Имя файла профиля
     * @return true - в случае успешного импорта контейнера
     */
    public Boolean importPKCS(byte[] keyData, String profile, String pin, String profileFileName) {
        if (pin == null) {
            pin = "";
        }
        profile = profileFunctions.getProfileName(profile.trim(), true);
        Number hProv = TumarCspFunctions.cpAcquireContext("",
                -268435456, 0, null);
        String profileLocation = TumarCspFunctions.cpUrlToNewUrl(profile, pin, 0, hProv);
        TumarCspFunctions.cpReleaseContext(hProv, 0);
        hProv = TumarCspFunctions.cpAcquireContext(profileLocation, 0, 0,
                null);
        // The length is passed explicitly. The file name bytes use the platform default charset,
        // unlike the Cp1251 keystore names.
        TumarCspFunctions.cpImportKey(hProv, keyData, keyData.length, profileFileName.getBytes(),
                1);
        TumarCspFunctions.cpReleaseContext(hProv, 0);
        return true;
    }

    /**
     * <ul>
     * <li>Экспортирует цепочку сертификатов ключа в PKCS7 структуре</li>
     * </ul>
     * @param profile Имя профиля где находится сертификат и ключ
     * @param pin Пин-код носителя ключевой информации
     * @param serialNumber Серийный номер сертификата
     * @return Цепочка сертификатов
     */
    public byte[] exportPKCS7CertChain(String profile, String pin, String serialNumber) {
        if (pin == null) {
            pin = "";
        }

        profile = profileFunctions.getProfileName(profile.trim(), true);
        Number hProv = TumarCspFunctions.cpAcquireContext("",
                -268435456, 0, null);
        String profileLocation = TumarCspFunctions.cpUrlToNewUrl(profile, pin, 0, hProv);
        // serialNumber is not checked here, unlike in deleteKeySet.
        profileLocation = TumarCspFunctions.cpUrlToNewUrl(profileLocation, serialNumber,
                1, hProv);
        TumarCspFunctions.cpReleaseContext(hProv, 0);

        hProv = TumarCspFunctions.cpAcquireContext(profileLocation, 0, 0,
                null);
        Number hKey = TumarCspFunctions.cpGetUserKey(hProv, 2);

        // The returned bytes are passed back unchanged; nothing is parsed here.
        byte[] pCert = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 69, 0);

        TumarCspFunctions.cpDestroyKey(hProv, hKey);
        TumarCspFunctions.cpReleaseContext(hProv, 0);

        return pCert;
    }

    /**
     * <ul>
     * <li>Экспортирует ключ в PKCS8 структуре</li>
     * </ul>
     * @param profile Имя профиля где находится сертификат и ключ
     * @param pin Пин-код носителя ключевой информации
     * @param serialNumber Серийный номер сертификата
     * @param keyPass Пароль доступа к ключу
     * @return Экспортированный ключ
     */
    public byte[] exportPKCS8(String profile, String pin, String serialNumber, String keyPass) {
        if (pin == null) {
            pin = "";
        }
        profile = profileFunctions.getProfileName(profile.trim(), true);
        Number hProv = TumarCspFunctions.cpAcquireContext("",
                -268435456, 0, null);
        String profileLocation = TumarCspFunctions.cpUrlToNewUrl(profile, pin, 0, hProv);
        profileLocation = TumarCspFunctions.cpUrlToNewUrl(profileLocation, serialNumber,
                1, hProv);
        TumarCspFunctions.cpReleaseContext(hProv, 0);

        hProv = TumarCspFunctions.cpAcquireContext(profileLocation, 0, 0,
                null);
        Number hKey = TumarCspFunctions.cpGetUserKey(hProv, 2);

        // A null keyPass throws NullPointerException. Export code 48 here and 49 in exportPKCS12
        // are the only differences between the two, apart from flags.
        byte[] key = TumarCspFunctions.cpExportKeyData(hProv, hKey, keyPass.getBytes(),
                48, 0);

        TumarCspFunctions.cpDestroyKey(hProv, hKey);
        TumarCspFunctions.cpReleaseContext(hProv, 0);

        return key;
    }

    /**
     * <ul>
     * <li>Экспортирует ключ в PKCS12 структуре</li>
     * </ul>
     * @param profile Имя профиля где находится сертификат и ключ
     * @param pin Пин-код носителя ключевой информации
     * @param serialNumber Серийный номер сертификата
     * @param keyPass Пароль доступа к ключу
     * @param needExtendedFunctions true, если используются функции, специфичные только для текущей версии
     * @return Экспортированные данные ключа
     */
    public byte[] exportPKCS12(String profile, String pin, String serialNumber, String keyPass,
            Boolean needExtendedFunctions) {
        if (pin == null) {
            pin = "";
        }
        profile = profileFunctions.getProfileName(profile.trim(), true);
        Number hProv = TumarCspFunctions.cpAcquireContext("",
                -268435456, 0, null);
        String profileLocation = TumarCspFunctions.cpUrlToNewUrl(profile, pin, 0, hProv);
        profileLocation = TumarCspFunctions.cpUrlToNewUrl(profileLocation, serialNumber,
                1, hProv);
        TumarCspFunctions.cpReleaseContext(hProv, 0);

        hProv = TumarCspFunctions.cpAcquireContext(profileLocation, 0, 0,
                null);
        Number hKey = TumarCspFunctions.cpGetUserKey(hProv, 2);

        int dwFlags = 0;
        // A null Boolean throws NullPointerException on unboxing. Flag 2097152 is set only when
        // the value is true.
        if (needExtendedFunctions) {
            dwFlags = 2097152;
        }

        byte[] key = TumarCspFunctions.cpExportKeyData(hProv, hKey, keyPass.getBytes(),
                49, dwFlags);

        TumarCspFunctions.cpDestroyKey(hProv, hKey);
        TumarCspFunctions.cpReleaseContext(hProv, 0);

        return key;
    }

    /**
     * <ul>
     * <li>Создает PKCS7Signed структуру с данными сертификата</li>
     * </ul>
     * @param document Подписываемые данные
     * @param privateKey Закрытый ключ
     * @param subCert Издаемый сертификат
     * @param needDetachedSignature Если =true, то подпись будет
     * отдельно от текста. Если =false, то подпись будет присоединена к тексту документа
     * @param signOid Идентификатор алгоритма подписи
     * @return PKCS7Signed cтруктуру с данными сертификата
     * @throws java.lang.Exception при ошибке подписи
     */
    public byte[] createPKCS7(byte[] document, PrivateKey privateKey, X509Certificate subCert,
            Boolean needDetachedSignature,
            String signOid) throws Exception {
        String digOid = null;
        // Only the certificate is checked here; privateKey is passed to addSigner as given.
        if (subCert == null) {
            throw new NullPointerException(
                    "Certificate cannot be null");
        }

        CMSSignedDataGenerator pkcs7SignedGenerator = new CMSSignedDataGenerator();
        // A null signOid throws NullPointerException here. An empty or blank one means the
        // algorithm is taken from the certificate's public key.
        signOid = signOid.trim();
        if (signOid.equals("")) {
            signOid = subCert.getPublicKey().getAlgorithm();
        }
        // EC algorithms sign with the GOST 34.11 digest. Both the RSA map and the bare RSA OID
        // sign with SHA-1. The bare OID branch covers certificates whose key algorithm is reported
        // as that OID.
        if (cspInfoFunctions.getEcAlgorithms().containsValue(signOid)) {
            digOid = CMSSignedDataGenerator.DIGEST_GOST3411G;
            pkcs7SignedGenerator.addSigner(privateKey, subCert, digOid);
        } else if (cspInfoFunctions.getRsaAlgorithms().containsValue(signOid)) {
            digOid = CMSSignedDataGenerator.DIGEST_SHA1;
            pkcs7SignedGenerator.addSigner(privateKey, subCert, digOid);
        } else if ("1.2.840.113549.1.1.1".equals(signOid)) {
            digOid = CMSSignedDataGenerator.DIGEST_SHA1;
            pkcs7SignedGenerator.addSigner(privateKey, subCert, digOid);
        } else {
            throw new Exception("Bad alg OID: \"" + signOid + "\"");
        }

        // Only the signer's own certificate is embedded; no chain is added.
        List certList = new LinkedList();
        certList.add(subCert);
        CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList),
                GammaTechProvider.PROVIDER_NAME);
        pkcs7SignedGenerator.addCertificatesAndCRLs(certs);

        CMSProcessableByteArray toSign = new CMSProcessableByteArray(document);
        // The generator takes whether to encapsulate the content, the opposite of detached.
        CMSSignedData pkcs7Signed = pkcs7SignedGenerator.generate(toSign, !needDetachedSignature,
                GammaTechProvider.PROVIDER_NAME);

        return pkcs7Signed.getEncoded();
    }

    /**
     * <ul>
     * <li>Верифицирует PKCS7Signed структуру с данными сертификата</li>
     * </ul>
     * @param pkcs7Signed Открепленнаяя подпись
     * @param inputDoc Подписанные данные
     * @return true - в случае успешной верификации и false - в случае ошибки
     */
    public Boolean verifyPKCS7(byte[] pkcs7Signed, byte[] inputDoc) {
        // A null signature means inputDoc is itself the attached-signature PKCS7. Otherwise
        // inputDoc is the content and pkcs7Signed is the detached signature. The result of verify
        // is returned as is.
        Pkcs7Data pkcs7 = null;
        if (pkcs7Signed == null) {
            pkcs7 = new Pkcs7Data(inputDoc);
        } else {
            pkcs7 = new Pkcs7Data(inputDoc, pkcs7Signed);
        }
        return pkcs7.verify();
    }

    /**
     * <ul>
     * <li>Извлечение сертификата ключа из PKCS7</li>
     * </ul>
     * @param pkcs7Signed PKCS7Signed
     * @return Сертификат
     * @throws java.lang.Exception при ошибке извлечения
     */
    public byte[] getCertificateFromPKCS7(byte[] pkcs7Signed) throws Exception {
        Pkcs7Data pkcs7 = null;
        pkcs7 = new Pkcs7Data(pkcs7Signed);
        CertStore certStore = pkcs7.getCertStore();
        // Only the first certificate the store yields is returned. An empty store throws.
        Collection c = certStore.getCertificates(new X509CertSelector());
        X509Certificate cert = null;
        Iterator i = c.iterator();
        if (i.hasNext()) {
            cert = (X509Certificate) i.next();
            return cert.getEncoded();
        } else {
            throw new Exception("Certificate in PKCS7 not found");
        }
    }

    /**
     * <ul>
     * <li>Формирует пакет отозванного сертификата для ЦРС</li>
     * </ul>
     * @param revProfile Профиль где находится отозванный сертификат
     * @param revPin Пин-код носителя ключевой информации, где находится отозванный сертификат
     * @param revSerialNumber Серийный номер отзываемого сертификата
     * @param profile Профиль владельца инструмента
     * @param pin Пин-код носителя ключевой информации владельца инструмента
     * @param serialNumber Серийный номер сертификата владельца инструмента
     * @param reason Причина отзыва сертификата
     * @return Пакет отозванного сертификата в формате PKCS7
     * @throws java.lang.Exception где происходит ошибка создания пакета (сообщения)
     */
    public byte[] createRevCertPKCS7(String profile, String pin, String serialNumber, String revProfile,
            String revPin, String revSerialNumber, Integer reason) throws Exception {
        // The reason must be a key of the locale-0 map. It is checked before any keystore is
        // loaded.
        if (!infoFunctions.getRevokeReasonsByLocale(InfoFunctions.EN).containsKey(reason)) {
            throw new IllegalArgumentException("Illegal revoke reason: " + reason);
        }
        profile = profileFunctions.getProfileName(profile.trim(), true);
        revProfile = profileFunctions.getProfileName(revProfile.trim(), true);

        // Two keystores are loaded, the signer's and the one holding the certificate to revoke,
        // each with its own pin.
        KeyStore ks = keyStoreFunctions.loadKeyStore(profile.getBytes("Cp1251"), KeyStoreFunctions.PROFILE,
                pin);
        KeyStore revKs = keyStoreFunctions.loadKeyStore(revProfile.getBytes("Cp1251"), KeyStoreFunctions.PROFILE,
                revPin);

        PrivateKey revSignPrivateKey = keyStoreFunctions.getPrivateKey(ks, serialNumber, pin);
        if (revSignPrivateKey == null) {
            throw new Exception("Private key is not found. sn: \"" + serialNumber + "\"");
        }
        X509Certificate revSignCertificate = (X509Certificate) keyStoreFunctions.getCertificate(ks, serialNumber);
        if (revSignCertificate == null) {
            throw new Exception("Certificate used in sign is not found. sn: \"" + serialNumber + "\"");
        }

        X509Certificate revCertificate = (X509Certificate) keyStoreFunctions.getCertificate(revKs, revSerialNumber);
        if (revCertificate == null) {
            throw new Exception("Certificate to revoke is not found. sn: \"" + revSerialNumber + "\"");
        }

        RevokeRequest request = new RevokeRequest(revCertificate, reason);
        // The signed request is verified right away; on failure it throws instead of returning the
        // bytes.
        byte[] signedRequest = request.getSignedRequest(revSignPrivateKey, revSignCertificate);
        if (!request.verifyRevSignRequest(signedRequest)) {
            throw new Exception("Signature verifying of certificate revoke request failed");
        }
        return signedRequest;
    }

    /**
     * <ul>
     * <li>Формирует пакет отозванного сертификата для ЦРС</li>
     * </ul>
     * @param profile Профиль инструмента
     * @param pin Пин-код носителя ключевой информации инструмента
     * @param serialNumber Серийный номер сертификата инструмента
     * @param revCertData Данные отозванного сертификата
     * @param reason Причина отзыва сертификата
     * @return Пакет отозванного сертификата в формате PKCS7
     * @throws java.lang.Exception где происходит ошибка создания пакета (сообщения)
     */
    public byte[] createRevCertPKCS7(String profile, String pin, String serialNumber, byte[] revCertData,
            Integer reason) throws Exception {
        if (!infoFunctions.getRevokeReasonsByLocale(InfoFunctions.EN).containsKey(reason)) {
            throw new IllegalArgumentException("Illegal revoke reason: " + reason);
        }
        profile = profileFunctions.getProfileName(profile.trim(), true);

        KeyStore ks = keyStoreFunctions.loadKeyStore(profile.getBytes("Cp1251"), KeyStoreFunctions.PROFILE,
                pin);

        PrivateKey revSignPrivateKey = keyStoreFunctions.getPrivateKey(ks, serialNumber, pin);
        if (revSignPrivateKey == null) {
            throw new Exception("Private key is not found. sn: \"" + serialNumber + "\"");
        }
        X509Certificate revSignCertificate = (X509Certificate) keyStoreFunctions.getCertificate(ks, serialNumber);
        if (revSignCertificate == null) {
            throw new Exception("Certificate used in sign is not found. sn: \"" + serialNumber + "\"");
        }
        X509Certificate revCertificate;
        // The certificate to revoke is parsed from raw bytes rather than looked up in a keystore.
        revCertificate = (X509Certificate) instanceFunctions.getObject(revCertData,
                InstanceFunctions.BYTES_BASE64,
                InstanceFunctions.X509_CERTIFICATE);
        RevokeRequest request = new RevokeRequest(revCertificate, reason);
        byte[] signedRequest = request.getSignedRequest(revSignPrivateKey, revSignCertificate);
        if (!request.verifyRevSignRequest(signedRequest)) {
            throw new Exception("Signature verifying of certificate revoke request failed");
        }
        return signedRequest;
    }

    /**
     * <ul>
     * <li>Формирует пакет отозванного сертификата для ЦРС</li>
     * </ul>
     * @param profile Профиль
     * @param pin Пин-код носителя ключевой информации
     * @param serialNumber Серийный номер сертификата
     * @param reason Причина отзыва сертификата
     * @return Пакет отозванного сертификата в формате PKCS7
     * @throws java.lang.Exception где происходит ошибка создания пакета (сообщения)
     */
    public byte[] createRevCertPKCS7(String profile, String pin, String serialNumber, Integer reason)
            throws Exception {
        if (pin == null) {
            pin = "";
        }
        // The same profile, pin and serial number are used for both the signer and the certificate
        // to revoke, so the certificate is revoked by a request signed with its own key.
        return createRevCertPKCS7(profile, pin, serialNumber, profile, pin, serialNumber, reason);
    }

    /**
     * <ul>
     * <li>Функция дополнительного анализа PKCS10 запроса</li>
     * </ul>
     * @param data Запрос
     * @param dataType Тип запроса
     * @param infoType Тип необходимой информации
     * @return Запрошенная информация
     * @throws java.lang.Exception если ошибочно указаны типы запроса или возвращаемых данных
     */
    public byte[] getPkcs10Info(String data, Integer dataType, Integer infoType) throws Exception {
        byte[] certData = null;
        // The switch unboxes dataType, so a null value throws NullPointerException before any
        // decoding.
        switch (dataType) {
            case PKCS10_STRING:
                certData = Base64.decode(data.getBytes());
                break;
            case PKCS10_FILE_NAME:
                // The file's contents are Base64-decoded as well, so the file must hold Base64
                // text rather than raw DER.
                certData = Base64.decode(fileSystemFunctions.readData(data));
                break;
            default:
                throw new IllegalArgumentException("Illegal data type: " + dataType);
        }
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(certData);
        // Only SUBJECT is supported; the subject string is returned in the platform default
        // charset.
        switch (infoType) {
            case SUBJECT:
                return request.getCertificationRequestInfo().getSubject().toString().getBytes();
            default:
                throw new IllegalArgumentException("Illegal info type: " + infoType);
        }
    }
    /**
     * SUBJECT and PKCS10_STRING are both 0 but belong to different parameters: infoType and
     * dataType.
     */
    public static final int SUBJECT = 0;
    // dataType
    public static final int PKCS10_STRING = 0;
    public static final int PKCS10_FILE_NAME = 1;
}
