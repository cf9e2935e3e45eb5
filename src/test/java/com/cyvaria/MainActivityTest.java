/*
 * Starts MainActivity through its lifecycle and checks the splash and React views it shows, where
 * activity results go, and how it handles fullscreen. By Robolectric's naming rule,
 * TestMainApplication replaces MainApplication here, so VpnBridge binds a local VpnStateService
 * whose error state the test can set directly.
 */
package com.cyvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.VpnBridge;
import org.strongswan.android.logic.VpnStateService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheSplashOverTheReactViewAndBindsTheVpnService() {
        // setup() runs create, start, postCreate and resume, so both the splash dialog and the
        // React root view exist before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ViewGroup splashContent = splash.findViewById(android.R.id.content);
        // The splash content's first child must have a ColorDrawable background of exactly this
        // ARGB value. Any other view or drawable type fails the cast.
        assertEquals(0xFF1565C0, ((ColorDrawable) splashContent.getChildAt(0).getBackground()).getColor());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The root view must reuse the application's ReactInstanceManager instead of building its
        // own.
        assertSame(((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager(),
                ((ReactRootView) content.getChildAt(0)).getReactInstanceManager());

        // The error is set without notifying listeners, yet getConnectionStatus must still report
        // it. This shows both that the status is read from the bound service and that the bind at
        // start-up took place.
        TestMainApplication.vpnStateService().setErrorNoNotify(VpnStateService.ErrorState.GENERIC_ERROR);
        assertEquals(VpnBridge.VpnState.GENERIC_ERROR, VpnBridge.getConnectionStatus());
    }

    @Test
    public void everyActivityResultReachesTheSharedCallbackManager() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CallbackManagerImpl.Callback callback = mock(CallbackManagerImpl.Callback.class);
        ((CallbackManagerImpl) MainApplication.getCallbackManager()).registerCallback(4242, callback);
        Intent data = new Intent();

        activity.onActivityResult(4242, Activity.RESULT_OK, data);

        verify(callback).onActivityResult(Activity.RESULT_OK, data);
    }

    @Test
    public void resumeLeavesFullscreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The flag is set by hand after setup, so the test checks only what pause and resume do,
        // not how fullscreen was entered.
        controller.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        controller.pause().resume();

        // Masking gives 0 only if resuming cleared the fullscreen flag.
        assertEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
