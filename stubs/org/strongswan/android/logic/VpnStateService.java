/*
 * Stand-in for strongSwan's VpnStateService, which no registry serves: written from its callers.
 * A bound service that holds the profile, the connection state and the error state, and tells
 * every registered listener of each change. CharonVpnService does the connecting.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.strongswan.android.data.VpnProfile;

import java.util.ArrayList;
import java.util.List;

public class VpnStateService extends Service {

	public enum State {
		DISABLED,
		CREATED,
		CONNECTING,
		CONNECTED,
		DISCONNECTING
	}

	public enum ErrorState {
		NO_ERROR,
		AUTH_FAILED,
		PEER_AUTH_FAILED,
		LOOKUP_FAILED,
		UNREACHABLE,
		GENERIC_ERROR,
		NO_PERMISSION
	}

	public interface VpnStateListener {
		void stateChanged();
	}

	public class LocalBinder extends Binder {
		public VpnStateService getService() {
			return VpnStateService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private final List<VpnStateListener> mListeners = new ArrayList<>();
	private VpnProfile mProfile;
	private State mState = State.DISABLED;
	private ErrorState mError = ErrorState.NO_ERROR;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void registerListener(VpnStateListener listener) {
		mListeners.add(listener);
	}

	public VpnProfile getProfile() {
		return mProfile;
	}

	public State getState() {
		return mState;
	}

	public ErrorState getErrorState() {
		return mError;
	}

	public void setErrorNoNotify(ErrorState error) {
		mError = error;
	}

	public void setError(ErrorState error) {
		mError = error;
		notifyListeners();
	}

	/**
	 * Has CharonVpnService connect the held profile.
	 */
	public void connectVpn() {
		startCharon(CharonVpnService.CONNECT_ACTION);
	}

	/**
	 * Has CharonVpnService disconnect: DISCONNECTING, then CREATED with the profile kept.
	 */
	public void disconnect() {
		startCharon(CharonVpnService.DISCONNECT_ACTION);
	}

	public void removeProfile() {
		mProfile = null;
	}

	public void removeConnection() {
		mError = ErrorState.NO_ERROR;
		setState(State.DISABLED);
	}

	void setProfile(VpnProfile profile) {
		mProfile = profile;
	}

	void setState(State state) {
		mState = state;
		notifyListeners();
	}

	private void startCharon(String action) {
		startService(new Intent(this, CharonVpnService.class).setAction(action));
	}

	private void notifyListeners() {
		for (VpnStateListener listener : mListeners) {
			listener.stateChanged();
		}
	}
}
