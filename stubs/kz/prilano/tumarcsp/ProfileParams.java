/*
 * Stand-in for the TumarCSP native library's profile naming: a profile name carries one prefix,
 * and a trailing .bsc or .bfi of a profile file is cut when asked.
 */
package kz.prilano.tumarcsp;

public class ProfileParams
{
    private static final String PREFIX = "profile:";

    public static String getProfileName(String profile, Boolean cutIfFilePathPresent)
    {
        String name = profile;
        if (cutIfFilePathPresent && (name.endsWith(".bsc") || name.endsWith(".bfi")))
        {
            name = name.substring(0, name.length() - 4);
        }
        return name.startsWith(PREFIX) ? name : PREFIX + name;
    }
}
