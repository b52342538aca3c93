/*
 * Holds one guest as a SugarRecord row and converts it between three forms: Gson JSON objects,
 * rows in the local database read through Sugar queries, and Android Parcels passed between
 * components. A guest with gid 0 has no server id yet and counts as new. A positive gpi links an
 * escort to the guest whose gid it equals, so parent and escort lookups join on gid, not on the
 * local row id. Change-log entries live in separate ChangeLog rows keyed by this row's id and are
 * added to the JSON only when asked for.
 */
package de.ixralio.checkin.jcheck.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.orm.query.Select;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.util.Settings;

import java.util.List;
import java.util.Random;

public class Guest extends SugarRecord implements Parcelable {
    public final static int GUEST_ADD = 900;
    public final static int GUEST_EDIT = 999;
    public static final String EXTRA_GUEST = "guest";

    public static String columns[] = {"_id", "pta", "pfn", "pln", "pco", "gst", "gbc"};

    public static int STATUS_NOT_PRESENT = 0;
    public static int STATUS_PRESENT = 1;

    /**
     * Server id, 0 until one is assigned; isNew and getNewGuests rely on that 0.
     */
    private int gid;
    private int gpi;       // gid des begleiteten Gastes
    private int gst;       // status 0 / 1
    private String gbc;    // Barcode
    private String xbc;    // zweiter Code
    private String g01;  // frei belegbar
    private String g02;  // frei belegbar
    private String g03;  // frei belegbar
    private String g04;  // frei belegbar
    private String g05;  // frei belegbar
    private String g06;  // frei belegbar
    private String g07;  // frei belegbar
    private String g08;  // frei belegbar
    private String g09;  // frei belegbar
    private String g10;  // frei belegbar
    private int pgd;     // Anrede
    private String pfn;    // Vorname
    private String pln;    // Nachname
    private String pta;    // Titel
    private String pth;    // Titel hinter dem Namen
    private String pco;    // private Info Feld


    public Guest() {
    }

    private Guest(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads gid here and every other field in load; a null object or a missing key leaves numbers
     * at 0 and strings at null, so new Guest(null) gives an empty guest that isNew treats as new.
     */
    public Guest(JsonObject guest) {
        this.setGid(guest != null && guest.has("gid") ? guest.get("gid").getAsInt() : 0);
        load(guest);
    }

    private void load(JsonObject guest) {
        // An explicit JSON null for gpi is accepted and maps to 0, the value isEscort reads as not
        // an escort.
        this.setGpi(guest != null && guest.has("gpi") && !guest.get("gpi").isJsonNull() ? guest.get("gpi").getAsInt() : 0);
        this.setGst(guest != null && guest.has("gst") ? guest.get("gst").getAsInt() : 0);
        this.setGbc(guest != null && guest.has("gbc") ? guest.get("gbc").getAsString() : null);
        this.setXbc(guest != null && guest.has("xbc") ? guest.get("xbc").getAsString() : null);
        this.setG01(guest != null && guest.has("g01") ? guest.get("g01").getAsString() : null);
        this.setG02(guest != null && guest.has("g02") ? guest.get("g02").getAsString() : null);
        this.setG03(guest != null && guest.has("g03") ? guest.get("g03").getAsString() : null);
        this.setG04(guest != null && guest.has("g04") ? guest.get("g04").getAsString() : null);
        this.setG05(guest != null && guest.has("g05") ? guest.get("g05").getAsString() : null);
        this.setG06(guest != null && guest.has("g06") ? guest.get("g06").getAsString() : null);
        this.setG07(guest != null && guest.has("g07") ? guest.get("g07").getAsString() : null);
        this.setG08(guest != null && guest.has("g08") ? guest.get("g08").getAsString() : null);
        this.setG09(guest != null && guest.has("g09") ? guest.get("g09").getAsString() : null);
        this.setG10(guest != null && guest.has("g10") ? guest.get("g10").getAsString() : null);
        this.setPgd(guest != null && guest.has("pgd") ? guest.get("pgd").getAsInt() : 0);
        this.setPfn(guest != null && guest.has("pfn") ? guest.get("pfn").getAsString() : null);
        this.setPln(guest != null && guest.has("pln") ? guest.get("pln").getAsString() : null);
        this.setPta(guest != null && guest.has("pta") ? guest.get("pta").getAsString() : null);
        this.setPth(guest != null && guest.has("pth") ? guest.get("pth").getAsString() : null);
        this.setPco(guest != null && guest.has("pco") ? guest.get("pco").getAsString() : null);
    }

    /**
     * Same as getJsonObject(false): no change log and no database access.
     */
    public JsonObject getJsonObject() {
        return this.getJsonObject(false);
    }

    /**
     * Builds the payload field by field: gid and gst are always written, pgd only when non-zero,
     * and the strings only when non-null. Because getPfn and getPta return an empty string instead
     * of null, pfn and pta are always present. With changeLog true the record must already be
     * saved, since its id is turned into a string for the query; each ChangeLog row becomes one
     * key/value pair under "cl", and a repeated key keeps the last value added.
     */
    public JsonObject getJsonObject(boolean changeLog) {
        JsonObject guest = new JsonObject();

        guest.addProperty("gid", this.getGid());
        guest.addProperty("gst", this.getGst());

        if (this.getGbc() != null)
            guest.addProperty("gbc", this.getGbc());

        if (this.getXbc() != null)
            guest.addProperty("xbc", this.getXbc());

        if (this.getG01() != null)
            guest.addProperty("g01", this.getG01());

        if (this.getG02() != null)
            guest.addProperty("g02", this.getG02());

        if (this.getG03() != null)
            guest.addProperty("g03", this.getG03());

        if (this.getG04() != null)
            guest.addProperty("g04", this.getG04());

        if (this.getG05() != null)
            guest.addProperty("g05", this.getG05());

        if (this.getG06() != null)
            guest.addProperty("g06", this.getG06());

        if (this.getG07() != null)
            guest.addProperty("g07", this.getG07());

        if (this.getG08() != null)
            guest.addProperty("g08", this.getG08());

        if (this.getG09() != null)
            guest.addProperty("g09", this.getG09());

        if (this.getG10() != null)
            guest.addProperty("g10", this.getG10());

        if (this.getPgd() != 0)
            guest.addProperty("pgd", this.getPgd());

        if (this.getPfn() != null)
            guest.addProperty("pfn", this.getPfn());

        if (this.getPln() != null)
            guest.addProperty("pln", this.getPln());

        if (this.getPta() != null)
            guest.addProperty("pta", this.getPta());

        if (this.getPth() != null)
            guest.addProperty("pth", this.getPth());

        if (this.getPco() != null)
            guest.addProperty("pco", this.getPco());

        if (changeLog) {
            JsonObject jsonChanges = new JsonObject();
            List<ChangeLog> changes = ChangeLog.find(ChangeLog.class, "guest = ?", this.getId().toString());
            for (ChangeLog cl : changes) {
                jsonChanges.addProperty(cl.getKey(), cl.getValue());
            }
            guest.add("cl", jsonChanges);
        }

        return guest;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    private int getGpi() {
        return gpi;
    }

    public void setGpi(int gpi) {
        this.gpi = gpi;
    }

    public int getGst() {
        return gst;
    }

    public void setGst(int gst) {
        this.gst = gst;
    }

    public String getGbc() {
        return gbc;
    }

    public void setGbc(String gbc) {
        this.gbc = gbc;
    }

    private String getXbc() {
        return xbc;
    }

    private void setXbc(String xbc) {
        this.xbc = xbc;
    }

    public String getG01() {
        return g01;
    }

    public void setG01(String g01) {
        this.g01 = g01;
    }

    public String getG02() {
        return g02;
    }

    public void setG02(String g02) {
        this.g02 = g02;
    }

    public String getG03() {
        return g03;
    }

    public void setG03(String g03) {
        this.g03 = g03;
    }

    public String getG04() {
        return g04;
    }

    public void setG04(String g04) {
        this.g04 = g04;
    }

    public String getG05() {
        return g05;
    }

    public void setG05(String g05) {
        this.g05 = g05;
    }

    public String getG06() {
        return g06;
    }

    public void setG06(String g06) {
        this.g06 = g06;
    }

    public String getG07() {
        return g07;
    }

    public void setG07(String g07) {
        this.g07 = g07;
    }

    public String getG08() {
        return g08;
    }

    public void setG08(String g08) {
        this.g08 = g08;
    }

    public String getG09() {
        return g09;
    }

    public void setG09(String g09) {
        this.g09 = g09;
    }

    public String getG10() {
        return g10;
    }

    public void setG10(String g10) {
        this.g10 = g10;
    }

    public int getPgd() {
        return pgd;
    }

    public void setPgd(int pgd) {
        this.pgd = pgd;
    }

    /**
     * Returns an empty string for an unset first name, so getFullName and String.format never get
     * null from here; writeToParcel also uses this getter, so a null first name comes back from a
     * Parcel as an empty string.
     */
    public String getPfn() {
        return pfn != null ? pfn : "";
    }

    public void setPfn(String pfn) {
        this.pfn = pfn;
    }

    public String getPln() {
        return pln;
    }

    public void setPln(String pln) {
        this.pln = pln;
    }

    /**
     * Null becomes an empty string, which getFullName relies on when it calls isEmpty; as with
     * getPfn, a Parcel copy holds an empty string rather than null.
     */
    public String getPta() {
        return pta != null ? pta : "";
    }

    public void setPta(String pta) {
        this.pta = pta;
    }

    public String getPth() {
        return pth;
    }

    public void setPth(String pth) {
        this.pth = pth;
    }

    public String getPco() {
        return pco;
    }

    public void setPco(String pco) {
        this.pco = pco;
    }

    /**
     * Counts ChangeLog rows whose guest column equals this row's id; like getJsonObject(true), it
     * needs a saved record.
     */
    public boolean hasChangelog() {
        return ChangeLog.count(ChangeLog.class, "guest = ?", new String[]{this.getId().toString()}) > 0;
    }

    /**
     * A gid of 0 means the server has not assigned an id yet; getNewGuests selects the same rows
     * with gid = 0.
     */
    public boolean isNew() {
        return this.getGid() == 0;
    }

    /**
     * Only a positive gpi counts, so 0 (also what load stores for a missing or null gpi) and
     * negative values both mean a main guest.
     */
    public boolean isEscort() {
        return this.getGpi() > 0;
    }

    /**
     * Looks up the guest whose gid equals this gpi and returns the first match, or null when this
     * guest is not an escort or no such guest is stored locally.
     */
    public Guest getParentGuest() {
        if (!this.isEscort()) {
            return null;
        }

        List<Guest> guest = Guest.find(Guest.class, "gid = ?", String.valueOf(this.getGpi()));
        if (!guest.isEmpty()) {
            return guest.get(0);
        }
        return null;
    }

    /**
     * Builds the display name from the guest_name format with first and last name, then prefixes
     * the title if there is one. It appends the trailing title only when the setting allows it and
     * tags guests without a gid with the upper-cased new label. For example pta "Dr.", pth "MBA",
     * the setting on and gid 0 give "Dr. <formatted name>, MBA • " followed by that label.
     */
    public String getFullName(Context context) {
        Settings settings = new Settings(context);
        String fullname = String.format(context.getString(R.string.guest_name), this.getPfn(), this.getPln());
        if (!this.getPta().isEmpty()) {
            fullname = this.getPta() + " " + fullname;
        }
        if (settings.getShowTitleHonor() && this.getPth() != null && !this.getPth().isEmpty()) {
            fullname += ", " + this.getPth();
        }

        if (this.isNew()) {
            fullname += " • " + context.getString(R.string.status_new).toUpperCase();
        }
        return fullname;
    }

    /**
     * True only for a guest with a server id that escorts nobody itself and has at least one
     * stored escort; because && short-circuits, the count query runs only when the first two
     * checks pass.
     */
    public boolean hasEscorts() {
        return this.getGid() > 0 && this.getGpi() <= 0 && this.getEscortCount() > 0;
    }

    /**
     * Counts rows whose gpi equals this gid; for a new guest with gid 0 this would count every
     * guest with gpi 0, so hasEscorts checks gid > 0 before calling it.
     */
    public int getEscortCount() {
        return Guest.find(Guest.class, "gpi = ?", String.valueOf(this.getGid())).size();
    }

    /**
     * Picks a random guest that has a barcode: first a random offset in 0..count of all guests,
     * then the single barcoded row at that offset through LIMIT offset, 1. The offset ranges over
     * all guests, so it can pass the end of the barcoded ones; e.g. 10 guests, 4 with barcodes and
     * offset 7 give an empty list, and the second query, ordered by RANDOM(), supplies the first
     * barcoded row instead. Returns null only when no guest has a non-empty barcode, since LENGTH
     * of a null gbc is not greater than 0.
     */
    public static Guest getDebugGuest() {
        // zufälliger Gast mit Barcode zum Debuggen
        int offset = new Random().nextInt((int) Guest.count(Guest.class) + 1);

        List<Guest> guests = Select.from(Guest.class).
                where("LENGTH(gbc) > 0").
                limit(offset + ", 1").
                list();

        if (!guests.isEmpty()) {
            return guests.get(0);
        }

        guests = Select.from(Guest.class).where("LENGTH(gbc) > 0").orderBy("RANDOM()").list();

        if (!guests.isEmpty()) {
            return guests.get(0);
        }

        return null;
    }

    /**
     * Searches by the local row id, not the server gid.
     */
    public static Guest getGuestById(long id) {
        List<Guest> guest = Guest.find(Guest.class, "id = ?", String.valueOf(id));
        if (!guest.isEmpty()) {
            return guest.get(0);
        }
        return null;
    }

    /**
     * Matches a scanned code against both the main barcode and the second code and returns the
     * first matching row, or null; when several rows match, the database decides which comes
     * first.
     */
    public static Guest getGuestByCode(String code) {
        List<Guest> guest = Guest.find(Guest.class, "gbc = ? OR xbc = ?", code, code);
        if (!guest.isEmpty()) {
            return guest.get(0);
        }
        return null;
    }

    public static Guest getGuestByChangelog(long id) {
        List<Guest> guest = Guest.find(Guest.class, "id = ?", String.valueOf(id));
        if (!guest.isEmpty()) {
            return guest.get(0);
        }
        return null;
    }

    /**
     * Sorted by last name, then first name.
     */
    public static List<Guest> getList() {
        return Select.from(Guest.class).orderBy("pln ASC, pfn ASC").list();
    }

    /**
     * Appends a percent sign so each column is matched as a prefix, e.g. "Mei" finds "Meier" but
     * not "Obermeier"; with private_info true the private info field pco is searched as well.
     */
    public static List<Guest> findGuest(String query, boolean private_info) {
        query = query + "%";
        if (private_info) {
            return Guest.find(Guest.class, "pfn LIKE ? OR pln LIKE ? OR gbc LIKE ? OR xbc LIKE ? OR pco LIKE ?",
                    query, query, query, query, query);
        }
        return Guest.find(Guest.class, "pfn LIKE ? OR pln LIKE ? OR gbc LIKE ? OR xbc LIKE ?",
                query, query, query, query);
    }

    /**
     * Lists the guests whose gpi matches the given value, sorted like getList; the argument is a
     * gid as stored in gpi, not a row id.
     */
    public static List<Guest> getEscorts(int id) {
        return Select.from(Guest.class).
                where("gpi LIKE ?", new String[]{String.valueOf(id)}).
                orderBy("pln ASC, pfn ASC").
                list();
    }


    /**
     * New guests are those still carrying gid 0, matching isNew.
     */
    public static List<Guest> getNewGuests() {
        return Guest.find(Guest.class, "gid = ?", "0");
    }

    @Override
    public String toString() {
        return "id:" + this.getId() + ": gid: " + this.getGid() + "gpi: " + this.getGpi() + ", gst: " + this.getGst() + ", gbc: " + this.getGbc() + ", xbc: " + this.getXbc() + ", pgd: " + this.getPgd() + ", pfn: " + this.getPfn() + ", pln: " + this.getPln() + ", pco: " + this.getPco() + ", g01: " + this.getG01() + ", g02: " + this.getG02() + ", g03: " + this.getG03() + ", g04: " + this.getG04() + ", g05: " + this.getG05() + ", g06: " + this.getG06() + ", g07: " + this.getG07() + ", g08: " + this.getG08() + ", g09: " + this.getG09() + ", g10: " + this.getG10();
    }


    /**
     * Lets Android rebuild guests from Parcels through the private Parcel constructor.
     */
    public static final Parcelable.Creator<Guest> CREATOR = new Parcelable.Creator<Guest>() {
        @Override
        public Guest createFromParcel(Parcel source) {
            return new Guest(source);
        }

        @Override
        public Guest[] newArray(int size) {
            return new Guest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes fields in a fixed order that readFromParcel reads back one for one; adding or
        // reordering a field means changing both methods the same way. getId() is unboxed to a
        // long here, so the guest needs a row id before it is parcelled.
        parcel.writeLong(this.getId());
        parcel.writeInt(this.getGid());
        parcel.writeInt(this.getGpi());
        parcel.writeInt(this.getGst());
        parcel.writeString(this.getGbc());
        parcel.writeString(this.getXbc());
        parcel.writeString(this.getG01());
        parcel.writeString(this.getG02());
        parcel.writeString(this.getG03());
        parcel.writeString(this.getG04());
        parcel.writeString(this.getG05());
        parcel.writeString(this.getG06());
        parcel.writeString(this.getG07());
        parcel.writeString(this.getG08());
        parcel.writeString(this.getG09());
        parcel.writeString(this.getG10());
        parcel.writeInt(this.getPgd());
        parcel.writeString(this.getPfn());
        parcel.writeString(this.getPln());
        parcel.writeString(this.getPta());
        parcel.writeString(this.getPth());
        parcel.writeString(this.getPco());
    }

    private void readFromParcel(Parcel parcel) {
        // Restores the row id first, so the copy refers to the same database row as the original.
        this.setId(parcel.readLong());
        this.setGid(parcel.readInt());
        this.setGpi(parcel.readInt());
        this.setGst(parcel.readInt());
        this.setGbc(parcel.readString());
        this.setXbc(parcel.readString());
        this.setG01(parcel.readString());
        this.setG02(parcel.readString());
        this.setG03(parcel.readString());
        this.setG04(parcel.readString());
        this.setG05(parcel.readString());
        this.setG06(parcel.readString());
        this.setG07(parcel.readString());
        this.setG08(parcel.readString());
        this.setG09(parcel.readString());
        this.setG10(parcel.readString());
        this.setPgd(parcel.readInt());
        this.setPfn(parcel.readString());
        this.setPln(parcel.readString());
        this.setPta(parcel.readString());
        this.setPth(parcel.readString());
        this.setPco(parcel.readString());
    }
}
