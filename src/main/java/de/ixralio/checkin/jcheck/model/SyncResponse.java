/*
 * Carries one sync reply: a success flag, event id and title, a message, the returned guests and a
 * list of free codes. The index getters return null instead of throwing when the index is at or
 * past the end. The count getters treat an absent list as empty, so a reply without data or
 * free_codes reads as zero entries.
 */
package de.ixralio.checkin.jcheck.model;

import java.util.ArrayList;

public class SyncResponse {

    private boolean success;
    private int event_id;
    private String event_title;
    private String message;
    private ArrayList<Guest> data;
    private ArrayList<Code> free_codes;

    public Guest getGuest(int index) {
        if (index < getCount()) {
            return this.data.get(index);
        }
        return null;
    }

    public Code getCode(int index) {
        if (index < getCodeCount()) {
            return this.free_codes.get(index);
        }
        return null;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getMessage() {
        return this.message;
    }

    public int getEventId() {
        return this.event_id;
    }

    public String getEventTitle() {
        return this.event_title;
    }

    public int getCount() {
        return this.data != null ? this.data.size() : 0;
    }

    public int getCodeCount() {
        return this.free_codes != null ? this.free_codes.size() : 0;
    }
}
