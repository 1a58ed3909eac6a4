package kz.prilano.functions;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import kz.prilano.file.FileSystemFunctions;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Набор функций для работы с профилем.
 *
 */
public class ProfileFunctions {

    private FileSystemFunctions fileSystemFunctions = null;

    public ProfileFunctions() {
        fileSystemFunctions = new FileSystemFunctions();
    }

    /**
     * <ul>
     * <li>Возвращает имя профиля в соответствии с форматом, принятым в GAMMA</li>
     * </ul>
     * @param profile Имя профиля
     * @param cutIfFilePathPresent Отрезать ли .bsc или .bfi
     * @return Форматированное имя профиля.
     */
    public String getProfileName(String profile, Boolean cutIfFilePathPresent) {
        return ProfileParams.getProfileName(profile, cutIfFilePathPresent);
    }

    /**
     * <ul>
     * <li>Возвращает список профилей</li>
     * </ul>
     * @return Список профилей
     * @throws java.io.UnsupportedEncodingException при ошибке кодировки имени профиля
     */
    public List<String> getProfiles() throws UnsupportedEncodingException {
        List<String> profiles = new LinkedList();

        Integer paramType = 0;
        Number hProv = TumarCspFunctions.cpAcquireContext("", -268435456,
                0, null);
        byte[] profile = null;
        String profileName = null;
        // Первый запрос с флагом 1 начинает перечисление, последующие продолжают его
        int dwFlags = 1;
        // Only the first call carries flag 1; the loop update resets it to 0 for every later call.
        // The loop ends when the provider returns null.
        for (;; dwFlags = 0) {
            profile = TumarCspFunctions.cpGetProvParamByte(hProv, 57, dwFlags,
                    paramType);
            if (profile != null) {
                byte[] temp = null;
                // Scans backward to the last non-zero byte, so trailing zero padding is cut off.
                // For example, {0x41, 0x42, 0, 0} becomes a 2-byte array. If the array is empty or
                // all zeros, temp stays null and the String constructor throws
                // NullPointerException.
                for (int j = profile.length - 1; j >= 0; j--) {
                    if (profile[j] != 0) {
                        temp = new byte[j + 1];
                        System.arraycopy(profile, 0, temp, 0, j + 1);
                        break;
                    }
                }
                // Names are normalized with the cut flag, as in lookups, so isProfileExists
                // compares like with like.
                profileName = new String(temp, "UTF-8");
                profileName = getProfileName(profileName.trim(), true);
                profiles.add(profileName);
            } else if (profile == null) {
                break;
            }

        }
        TumarCspFunctions.cpReleaseContext(hProv, 0);
        return profiles;
    }

    /**
     * <ul>
     * <li>Проверяет наличие заданного профиля</li>
     * </ul>
     * @param profile Запрашиваемое имя профиля
     * @return true, если профиль существует
     * @throws java.lang.Exception при ошибке получения списка профилей
     */
    public Boolean isProfileExists(String profile) throws Exception {
        // The match is exact and case-sensitive after trimming both sides. Every call enumerates
        // all profiles again.
        profile = getProfileName(profile.trim(), true);
        List<String> profiles = getProfiles();
        Boolean out = false;
        for (String tmpProfileName : profiles) {
            if (tmpProfileName.trim().equals(profile)) {
                out = true;
                break;
            }
        }
        return out;
    }

    /**
     * <ul>
     * <li>Создает контейнер</li>
     * </ul>
     * @param profile Имя профиля
     * @param locType Тип ноителя
     * @param pin Пин-код устройства
     * @param path Путь к хранилищу
     * @return Имя созданного профиля
     * @throws java.lang.Exception если не удалось создать профиль
     */
    public String createProfile(String profile, String locType, String pin, String path) throws Exception {
        String drvName = "";
        String out = "";
        if (pin == null) {
            pin = "";
        }
        // The false flag keeps any file suffix here, unlike the lookups, which pass true.
        profile = getProfileName(profile.trim(), false);
        // The comparison is case-sensitive, so "File" falls through to the final branch. The
        // untrimmed locType is passed on.
        if (locType.trim().equals("file")) {
            Boolean fileCreated = fileSystemFunctions.createFile(path);
            // For file profiles, the profile name is also passed in the driver-name position.
            if (fileCreated) {
                out = createProfile(profile, locType, profile, pin, path, "bin",
                        DEFAULT_ALG_EXCH, DEFAULT_ALG_SIGN);
            } else {
                throw new Exception("Cannot create profile \"" + profile + "\" for dev \" " + locType + " \""
                        + " on path \"" + path + "\"");
            }
        } else if (locType.trim().equals("kztoken")) {
            // kztoken uses an empty driver name; j-token uses "etoken".
            out = createProfile(profile, locType, drvName, pin, path, "bin",
                    DEFAULT_ALG_EXCH, DEFAULT_ALG_SIGN);
        } else if (locType.trim().equals("j-token")) {
            drvName = "etoken";
            out = createProfile(profile, locType, drvName, pin, path, "bin",
                    DEFAULT_ALG_EXCH, DEFAULT_ALG_SIGN);
        } else if (locType.trim().equals("etokenpro")) {
            throw new Exception("Profile creating for etoken is not implemented");
        } else if (locType.trim().equals("picard")) {
            throw new Exception("Profile creating for picard is not implemented");
        } else if (locType.trim().equals("artoken")) {
            throw new Exception("Profile creating for artoken is not implemented");
        } else {
            throw new Exception("Profile creating for \"" + locType.trim() + "\" is not implemented");
        }
        return out;
    }

    /**
     * <ul>
     * <li>Создает профиль контейнра ключей</li>
     * </ul>
     * @param profile Имя профиля
     * @param dev Тип устройства хранения
     * @param drv Имя драйвера
     * @param pmPin Пин-код
     * @param optName Путь к файлу (или к контейнеру)
     * @param driverSpecific Параметр, специфичный для драйвера
     * @param algExch Алоритм обмена ключами
     * @param algSign Алгоритм подписи
     * @return Имя созданного профиля
     */
    public String createProfile(String profile, String dev, String drv, String pmPin, String optName,
            String driverSpecific, Integer algExch, Integer algSign) {
        String out;
        if (pmPin == null) {
            pmPin = "";
        }
        profile = getProfileName(profile.trim(), false);
        Number hProv = TumarCspFunctions.cpAcquireContext("",
                -268435456, 0, null);

        // The algorithms are passed as given; the four-argument overload always supplies the
        // defaults below.
        out = TumarCspFunctions.cpCreateProfile(profile, dev, drv, pmPin, optName, driverSpecific, algExch,
                algSign, hProv);
        TumarCspFunctions.cpReleaseContext(hProv, 0);
        return out;
    }

    /**
     * Both constants are passed by the file, kztoken and j-token branches.
     */
    public static final int DEFAULT_ALG_SIGN = 43578;
    public static final int DEFAULT_ALG_EXCH = 41029;
}
