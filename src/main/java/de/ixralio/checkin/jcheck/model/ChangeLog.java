/*
 * Records changed values per guest and key as Sugar records, linked by the guest's id.
 * addToChangelog updates an existing entry whose value differs and otherwise saves a new one; the
 * constructor first deletes an existing entry with the same value, so equal values replace the old
 * row instead of duplicating it.
 */
package de.ixralio.checkin.jcheck.model;

import com.orm.SugarRecord;

import java.util.List;

public class ChangeLog extends SugarRecord {
	private long guest;
	private String key;
	private String value;

	public ChangeLog() {
	}

	public ChangeLog(Guest guest, String key, String value) {
		List<ChangeLog> existing = find(ChangeLog.class, "guest = ? AND key = ?", guest.getId().toString(), key);
		if (!existing.isEmpty()) {
			final ChangeLog e = existing.get(0);
			if (e.value.equals(value)) {
				e.delete();
			}
		}

		this.guest = guest.getId();
		this.key = key;
		this.value = value;
	}

	public static void addToChangelog(Guest guest, String key, String valueOld, String valueNew) {
		// A null old value together with an empty new value records nothing.
		if (valueOld == null && valueNew.isEmpty()) {
			return;
		} else {
			List<ChangeLog> existing = ChangeLog.find(ChangeLog.class, "guest = ? AND key = ?",
					guest.getId().toString(), key);
			if (!existing.isEmpty()) {
				final ChangeLog e = existing.get(0);
				if (!e.getValue().equals(valueNew)) {
					e.setValue(valueNew);
					e.save();
					return;
				}
			}
			ChangeLog entry = new ChangeLog(guest, key, valueNew);
			entry.save();
		}
	}

	public long getGuest() {
		return guest;
	}

	String getKey() {
		return key;
	}

	String getValue() {
		return value;
	}

	private void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "id: " + getId() + ": Key: " + getKey() + ", Value: " + getValue() + ", Guest: " + getGuest();
	}
}
