/*
 * Builds the React Native host with three native packages, keeps one Facebook CallbackManager for
 * the whole process, and starts the strongSwan VpnBridge when the process is created. The host is
 * given the application instance, so every activity that asks the application for its
 * ReactNativeHost gets the same host and the same React instance manager.
 */
package com.cyvaria;

import android.app.Application;

import com.cyvaria.bridge.VpnManagerPackage;
import com.facebook.CallbackManager;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;
import org.strongswan.android.VpnBridge;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    // Shared by every activity result (see MainActivity.onActivityResult).
    private static final CallbackManager callbackManager = CallbackManager.Factory.create();

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is off, so React Native loads the bundled JavaScript and offers no
            // dev menu or development server connection.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Without VpnManagerPackage the JS side has no VpnManager module to call.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new SplashScreenReactPackage(),
                    new VpnManagerPackage());
        }
    };

    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // VpnBridge.init runs after super.onCreate so the application context is ready.
        // TestMainApplication depends on this order: it registers its VpnStateService binder
        // before calling super.onCreate so the bind made here finds it.
        VpnBridge.init(this);
    }
}
