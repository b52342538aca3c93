/*
 * Sugar record for a barcode that stores the number after its first dash as codeid; findFreeCode
 * returns the first stored code not assigned to any guest, or null.
 */
package de.ixralio.checkin.jcheck.model;

import com.orm.SugarRecord;

import java.util.List;

public class Code extends SugarRecord {
	private int codeid;
	private String code;

	public Code() {
	}

	public Code(String code) {
		// "X-42-7" gives codeid 42; a code without a dash throws.
		this.codeid = Integer.parseInt(code.split("-")[1]);
		this.code = code;
	}

	public int getCodeId() {
		return codeid;
	}

	public String getCode() {
		return code;
	}

	private void setCode(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "id: " + getId() + ": CodeID: " + getCodeId() + ", Barcode: " + getCode();
	}

	public static Code findFreeCode() {
		List<Code> codes = Code.listAll(Code.class);

		for (Code code : codes) {
			if (Guest.getGuestByCode(code.getCode()) == null) {
				return code;
			}
		}
		return null;
	}
}
