/*
 * Transparent activity that VpnBridge.create starts to obtain VPN consent and then pass the
 * profile bundle and intent action on to CharonVpnService. When VpnService.prepare returns an
 * intent, the system consent screen is shown; otherwise onActivityResult is called directly with
 * RESULT_OK. A refusal or missing extras sets the bridge's NO_PERMISSION error. The activity
 * finishes after handling any result.
 */
package org.strongswan.android;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.strongswan.android.logic.CharonVpnService;

public class ListenerActivity extends AppCompatActivity {

	String intentAction;
	Bundle profileInfo = new Bundle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Transparent);
		super.onCreate(savedInstanceState);

		intentAction = getIntent().getAction();
		profileInfo = getIntent().getExtras();
		Intent vpnPrepareIntent = null;
		try {
			// Any exception from prepare is swallowed, which leaves the intent null, so the flow
			// continues as if consent were already granted.
			vpnPrepareIntent = VpnService.prepare(this);
		}
		catch (Exception e) { }

		if (vpnPrepareIntent != null) {
			/* Start the query activity */
			startActivityForResult(vpnPrepareIntent, VpnBridge.PREPARE_VPN_SERVICE);
		}
		else {
			onActivityResult(VpnBridge.PREPARE_VPN_SERVICE, Activity.RESULT_OK, null);
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		switch (request){
			case VpnBridge.PREPARE_VPN_SERVICE:
				if (result == RESULT_OK && profileInfo != null) {
					Intent pushConfiguration = new Intent(this, CharonVpnService.class);
					pushConfiguration.putExtras(profileInfo);
					pushConfiguration.setAction(intentAction);
					getApplicationContext().startService(pushConfiguration);
				}
				else {
					VpnBridge.setNoPermissionError();
				}
				break;
			default:
				super.onActivityResult(request, result, data);
		}
		// Reached on every path, so the transparent activity never stays on screen.
		finish();
	}
}
