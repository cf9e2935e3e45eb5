/*
 * Callback contract handing a listener each new bridge-level VPN state.
 */
package org.strongswan.android.utils;

import org.strongswan.android.VpnBridge;

public interface ConnectionStatusListener {
    void stateChanged(VpnBridge.VpnState state);
}
