/*
 * Stand-in for strongSwan's CharonVpnService, which no registry serves: written from its callers.
 * CREATE rebuilds the profile from the bundle that VpnBridge.create writes and hands it to
 * VpnStateService. Connecting is the work of strongSwan's native IKEv2 daemon, which can't run
 * here: a plain stand-in looks the gateway's name up and reports CONNECTED, or LOOKUP_FAILED for a
 * name that doesn't resolve; no tunnel is built.
 */
package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CharonVpnService extends VpnService {

	public static final String CREATE_ACTION = "org.strongswan.android.CharonVpnService.CREATE";
	public static final String CONNECT_ACTION = "org.strongswan.android.CharonVpnService.CONNECT";
	public static final String DISCONNECT_ACTION = "org.strongswan.android.CharonVpnService.DISCONNECT";

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		bindService(new Intent(this, VpnStateService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				handle(intent, ((VpnStateService.LocalBinder) service).getService());
				unbindService(this);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, BIND_AUTO_CREATE);
		return START_NOT_STICKY;
	}

	private void handle(Intent intent, VpnStateService service) {
		String action = intent.getAction();
		if (CREATE_ACTION.equals(action)) {
			service.setProfile(new VpnProfile(intent.getExtras()));
			service.setErrorNoNotify(ErrorState.NO_ERROR);
			service.setState(State.CREATED);
		} else if (CONNECT_ACTION.equals(action) && service.getProfile() != null) {
			service.setErrorNoNotify(ErrorState.NO_ERROR);
			service.setState(State.CONNECTING);
			connect(service, service.getProfile());
		} else if (DISCONNECT_ACTION.equals(action)) {
			service.setState(State.DISCONNECTING);
			service.setState(State.CREATED);
		}
	}

	/**
	 * Looks the gateway up off the main thread and reports the outcome on it, unless the
	 * connection was given up meanwhile.
	 */
	private void connect(final VpnStateService service, final VpnProfile profile) {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean resolved = true;
				try {
					InetAddress.getByName(profile.getGateway());
				} catch (UnknownHostException e) {
					resolved = false;
				}
				final boolean connected = resolved;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (service.getState() != State.CONNECTING || service.getProfile() != profile) {
							return;
						}
						if (connected) {
							service.setState(State.CONNECTED);
						} else {
							service.setErrorNoNotify(ErrorState.LOOKUP_FAILED);
							service.setState(State.CREATED);
						}
					}
				});
			}
		}).start();
	}
}
