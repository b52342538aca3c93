/*
 * Stand-in for Zebra's EMDK, a device SDK that no registry serves: lets the project's scanner code
 * run without a Zebra device. Written for this project from its callers.
 */
package com.symbol.emdk;

public class EMDKResults {

	public enum STATUS_CODE { SUCCESS, FAILURE }

	public final STATUS_CODE statusCode;

	public EMDKResults(STATUS_CODE statusCode) {
		this.statusCode = statusCode;
	}
}
