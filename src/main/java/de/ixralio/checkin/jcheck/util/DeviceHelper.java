/*
 * Detects device vendors by case-sensitive substring matches on Build.MANUFACTURER, so differently
 * cased names don't match.
 */
package de.ixralio.checkin.jcheck.util;

import android.os.Build;

public class DeviceHelper {
    public static boolean isZebra() {
        return Build.MANUFACTURER.contains("Zebra Technologies") || Build.MANUFACTURER.contains("Motorola Solutions");
    }

    public static boolean isUrovo() {
        return Build.MANUFACTURER.contains("Urovo");
    }
}
