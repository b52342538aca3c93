/*
 * Splits a scanned code into an optional three-letter source prefix and the payload after it. The
 * constructor runs filterPrefix and keeps its result, and every filterPrefix call first resets
 * both public fields to null.
 */
package de.ixralio.checkin.jcheck.util;

public class Barcode {
    public static final String PREFIX_APP = "APP";
    public static final String PREFIX_PDF = "PDF";
    public static final String PREFIX_WAL = "WAL";
    public static final String PREFIX_EML = "EML";

    public String barcode = null;
    public String prefix = null;

    public Barcode() {
        // Do nothing
    }

    public Barcode(String barcode) {
        // Assigning the return matters: for unprefixed input filterPrefix leaves the barcode field
        // null, but returns the input itself.
        this.barcode = filterPrefix(barcode);
    }

    /**
     * Checks prefixes in order and drops the first four characters on a match, so a matched input
     * needs at least four characters; "PDF-42" gives prefix "PDF" and "42". Input with no match
     * comes back unchanged.
     */
    public String filterPrefix(String barkey) {
        this.barcode = null;
        this.prefix = null;

        if (barkey.startsWith(PREFIX_APP)) {
            this.prefix = PREFIX_APP;
            this.barcode = barkey.substring(4);
            return this.barcode;
        }
        
        if (barkey.startsWith(PREFIX_PDF)) {
            this.prefix = PREFIX_PDF;
            this.barcode = barkey.substring(4);
            return this.barcode;
        }
        
        if (barkey.startsWith(PREFIX_WAL)) {
            this.prefix = PREFIX_WAL;
            this.barcode = barkey.substring(4);
            return this.barcode;
        }

        if (barkey.startsWith(PREFIX_EML)) {
            this.prefix = PREFIX_EML;
            barkey = barkey.substring(4);
            this.barcode = barkey;
        }

        return barkey;
    }
}
