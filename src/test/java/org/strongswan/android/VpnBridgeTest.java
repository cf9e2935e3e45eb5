/*
 * Calls VpnBridge directly rather than through React. The tests cover the password check, consent
 * given with no pending profile, and a failed gateway lookup reported ahead of the connection
 * state. Services and consent are played through the same TestMainApplication helpers as the
 * React-side tests.
 */
package org.strongswan.android;

import static com.cyvaria.TestMainApplication.answerConsent;
import static com.cyvaria.TestMainApplication.awaitState;
import static com.cyvaria.TestMainApplication.idleMainLooper;
import static com.cyvaria.TestMainApplication.runStartedServices;
import static com.cyvaria.TestMainApplication.vpnStateService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.VpnStateService.State;

@RunWith(RobolectricTestRunner.class)
public class VpnBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindService() {
        // Idling delivers the service connection that VpnBridge.init requested at application
        // start.
        idleMainLooper();
    }

    private static VpnProfile profile(String gateway, String password) {
        VpnProfile profile = new VpnProfile();
        // Only type, username, password and gateway are set; every other field stays null.
        profile.setVpnType(VpnType.IKEV2_EAP);
        profile.setUsername("user");
        profile.setPassword(password);
        profile.setGateway(gateway);
        return profile;
    }

    @Test
    public void createNeedsAPassword() {
        // Throws immediately, before any consent screen or service command.
        assertThrows(IllegalArgumentException.class, () -> VpnBridge.create(profile("localhost", null)));
    }

    @Test
    public void consentWithoutAProfileIsNoPermission() {
        // Opens the consent screen with no profile from create. FLAG_ACTIVITY_NEW_TASK is required
        // to start an activity from an Application context.
        app.startActivity(new Intent(app, ListenerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        answerConsent(true);

        // Even granted consent reports NO_PERMISSION when there is nothing to create.
        assertEquals(VpnBridge.VpnState.NO_PERMISSION, VpnBridge.getConnectionStatus());
    }

    @Test
    public void aGatewayThatDoesNotResolveIsReportedBeforeTheConnectionState() throws InterruptedException {
        // The reserved .invalid top-level name can never resolve, so the stub's lookup is certain
        // to fail.
        assertTrue(VpnBridge.create(profile("gateway.invalid", "secret")));
        answerConsent(true);
        runStartedServices();

        VpnBridge.connect();
        runStartedServices();
        // The stub records LOOKUP_FAILED before returning to CREATED, so the error is already
        // present once CREATED is seen. getConnectionStatus must then report the error rather than
        // the plain state.
        awaitState(State.CREATED);

        assertEquals(State.CREATED, vpnStateService().getState());
        assertEquals(VpnBridge.VpnState.LOOKUP_FAILED, VpnBridge.getConnectionStatus());
    }
}
