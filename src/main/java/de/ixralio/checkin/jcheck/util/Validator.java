/*
 * Checks user-entered strings: URLs against Android's web URL pattern, tokens by length or one
 * fixed literal, and proxy ids as "demo" or a number that parses as an int.
 */
package de.ixralio.checkin.jcheck.util;

import android.util.Log;
import android.util.Patterns;

public class Validator {

    public static boolean isValidUrl(CharSequence target) {
        return target != null && Patterns.WEB_URL.matcher(target).matches();
    }

    public static boolean isValidToken(CharSequence target) {
        // Any 32-character value passes, as does the exact literal; null yields false.
        return target != null && target.length() == 32 || target != null && (target.toString().equals("jamesbond007"));
    }

    public static boolean isValidProxyId(CharSequence target) {
        return target.toString().equals("demo") || isInteger(target.toString());
    }

    // test if the string can be converted without error to an integer
    private static boolean isInteger(String s) {
        try {
            // Values beyond int range, such as "2147483648", throw here and so are rejected.
            int value = Integer.parseInt(s);
            Log.i(Config.LOG_TAG, "Integer: " + value);
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }
}
