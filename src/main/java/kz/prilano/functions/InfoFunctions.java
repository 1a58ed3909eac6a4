/*
 * Builds fixed lookup tables once in the constructor and serves them by locale: certificate
 * revocation reasons keyed by numeric code in English, Russian and Kazakh, and explanations for
 * known key-container error messages in Russian and Kazakh. The getRevokeReasons overloads flatten
 * a chosen revocation table into a list of either codes or descriptions, and getReadableInfo
 * matches a raw error message against an error table by substring. getCertSerialNumber separately
 * formats a certificate serial number as fixed-width hex. The getters return the field maps
 * themselves, so a caller that edits one changes what every later call sees.
 */
package kz.prilano.functions;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kz.prilano.core.UtilCM;

public class InfoFunctions {
    /**
     * Revocation tables are TreeMaps keyed by reason code, so iteration, and every list built from
     * them, runs in ascending code order.
     */
    private Map<Integer, String> revokeReasonsEn = null;
    private Map<Integer, String> revokeReasonsRu = null;
    private Map<Integer, String> revokeReasonsKz = null;
    private Map<String, String> errorDescriptionsRu = null;
    private Map<String, String> errorDescriptionsKz = null;
    
    /**
     * Locale selectors accepted by getRevokeReasonsByLocale and getErrorDescriptions; only the
     * revocation tables have an EN entry.
     */
    public static final int EN = 0;
    public static final int RU = 1;
    public static final int KZ = 2;
    
    /**
     * Selects whether getRevokeReasons returns the codes or the descriptions of each reason.
     */
    public static final int REVOKE_CODE = 0; 
    public static final int REVOKE_DESCRIPTION = 1; 
    
    public InfoFunctions() {
        revokeReasonsRu = new TreeMap<Integer, String>();
        revokeReasonsKz = new TreeMap<Integer, String>();
        revokeReasonsEn = new TreeMap<Integer, String>();
        // The three arrays are parallel: index i holds the same reason in each language.
        String[] revokeReasonsValuesEn = {"unspecified", "keyCompromise", "cACompromise", "affiliationChanged", 
                "superseded", "cessationOfOperation", "certificateHold", "removeFromCRL", "privilegeWithdrawn", "aACompromise"};
        String[] revokeReasonsValuesRu = {"Не указана", "Компрометация ключа", "Компрометация центра сертификации", "Изменена информация о владельце сертификата", 
                "Замена ключа", "Досрочное прекращение действие ключа", "Действие сертификата приостановлено", "Возобновление действия сертификата", "Изъятие привилегий", 
                "Компрометация аспектов атрибута органа по присвоению атрибутов"};
        String[] revokeReasonsValuesKz = {"KZ Не указана", "KZ Компрометация ключа", "KZ Компрометация центра сертификации", "KZ Изменена информация о владельце сертификата", 
                "KZ Замена ключа", "KZ Досрочное прекращение действие ключа", "KZ Действие сертификата приостановлено", "KZ Возобновление действия сертификата", "KZ Изъятие привилегий", 
                "KZ Компрометация аспектов атрибута органа по присвоению атрибутов"};
        revokeReasonsEn.put(0, revokeReasonsValuesEn[0]);
        revokeReasonsEn.put(1, revokeReasonsValuesEn[1]);
        revokeReasonsEn.put(2, revokeReasonsValuesEn[2]);
        revokeReasonsEn.put(3, revokeReasonsValuesEn[3]);
        revokeReasonsEn.put(4, revokeReasonsValuesEn[4]);
        revokeReasonsEn.put(5, revokeReasonsValuesEn[5]);
        revokeReasonsEn.put(6, revokeReasonsValuesEn[6]);
        // Code 7 is skipped, so from array index 7 onward the key is index plus one, for example
        // index 7 ("removeFromCRL") is stored under code 8 and index 9 under code 10.
        revokeReasonsEn.put(8, revokeReasonsValuesEn[7]);
        revokeReasonsEn.put(9, revokeReasonsValuesEn[8]);
        revokeReasonsEn.put(10, revokeReasonsValuesEn[9]);
        revokeReasonsRu.put(0, revokeReasonsValuesRu[0]);
        revokeReasonsRu.put(1, revokeReasonsValuesRu[1]);
        revokeReasonsRu.put(2, revokeReasonsValuesRu[2]);
        revokeReasonsRu.put(3, revokeReasonsValuesRu[3]);
        revokeReasonsRu.put(4, revokeReasonsValuesRu[4]);
        revokeReasonsRu.put(5, revokeReasonsValuesRu[5]);
        revokeReasonsRu.put(6, revokeReasonsValuesRu[6]);

        revokeReasonsRu.put(8, revokeReasonsValuesRu[7]);
        revokeReasonsRu.put(9, revokeReasonsValuesRu[8]);
        revokeReasonsRu.put(10, revokeReasonsValuesRu[9]);
        
        revokeReasonsKz.put(0, revokeReasonsValuesKz[0]);
        revokeReasonsKz.put(1, revokeReasonsValuesKz[1]);
        revokeReasonsKz.put(2, revokeReasonsValuesKz[2]);
        revokeReasonsKz.put(3, revokeReasonsValuesKz[3]);
        revokeReasonsKz.put(4, revokeReasonsValuesKz[4]);
        revokeReasonsKz.put(5, revokeReasonsValuesKz[5]);
        revokeReasonsKz.put(6, revokeReasonsValuesKz[6]);

        revokeReasonsKz.put(8, revokeReasonsValuesKz[7]);
        revokeReasonsKz.put(9, revokeReasonsValuesKz[8]);
        revokeReasonsKz.put(10, revokeReasonsValuesKz[9]);
        
        // Keys are fragments searched for inside a raw error message; being a TreeMap, they are
        // tried alphabetically, so "Error generate key" is checked before "Error load profile" and
        // both before the two "Error set key param" entries.
        errorDescriptionsRu = new TreeMap<String, String>();
        errorDescriptionsRu.put("Error load profile", "Не удалось получить доступ к ключевому контейнеру. "
                + "Возможно, введен неверный пароль для доступа к ключевому контейнеру, или ключевой контейнер отсутствует . "
                + "Проверьте, что ключевой контейнер существует, и пароль введен правильно. "
                + "В операционной системе Windows эту проверку можно выполнить с помощью конфигуратора TumarCSP ");
        errorDescriptionsRu.put("Error set key param (26)", "Не удалось установить пользовательский сертификат. "
                + "Возможно, пользовательский сертификат уже установлен. Проверьте, что пользовательский сертификат уже установлен. "
                + "В операционной системе Windows эту проверку можно выполнить с помощью конфигуратора TumarCSP ");
        errorDescriptionsRu.put("Error set key param (68)", "Не удалось установить корневой сертификат. "
                + "Возможно, корневой сертификат уже установлен. Проверьте, что корневой сертификат уже установлен. "
                + "В операционной системе Windows эту проверку можно выполнить с помощью конфигуратора TumarCSP ");
        errorDescriptionsRu.put("Error generate key", "Невозможно сгенерировать ключ в ключевой контейнер. "
                + "Возможно введен неверный пароль для доступа к ключевому контейнеру. Проверьте, что пароль введен правильно. "
                + "В операционной системе Windows эту проверку можно выполнить с помощью конфигуратора TumarCSP. "
                + "Если генерация ключа/ключей производится на файловую систему, то директория генерации ключевого контейнера - "
                + "это %USERPROFILE%\"TumarCSP\" (Для Windows), $HOME/TumarCSP/ (Для *nix) ");
        
        errorDescriptionsKz = new TreeMap<String, String>();
        errorDescriptionsKz.put("Error load profile", "KZ Не удалось получить доступ к ключевому контейнеру. "
                + "Возможно, введен неверный пароль для доступа к ключевому контейнеру, или ключевой контейнер отсутствует . "
                + "Проверьте, что ключевой контейнер существует, и пароль введен правильно. "
                + "В операционной системе Windows эту проверку можно выполнить с помощью конфигуратора TumarCSP ");
        errorDescriptionsKz.put("Error set key param (26)", "KZ Не удалось установить пользовательский сертификат. "
                + "Возможно, пользовательский сертификат уже установлен. Проверьте, что пользовательский сертификат уже установлен. "
                + "В операционной системе Windows эту проверку можно выполнить с помощью конфигуратора TumarCSP ");
        errorDescriptionsKz.put("Error set key param (68)", "KZ Не удалось установить корневой сертификат. "
                + "Возможно, корневой сертификат уже установлен. Проверьте, что корневой сертификат уже установлен. "
                + "В операционной системе Windows эту проверку можно выполнить с помощью конфигуратора TumarCSP ");
        errorDescriptionsKz.put("Error generate key", "KZ Невозможно сгенерировать ключ в ключевой контейнер. "
                + "Возможно введен неверный пароль для доступа к ключевому контейнеру. Проверьте, что пароль введен правильно. "
                + "В операционной системе Windows эту проверку можно выполнить с помощью конфигуратора TumarCSP. "
                + "Если генерация ключа/ключей производится на файловую систему, то директория генерации ключевого контейнера - "
                + "это %USERPROFILE%\"TumarCSP\" (Для Windows), $HOME/TumarCSP/ (Для *nix) ");
    }
    
    @Deprecated
    public List<String> getRevokeReasons(Integer infoType) throws Exception {
        List<String> revokeReasons = new LinkedList<String>();
        for (Map.Entry entry : this.revokeReasonsEn.entrySet()) {
            // The switch sits inside the loop, so an unknown infoType throws on the first entry
            // rather than up front; since every table is filled in the constructor, that throw
            // always happens.
            switch (infoType) {
                case REVOKE_CODE:
                    revokeReasons.add(((Integer) entry.getKey()).toString());
                    break;
                case REVOKE_DESCRIPTION:
                    revokeReasons.add((String) entry.getValue());
                    break;
                default:
                    throw new Exception("Bad info type: " + infoType);
            }
        }
        return revokeReasons;
    }
    
    public List<String> getRevokeReasons(Integer infoType, Integer locale) throws Exception {
        List<String> revokeReasons = new LinkedList<String>();
        
        // An unknown locale throws IllegalArgumentException here before any entry is read; for
        // REVOKE_CODE the result is "0" to "6", then "8", "9", "10".
        for (Map.Entry entry : this.getRevokeReasonsByLocale(locale).entrySet()) {
            switch (infoType) {
                case REVOKE_CODE:
                    revokeReasons.add(((Integer) entry.getKey()).toString());
                    break;
                case REVOKE_DESCRIPTION:
                    revokeReasons.add((String) entry.getValue());
                    break;
                default:
                    throw new Exception("Bad info type: " + infoType);
            }
        }
        return revokeReasons;
    }
 
    /**
     * Returns the serial as hex left-padded to 64 characters for ECGOST34310 signatures and 40
     * otherwise; a string already at or above that width is returned as is, never truncated.
     */
    public String getCertSerialNumber(X509Certificate certificate) {
        // Kept only for its sign, which decides the pad character below.
        BigInteger sn = certificate.getSerialNumber();
        // toByteArray gives the big-endian two's-complement form, so the hex text carries the sign
        // in its leading digit.
        String targetString = UtilCM.array2hex(certificate.getSerialNumber().toByteArray());
        Integer targetLength = null;
        // Exact, case-sensitive match on the algorithm name; any other name gets the 40-character
        // width.
        if(certificate.getSigAlgName().equals("ECGOST34310")) {
           targetLength = 64;
        }
        else {
           targetLength = 40;
        }
        char [] targetChars = new char[targetLength];

        // Left-pad the hex serial, sign-extending negative values
        if(targetString.length()<targetLength) {
         // Negative serials are padded with 'F' so the padded hex still reads as the same
         // two's-complement value, while zero and positive ones use '0'.
         if(sn.signum() < 0) {
          Arrays.fill(targetChars, 'F');   
         }
         else if(sn.signum() >= 0) {
          Arrays.fill(targetChars, '0');   
         }
   
         // Copying to offset targetLength minus the hex length right-aligns the digits; for
         // example "1A2B" with width 40 becomes 36 zeros followed by "1A2B".
         System.arraycopy( targetString.toCharArray(), 0, targetChars, 
                           targetLength - targetString.toCharArray().length,
                           targetString.toCharArray().length );  
         targetString = new String( targetChars );
        }
        return targetString;    
    }

    @Deprecated
    public Map<Integer, String> getRevokeReasons() {
        return revokeReasonsEn;
    }

    /**
     * A null locale fails with NullPointerException when the switch unboxes it, not with the
     * IllegalArgumentException below.
     */
    public Map<Integer, String> getRevokeReasonsByLocale(Integer locale) {
        switch (locale) {
            case EN:
                return this.revokeReasonsEn;
            case RU:
                return this.revokeReasonsRu;
            case KZ:
                return this.revokeReasonsKz;
            default:
                throw new IllegalArgumentException("Illegal argument: " + locale);
        }
    }
    
    /**
     * There is no English error table, so EN falls to the default branch and throws.
     */
    public Map<String, String> getErrorDescriptions(Integer locale) {
        switch (locale) {
            case RU:
                return this.errorDescriptionsRu;
            case KZ:
                return this.errorDescriptionsKz;
            default:
                throw new IllegalArgumentException("Illegal argument: " + locale);
        }
    }
    
    /**
     * Returns the description of the first matching key followed by the original message in
     * parentheses, or the message unchanged when nothing matches; for example RU with "X: Error
     * load profile" yields the Russian container text plus "(X: Error load profile)".
     */
    public String getReadableInfo(String info, Integer locale) {
        List<String> translations = new LinkedList<String>();
        // The locale is resolved before matching, so an unsupported locale throws even when the
        // message would have matched.
        Map<String, String> errorDescriptions = this.getErrorDescriptions(locale);
        StringBuffer readableInfo = new StringBuffer();
        for (Map.Entry<String, String> entry : errorDescriptions.entrySet()) {
            // Plain substring test: the key may appear anywhere in info, and a null info throws on
            // the first entry.
            if (info.contains(entry.getKey())) {
                readableInfo.append(entry.getValue()).append("(").append(info).append(")");
                return readableInfo.toString();
            }
        }
        return info;
    }
    
    /**
     * Delegates to the JDK, which returns a sorted map from canonical charset name to every
     * charset the running JVM supports.
     */
    public Map<String, Charset> getAvailableCharsets() {
        return Charset.availableCharsets();
    }
}
