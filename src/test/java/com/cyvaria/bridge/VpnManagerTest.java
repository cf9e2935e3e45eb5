/*
 * Plays the JS side against VpnManager using the stub strongSwan services. Each test calls module
 * methods with mock Promises, then uses TestMainApplication helpers to answer the consent screen
 * and run the CharonVpnService commands that were started. It then checks promise results,
 * VpnStateService state and the events sent to JS. Several results appear only after the started
 * services run and the main looper idles, so verifications must come after those helpers.
 */
package com.cyvaria.bridge;

import static com.cyvaria.TestMainApplication.answerConsent;
import static com.cyvaria.TestMainApplication.awaitState;
import static com.cyvaria.TestMainApplication.idleMainLooper;
import static com.cyvaria.TestMainApplication.runStartedServices;
import static com.cyvaria.TestMainApplication.vpnStateService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.VpnStateService.State;

/**
 * Stands in for the JS side: calls VpnManager, as the app's ReactPackage creates it, with promises
 * and a React context whose event emitter records each event.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnManagerTest {

    /**
     * VpnManager emits status strings under this exact event name.
     */
    private static final String EVENT = "VPN_STATUS_EVENT";

    /**
     * This mock records every event the module sends to JS, for verification.
     */
    private final RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);
    private VpnManager vpnManager;

    @Before
    public void setUp() {
        // Deep stubs answer the context's chained calls with mocks instead of nulls. Only
        // getJSModule for the event emitter returns a real answer: the recording mock.
        CatalystInstance catalystInstance = mock(CatalystInstance.class, RETURNS_DEEP_STUBS);
        doReturn(emitter).when(catalystInstance).getJSModule(RCTDeviceEventEmitter.class);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.initializeWithInstance(catalystInstance);
        // Index 0 is safe because the package returns a single module.
        vpnManager = (VpnManager) new VpnManagerPackage().createNativeModules(context).get(0);
        // Idling delivers the pending VpnStateService connection before the listener is
        // registered.
        idleMainLooper();
        // Registering the listener emits the current state immediately, which is VPN_DISABLED in
        // statusListenerEmitsTheCurrentStateAndEachChange.
        vpnManager.createStatusListener();
    }

    private Promise create(String username, String server, boolean consent) {
        Promise promise = mock(Promise.class);
        vpnManager.create(username, "secret", server, "vpn.example.org", "4500", promise);
        // answerConsent plays the user's choice on the consent screen that create launched.
        // runStartedServices then delivers any CREATE command, which stores the profile and sets
        // CREATED.
        answerConsent(consent);
        runStartedServices();
        return promise;
    }

    @Test
    public void createResolvesWhenTheServiceHoldsTheProfile() {
        Promise promise = create("alice", "localhost", true);

        // Resolves with an empty string once CREATE has stored the profile. The port string "4500"
        // has become the Integer 4500.
        verify(promise).resolve("");
        VpnProfile profile = vpnStateService().getProfile();
        assertEquals("alice", profile.getUsername());
        assertEquals("localhost", profile.getGateway());
        assertEquals("vpn.example.org", profile.getRemoteId());
        assertEquals(Integer.valueOf(4500), profile.getPort());
    }

    @Test
    public void createIsRejectedWhenConsentIsRefused() {
        Promise promise = create("bob", "localhost", false);

        // A refusal rejects with code VPN_NO_PERMISSION and an empty message, and no resolve may
        // follow.
        verify(promise).reject("VPN_NO_PERMISSION", "");
        verify(promise, never()).resolve(any());
    }

    @Test
    public void createOfTheLiveProfileResolvesAtOnceAndStartsNothing() {
        create("heidi", "localhost", true);
        Promise promise = mock(Promise.class);

        // Repeats the call with the live profile's exact arguments. This must resolve VPN_CREATED
        // immediately instead of asking for consent again.
        vpnManager.create("heidi", "secret", "localhost", "vpn.example.org", "4500", promise);

        verify(promise).resolve("VPN_CREATED");
        // A null next activity means no consent screen was launched.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void createRejectsANonNumericPortOrAMissingPassword() {
        Promise badPort = mock(Promise.class);
        Promise noPassword = mock(Promise.class);

        vpnManager.create("ivan", "secret", "localhost", "vpn.example.org", "port", badPort);
        vpnManager.create("ivan", null, "localhost", "vpn.example.org", "4500", noPassword);

        // "port" fails integer parsing, and a null password fails VpnBridge's check (see
        // VpnBridgeTest.createNeedsAPassword). Each rejects with VPN_ERROR and the thrown
        // exception.
        verify(badPort).reject(eq("VPN_ERROR"), any(NumberFormatException.class));
        verify(noPassword).reject(eq("VPN_ERROR"), any(IllegalArgumentException.class));
    }

    @Test
    public void connectResolvesAtOnceThenReportsConnectingAndConnected() throws InterruptedException {
        create("carol", "localhost", true);
        Promise promise = mock(Promise.class);

        vpnManager.connect(promise);
        // connect resolves VPN_CONNECTING before the CONNECT command has even run.
        verify(promise).resolve("VPN_CONNECTING");
        runStartedServices();
        // The stub resolves the gateway on a background thread, so awaitState polls up to 500
        // times at 10 ms (about 5 s). It returns silently if CONNECTED never arrives.
        awaitState(State.CONNECTED);

        // InOrder requires CONNECTING to have been emitted before CONNECTED.
        InOrder events = inOrder(emitter);
        events.verify(emitter).emit(EVENT, "VPN_CONNECTING");
        events.verify(emitter).emit(EVENT, "VPN_CONNECTED");
    }

    @Test
    public void disconnectResolvesWhenBackAtCreated() throws InterruptedException {
        create("dave", "localhost", true);
        vpnManager.connect(mock(Promise.class));
        runStartedServices();
        awaitState(State.CONNECTED);
        Promise promise = mock(Promise.class);

        vpnManager.disconnect(promise);
        // Still unsettled, because disconnect has only queued the DISCONNECT command.
        verify(promise, never()).resolve(any());
        runStartedServices();

        // The stub moves through DISCONNECTING to CREATED. The promise then resolves with an empty
        // string, and the profile is kept.
        verify(promise).resolve("");
        assertEquals(State.CREATED, vpnStateService().getState());
        assertEquals("dave", vpnStateService().getProfile().getUsername());
    }

    @Test
    public void removeResolvesDisabledAndDropsTheProfile() {
        create("erin", "localhost", true);
        Promise promise = mock(Promise.class);

        // remove settles without any service command being run. By the time it returns, the state
        // is DISABLED and the profile is null.
        vpnManager.remove(promise);

        verify(promise).resolve("VPN_DISABLED");
        assertEquals(State.DISABLED, vpnStateService().getState());
        assertNull(vpnStateService().getProfile());
    }

    @Test
    public void getStatusReportsNoServiceUntilTheServiceIsBound() {
        create("frank", "localhost", true);
        // This is the first recorded connection, from the bind made at start-up. Calling its
        // callbacks by hand simulates the service going away and coming back.
        ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), VpnStateService.class);
        Promise unbound = mock(Promise.class);
        Promise bound = mock(Promise.class);

        connection.onServiceDisconnected(name);
        vpnManager.getStatus(unbound);
        connection.onServiceConnected(name, vpnStateService().onBind(null));
        vpnManager.getStatus(bound);

        // While disconnected the status is VPN_NO_SERVICE. After reconnecting with the same
        // binder, it reads the held CREATED state again.
        verify(unbound).resolve("VPN_NO_SERVICE");
        verify(bound).resolve("VPN_CREATED");
    }

    @Test
    public void statusListenerEmitsTheCurrentStateAndEachChange() {
        // This was emitted by createStatusListener in setUp, before any profile existed.
        verify(emitter).emit(EVENT, "VPN_DISABLED");

        create("grace", "localhost", true);

        // CREATE's setState(CREATED) notifies the listener, which forwards the new status to JS.
        verify(emitter).emit(EVENT, "VPN_CREATED");
    }
}
