/*
 * Permissions as bit masks, READ 1 and EXECUTE 2, so they combine by OR.
 */
package com.pb.spectrum.platform.server.common.security.acl;

public enum SpectrumPermission {
	READ(1),
	EXECUTE(2);

	private final int mask;

	SpectrumPermission(int mask) {
		this.mask = mask;
	}

	public int getMask() {
		return mask;
	}
}
