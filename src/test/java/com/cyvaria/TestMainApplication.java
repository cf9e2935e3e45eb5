package com.cyvaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.strongswan.android.ListenerActivity;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

/**
 * The host's part that Android does and Robolectric doesn't: the app's MainApplication with a
 * native library folder for SoLoader and a VpnStateService for VpnBridge to bind; helpers deliver
 * the activities and services that the app starts, as Android would.
 */
public class TestMainApplication extends MainApplication {

    private VpnStateService vpnStateService;

    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getFilesDir().getPath();
        vpnStateService = Robolectric.buildService(VpnStateService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, VpnStateService.class), vpnStateService.onBind(null));
        super.onCreate();
    }

    public static VpnStateService vpnStateService() {
        return ((TestMainApplication) RuntimeEnvironment.getApplication()).vpnStateService;
    }

    public static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the ListenerActivity that the app asked for and answers the VPN consent dialog. */
    public static void answerConsent(boolean granted) {
        Intent listener = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(ListenerActivity.class, listener).setup().get());
        activity.receiveResult(activity.getNextStartedActivity(), granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Runs each command that the app sent to CharonVpnService, then the main looper. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(CharonVpnService.class.getName())) {
                Robolectric.buildService(CharonVpnService.class, intent).create().startCommand(0, 1);
            }
        }
        idleMainLooper();
    }

    /** Waits for CharonVpnService's gateway lookup to end in the given state. */
    public static void awaitState(VpnStateService.State state) throws InterruptedException {
        for (int i = 0; i < 500 && vpnStateService().getState() != state; i++) {
            Thread.sleep(10);
            idleMainLooper();
        }
    }
}
