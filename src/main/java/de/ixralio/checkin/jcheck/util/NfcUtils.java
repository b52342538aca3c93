/*
 * Helpers for NFC tag data. bin2hex turns bytes into fixed-width uppercase hex, optionally in
 * reversed byte order. The two isIso checks classify a Tag by the class names in its technology
 * list.
 */
package de.ixralio.checkin.jcheck.util;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcV;

import java.math.BigInteger;

public class NfcUtils {

    /**
     * Reversing mutates the caller's array in place. The width is two digits per byte, so leading
     * zero bytes survive: {0x00, 0x1A} gives "001A", and reversed gives "1A00". BigInteger with
     * signum 1 reads the bytes as unsigned, so 0xFF prints as FF.
     */
    public static String bin2hex(boolean reverse, byte[] data) {
        if (reverse) {
            reverse(data);
        }

        return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
    }

    private static void reverse(byte[] data) {
        for (int i = 0, j = data.length - 1; j > i; i++, j--) {
            byte aByte = data[j];
            data[j] = data[i];
            data[i] = aByte;
        }
    }

    /**
     * Returns true if any listed technology is NfcA, NfcB or MifareClassic, compared by fully
     * qualified class name ignoring case.
     */
    public static boolean isIso14443(Tag tag) {
        for (String tech : tag.getTechList()) {
            if (tech.equalsIgnoreCase(NfcA.class.getName())) {
                return true;
            }

            if (tech.equalsIgnoreCase(NfcB.class.getName())) {
                return true;
            }
            if (tech.equalsIgnoreCase(MifareClassic.class.getName())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isIso15693(Tag tag) {
        String[] techList = tag.getTechList();

        for (String tech : techList) {
            if (tech.equalsIgnoreCase(NfcV.class.getName())) {
                return true;
            }
        }

        return false;
    }
}
