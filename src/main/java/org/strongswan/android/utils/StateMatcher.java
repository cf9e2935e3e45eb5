/*
 * Translates the service's connection states and error states into the single VpnBridge.VpnState
 * enum, so both kinds of status can be reported through one type. Both mappings are stateless
 * static lookups by constant name, needing no instance or call order.
 */
package org.strongswan.android.utils;

import org.strongswan.android.VpnBridge;
import org.strongswan.android.logic.VpnStateService;

public class StateMatcher {
    /**
     * Maps each listed state to the same-named bridge constant, and a state with no case leaves
     * the result null. The argument must not be null, since switching on a null enum throws
     * NullPointerException.
     */
    public static VpnBridge.VpnState stateMatcher(VpnStateService.State state) {
        VpnBridge.VpnState status = null;
        switch (state) {
            case CREATED:
                status = VpnBridge.VpnState.CREATED;
                break;
            case CONNECTED:
                status = VpnBridge.VpnState.CONNECTED;
                break;
            case CONNECTING:
                status = VpnBridge.VpnState.CONNECTING;
                break;
            case DISCONNECTING:
                status = VpnBridge.VpnState.DISCONNECTING;
                break;
            case DISABLED:
                status = VpnBridge.VpnState.DISABLED;
                break;
        }
        return status;
    }

    /**
     * Uses the same scheme for errors: each listed error becomes its same-named bridge constant,
     * any other value yields null, and a null argument throws.
     */
    public static VpnBridge.VpnState errorStateMatcher(VpnStateService.ErrorState errorState) {
        VpnBridge.VpnState status = null;
        switch (errorState) {
            case GENERIC_ERROR:
                status = VpnBridge.VpnState.GENERIC_ERROR;
                break;
            case LOOKUP_FAILED:
                status = VpnBridge.VpnState.LOOKUP_FAILED;
                break;
            case AUTH_FAILED:
                status = VpnBridge.VpnState.AUTH_FAILED;
                break;
            case NO_PERMISSION:
                status = VpnBridge.VpnState.NO_PERMISSION;
                break;
            case PEER_AUTH_FAILED:
                status = VpnBridge.VpnState.PEER_AUTH_FAILED;
                break;
            case UNREACHABLE:
                status = VpnBridge.VpnState.UNREACHABLE;

        }
        return status;

    }

}
