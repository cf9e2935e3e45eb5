/*
 * Hosts the React Native root component "vpn": it shows a splash screen before creation, forwards
 * every activity result to the application's callback manager and clears the fullscreen window
 * flag on each resume.
 */
package com.cyvaria;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash is shown before super.onCreate so it is up before the base activity starts
        // loading the React view.
        SplashScreen.show(this, R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        MainApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected String getMainComponentName() {
        return "vpn";
    }
}
