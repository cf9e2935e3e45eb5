/*
 * Stand-in for strongSwan's VpnType, which no registry serves: written from its callers, with the
 * one type that this app creates.
 */
package org.strongswan.android.data;

public enum VpnType {
	IKEV2_EAP("ikev2-eap");

	private final String mIdentifier;

	VpnType(String identifier) {
		mIdentifier = identifier;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	/**
	 * The type with the given identifier, or null if there is none.
	 */
	public static VpnType fromIdentifier(String identifier) {
		for (VpnType type : values()) {
			if (type.mIdentifier.equals(identifier)) {
				return type;
			}
		}
		return null;
	}
}
