/*
 * Exposes VPN control to JavaScript as the native module "VpnManager", turning each call into a
 * VpnBridge action and settling its Promise either at once or later. create and disconnect leave
 * their promises in the two static maps, keyed by the state that should settle them. The listener
 * installed by createStatusListener removes and settles those promises when the matching state is
 * reported, and it also emits every state as VPN_STATUS_EVENT. Deferred promises are therefore
 * only settled once createStatusListener has been called. States reach JavaScript as the strings
 * from VPN_STATUSES.
 */
package com.cyvaria.bridge;

import android.support.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.strongswan.android.VpnBridge;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.utils.ConnectionStatusListener;

public class VpnManager extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "VpnManager";
    private static final String VPN_STATUS_EVENT = "VPN_STATUS_EVENT";
    private static final String VPN_ERROR = "VPN_ERROR";

    /**
     * One promise per state: a second put for the same state replaces the earlier promise, and
     * only the latest one is settled by the listener. The maps are synchronized because the
     * methods run on the native-modules thread and the listener on the main thread.
     */
    private static Map<VpnBridge.VpnState, Promise> waitingPromisesForResolve = Collections.synchronizedMap(new HashMap<>());
    private static Map<VpnBridge.VpnState, Promise> waitingPromisesForReject = Collections.synchronizedMap(new HashMap<>());

    /**
     * Both auth failure states map to the same "VPN_AUTH_FAILED" text; UNREACHABLE has no entry,
     * so getStatusText returns null for it.
     */
    private static final Map<VpnBridge.VpnState, String> VPN_STATUSES = ImmutableMap.<VpnBridge.VpnState, String>builder()
            .put(VpnBridge.VpnState.CONNECTED, "VPN_CONNECTED")
            .put(VpnBridge.VpnState.CONNECTING, "VPN_CONNECTING")
            .put(VpnBridge.VpnState.CREATED, "VPN_CREATED")
            .put(VpnBridge.VpnState.DISCONNECTING, "VPN_DISCONNECTING")
            .put(VpnBridge.VpnState.DISABLED, "VPN_DISABLED")
            .put(VpnBridge.VpnState.AUTH_FAILED, "VPN_AUTH_FAILED")
            .put(VpnBridge.VpnState.PEER_AUTH_FAILED, "VPN_AUTH_FAILED")
            .put(VpnBridge.VpnState.NO_SERVICE, "VPN_NO_SERVICE")
            .put(VpnBridge.VpnState.GENERIC_ERROR, "VPN_ERROR")
            .put(VpnBridge.VpnState.LOOKUP_FAILED, "VPN_LOOKUP_FAILED")
            .put(VpnBridge.VpnState.NO_PERMISSION, "VPN_NO_PERMISSION")
            .build();

    VpnManager(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Builds an IKEv2 EAP profile from the JavaScript arguments; domain becomes the remote
     * identity. A non-numeric port makes parseInt throw NumberFormatException, which is an
     * IllegalArgumentException, so it is rejected with VPN_ERROR, as is the bridge's own exception
     * for a null server or password.
     */
    @ReactMethod
    public void create(String username, String password, String server, String domain, @Nullable String port, Promise promise) {
        try {
            VpnProfile vpnProfile = new VpnProfile();
            vpnProfile.setVpnType(VpnType.IKEV2_EAP);
            vpnProfile.setUsername(username);
            vpnProfile.setPassword(password);
            vpnProfile.setGateway(server);
            vpnProfile.setRemoteId(domain);
            if (port != null) {
                vpnProfile.setPort(Integer.parseInt(port));
            }

            // True means the bridge launched the consent and configuration activity, so the
            // promise waits: it resolves with "" on CREATED or rejects with "VPN_NO_PERMISSION".
            // False means the same profile is already active, so it resolves at once with
            // "VPN_CREATED".
            if (VpnBridge.create(vpnProfile)) {
                waitingPromisesForResolve.put(VpnBridge.VpnState.CREATED, promise);
                waitingPromisesForReject.put(VpnBridge.VpnState.NO_PERMISSION, promise);
            }
            else {
                promise.resolve(VPN_STATUSES.get(VpnBridge.VpnState.CREATED));
            }
        } catch (IllegalViewOperationException | IllegalArgumentException e) {
            promise.reject(VPN_ERROR, e);
        }
    }

    @ReactMethod
    public void connect(Promise promise) {
        try {
            // Resolves with "VPN_CONNECTING" as soon as the bridge returns, even when the bridge
            // skipped the attempt; real progress arrives through VPN_STATUS_EVENT.
            VpnBridge.connect();
            promise.resolve(VPN_STATUSES.get(VpnBridge.VpnState.CONNECTING));
        } catch (IllegalViewOperationException e) {
            promise.reject(VPN_ERROR, e);
        }
    }

    @ReactMethod
    public void disconnect(Promise promise) {
        try {
            // The promise is registered before calling the bridge so that a CREATED report caused
            // by the disconnect cannot arrive before it is in the map. If the bridge finds nothing
            // to disconnect, the promise stays pending until CREATED is next reported.
            waitingPromisesForResolve.put(VpnBridge.VpnState.CREATED, promise);
            VpnBridge.disconnect();
        } catch (IllegalViewOperationException e) {
            promise.reject(VPN_ERROR, e);
        }
    }

    @ReactMethod
    public void remove(Promise promise) {
        try {
            VpnBridge.remove();
            // Resolves with "VPN_DISABLED" right away, without waiting for a state report.
            promise.resolve(VPN_STATUSES.get(VpnBridge.VpnState.DISABLED));
        } catch (IllegalViewOperationException e) {
            promise.reject(VPN_ERROR, e);
        }
    }

    @ReactMethod
    public void getStatus(Promise promise) {
        try {
            // Reads the bridge's current state synchronously; an error state takes priority over
            // the connection state.
            promise.resolve(getStatusText(VpnBridge.getConnectionStatus()));
        } catch (IllegalViewOperationException e) {
            promise.reject(VPN_ERROR, e);
        }
    }

    @ReactMethod
    public void createStatusListener() {
        // Replaces any earlier listener. The bridge calls it at once with the current state, so
        // JavaScript gets an initial event right after this call.
        VpnBridge.setConnectionStateListener(new ConnectionStatusListener() {
            @Override
            public void stateChanged(VpnBridge.VpnState state) {
                String stateText = getStatusText(state);

                // The promise that create also stored under the other state stays in its map until
                // that state is reported.
                Promise resolvePromise = waitingPromisesForResolve.remove(state);
                if (resolvePromise != null) {
                    resolvePromise.resolve("");
                }

                Promise rejectPromise = waitingPromisesForReject.remove(state);
                if (rejectPromise != null) {
                    rejectPromise.reject(stateText, "");
                }

                // Every reported state is emitted, including those that just settled a promise.
                sendEvent(getReactApplicationContext(), VPN_STATUS_EVENT, stateText);
            }
        });
    }

    /**
     * Delivers the event through the JavaScript device event emitter; params may be null, for
     * example for UNREACHABLE.
     */
    private static void sendEvent(ReactContext reactContext, String eventName, @Nullable String params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private static String getStatusText(VpnBridge.VpnState state) {
        return VPN_STATUSES.get(state);
    }
}
