/*
 * Static facade over the strongSwan VpnStateService. init loads the native libraries and binds the
 * service asynchronously; once it is bound, each service state change is mapped through
 * StateMatcher to a VpnState and pushed to the single ConnectionStatusListener. create sends the
 * profile as a Bundle through ListenerActivity to CharonVpnService, while connect, disconnect and
 * remove act on the bound service and do nothing while it is unbound. vpnProfile and
 * savedVpnProfile are shared by all of these methods. init must run before create, because create
 * starts an activity from applicationContext.
 */
package org.strongswan.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.utils.ConnectionStatusListener;
import org.strongswan.android.utils.StateMatcher;

public class VpnBridge {

	/**
	 * Request code for the consent prompt in ListenerActivity; it must be a compile-time constant
	 * because that activity uses it as a switch case.
	 */
	static final int PREPARE_VPN_SERVICE = 0;
	private static Context applicationContext;
	/**
	 * vpnProfile is the profile last given to create, or the one adopted from the service on
	 * binding; savedVpnProfile mirrors the service's profile after each state change, connect or
	 * bind.
	 */
	private static VpnProfile vpnProfile, savedVpnProfile;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every method that uses
	 * it checks for that first.
	 */
	private static VpnStateService vpnStateService;
	private static VpnStateService.VpnStateListener vpnStateListener;
	private static ConnectionStatusListener connectionStatusListener;

	private VpnBridge() {}

	public static void init(Context context) {
		applicationContext = context;
		// The current state is reported before savedVpnProfile is refreshed from the service.
		vpnStateListener = new VpnStateService.VpnStateListener(){
			@Override
			public void stateChanged()
			{
				getVpnState();
				savedVpnProfile = vpnStateService.getProfile();
			}
		};

		connectLibraries();
		startVpnStateService();
		// getVpnState() is doing on complete vpnStateService binding
	}

	/**
	 * Returns false and does nothing when the profile matches the last one created and the service
	 * exists and is not DISABLED; otherwise it launches ListenerActivity and returns true. It
	 * throws IllegalArgumentException when the type, gateway or password is null.
	 */
	public static boolean create(@NonNull VpnProfile vpnProfile) {

		if (vpnProfile.getVpnType() == null || vpnProfile.getGateway() == null || vpnProfile.getPassword() == null) {
			throw new IllegalArgumentException("Check your VPN profile. VPN type, gateway and password can not be null");
		} else if (profilesTheSame(VpnBridge.vpnProfile, vpnProfile) &&
				(vpnStateService != null && vpnStateService.getState() != VpnStateService.State.DISABLED)) {
			return false;
		}

		Intent intent = new Intent(applicationContext, ListenerActivity.class);
		// NEW_TASK is required because the activity is started from the application context rather
		// than from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle configuration = new Bundle();
		// Stored before the activity runs, so later comparisons and connect use this profile even
		// if consent is refused.
		VpnBridge.vpnProfile = vpnProfile;
		configuration.putString("_uuid", vpnProfile.getUUID() != null ? vpnProfile.getUUID().toString() : null);
		configuration.putString("name", vpnProfile.getName());
		configuration.putString("gateway", vpnProfile.getGateway());
		if (vpnProfile.getVpnType() != null) {
			configuration.putString("vpn_type", vpnProfile.getVpnType().getIdentifier());
		}
		configuration.putString("username", vpnProfile.getUsername());
		configuration.putString("password", vpnProfile.getPassword());
		configuration.putString("certificate", vpnProfile.getCertificateAlias());
		configuration.putString("user_certificate", vpnProfile.getUserCertificateAlias());
		configuration.putString("local_id", vpnProfile.getLocalId());
		configuration.putString("remote_id", vpnProfile.getRemoteId());
		configuration.putString("excluded_subnets", vpnProfile.getExcludedSubnets());
		configuration.putString("included_subnets", vpnProfile.getIncludedSubnets());
		configuration.putString("selected_apps_list", vpnProfile.getSelectedApps());
		configuration.putString("ike_proposal", vpnProfile.getIkeProposal());
		configuration.putString("esp_proposal", vpnProfile.getEspProposal());

		// Numeric fields are added only when set, so a missing value leaves the key absent instead
		// of storing zero.
		if (vpnProfile.getMTU() != null) {
			configuration.putInt("mtu", vpnProfile.getMTU());
		}
		if (vpnProfile.getPort() != null) {
			configuration.putInt("port", vpnProfile.getPort());
		}
		if (vpnProfile.getSplitTunneling() != null) {
			configuration.putInt("split_tunneling", vpnProfile.getSplitTunneling());
		}
		if (vpnProfile.getSelectedAppsHandling() != null) {
			configuration.putInt("selected_apps", vpnProfile.getSelectedAppsHandling().getValue());
		}
		if (vpnProfile.getNATKeepAlive() != null) {
			configuration.putInt("nat_keepalive", vpnProfile.getNATKeepAlive());
		}
		if (vpnProfile.getFlags() != null) {
			configuration.putInt("flags", vpnProfile.getFlags());
		}

		// ListenerActivity copies this action onto the intent it sends to CharonVpnService.
		intent.setAction("org.strongswan.android.CharonVpnService.CREATE");
		intent.putExtras(configuration);

		if (vpnStateService != null) {
			// Clears any error from an earlier attempt without notifying, so that
			// getConnectionStatus reports the real state again instead of a stale error.
			vpnStateService.setErrorNoNotify(VpnStateService.ErrorState.NO_ERROR);
		}
		applicationContext.startActivity(intent);

		return true;
	}

	/**
	 * Does nothing while unbound, and in that case vpnProfile stays set.
	 */
	public static void remove() {
		if (vpnStateService != null) {
			vpnStateService.removeProfile();
			vpnProfile = null;
			savedVpnProfile = null;
			vpnStateService.removeConnection();
		}
	}

	public static void connect() {
		// savedVpnProfile necessary to skip dublicate connection attempt
		if (vpnProfile == null || vpnStateService == null)
			return;

		// Connects when the created profile differs from the service's profile or the state is
		// neither CONNECTED nor CONNECTING. For example, the same profile while CONNECTING is
		// skipped.
		if (!vpnProfile.equals(savedVpnProfile) || !isConnected()) {
			vpnStateService.connectVpn();
			savedVpnProfile = vpnStateService.getProfile();
		}
	}

	public static void disconnect() {
		// Acts only in CREATED, CONNECTING or CONNECTED, because isConnected counts CONNECTING.
		if (vpnStateService != null && (vpnStateService.getState() == VpnStateService.State.CREATED || isConnected())) {
			vpnStateService.disconnect();
		}
	}

	/**
	 * Returns NO_SERVICE while unbound; otherwise a set error state takes priority over the
	 * connection state, with the same precedence as getVpnState.
	 */
	public static VpnState getConnectionStatus() {

		if (vpnStateService == null) {
			return VpnState.NO_SERVICE;
		}

		if (vpnStateService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
			return StateMatcher.errorStateMatcher(vpnStateService.getErrorState());
		}

		return StateMatcher.stateMatcher(vpnStateService.getState());
	}

	/**
	 * Only one listener is kept and a new one replaces the old. It is called immediately with the
	 * current state, which is NO_SERVICE if the service is not bound yet.
	 */
	public static void setConnectionStateListener(ConnectionStatusListener listener) {
		connectionStatusListener = listener;
		getVpnState();
	}

	private static final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// After this, calls become no-ops and status reads return NO_SERVICE until the service
			// is bound again.
			vpnStateService = null;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// called when the service is bound only
			vpnStateService = ((VpnStateService.LocalBinder)service).getService();
			vpnStateService.registerListener(vpnStateListener);
			// Adopts a profile the service already holds, so that create and connect compare
			// against what the service is actually using.
			savedVpnProfile = vpnStateService.getProfile();
			if (savedVpnProfile != null) {
				vpnProfile = savedVpnProfile;
			}
			getVpnState();
		}
	};

	/**
	 * Called by ListenerActivity when consent is refused; it has no effect while the service is
	 * unbound.
	 */
	static void setNoPermissionError() {
		if (vpnStateService != null) {
			vpnStateService.setError(VpnStateService.ErrorState.NO_PERMISSION);
		}
	}

	private static boolean isConnected() {
		if (vpnStateService == null) {
			return false;
		}
		return vpnStateService.getState() == VpnStateService.State.CONNECTED ||
				vpnStateService.getState() == VpnStateService.State.CONNECTING;
	}

	private static void connectLibraries() {
		// Below API 18 the dependent libraries are loaded explicitly before androidbridge; from
		// API 18 on only androidbridge is loaded.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			System.loadLibrary("strongswan");
			System.loadLibrary("charon");
			System.loadLibrary("ipsec");
		}
		System.loadLibrary("androidbridge");
	}

	private static void startVpnStateService() {
		Intent vpnServiceStart = new Intent(applicationContext, VpnStateService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the binder then arrives in
		// serviceConnection.
		applicationContext.bindService(vpnServiceStart, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Pushes the state to the listener instead of returning it, and does nothing when no listener
	 * is set.
	 */
	private static void getVpnState() {
		if (connectionStatusListener != null) {
			if (vpnStateService == null) {
				connectionStatusListener.stateChanged(VpnState.NO_SERVICE);
			}
			else if (vpnStateService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
				connectionStatusListener.stateChanged(StateMatcher.errorStateMatcher(vpnStateService.getErrorState()));
			}
			else {
				connectionStatusListener.stateChanged(StateMatcher.stateMatcher(vpnStateService.getState()));
			}
		}
	}

	/**
	 * False when there is no earlier profile. Password, type identifier and selected-apps handling
	 * are dereferenced directly on both profiles, so those must be non-null; create checks
	 * password and type first. Each other field counts as equal when it is null in both profiles
	 * or equal in both.
	 */
	private static boolean profilesTheSame(VpnProfile profileFirst, VpnProfile profileSecond) {
		if (profileFirst == null)
			return false;

		return profileFirst.getPassword().equals(profileSecond.getPassword()) &&
				profileFirst.getVpnType().getIdentifier().equals(profileSecond.getVpnType().getIdentifier()) &&
				(profileFirst.getGateway() == null && profileSecond.getGateway() == null || profileFirst.getGateway() != null && profileSecond.getGateway() != null && profileFirst.getGateway().equals(profileSecond.getGateway())) &&
				(profileFirst.getRemoteId() == null && profileSecond.getRemoteId() == null || profileFirst.getRemoteId() != null && profileSecond.getRemoteId() != null && profileFirst.getRemoteId().equals(profileSecond.getRemoteId())) &&
				(profileFirst.getName() == null && profileSecond.getName() == null || profileFirst.getName() != null && profileSecond.getName() != null && profileFirst.getName().equals(profileSecond.getName())) &&
				(profileFirst.getUserCertificateAlias() == null && profileSecond.getUserCertificateAlias() == null || profileFirst.getUserCertificateAlias() != null && profileSecond.getUserCertificateAlias() != null && profileFirst.getUserCertificateAlias().equals(profileSecond.getUserCertificateAlias())) &&
				(profileFirst.getCertificateAlias() == null && profileSecond.getCertificateAlias() == null || profileFirst.getCertificateAlias() != null && profileSecond.getCertificateAlias() != null && profileFirst.getCertificateAlias().equals(profileSecond.getCertificateAlias())) &&
				(profileFirst.getExcludedSubnets() == null && profileSecond.getExcludedSubnets() == null || profileFirst.getExcludedSubnets() != null && profileSecond.getExcludedSubnets() != null && profileFirst.getExcludedSubnets().equals(profileSecond.getExcludedSubnets())) &&
				(profileFirst.getIncludedSubnets() == null && profileSecond.getIncludedSubnets() == null || profileFirst.getIncludedSubnets() != null && profileSecond.getIncludedSubnets() != null && profileFirst.getIncludedSubnets().equals(profileSecond.getIncludedSubnets())) &&
				(profileFirst.getSelectedApps() == null && profileSecond.getSelectedApps() == null || profileFirst.getSelectedApps() != null && profileSecond.getSelectedApps() != null && profileFirst.getSelectedApps().equals(profileSecond.getSelectedApps())) &&
				(profileFirst.getIkeProposal() == null && profileSecond.getIkeProposal() == null || profileFirst.getIkeProposal() != null && profileSecond.getIkeProposal() != null && profileFirst.getIkeProposal().equals(profileSecond.getIkeProposal())) &&
				(profileFirst.getEspProposal() == null && profileSecond.getEspProposal() == null || profileFirst.getEspProposal() != null && profileSecond.getEspProposal() != null && profileFirst.getEspProposal().equals(profileSecond.getEspProposal())) &&
				(profileFirst.getMTU() == null && profileSecond.getMTU() == null || profileFirst.getMTU() != null && profileSecond.getMTU() != null && profileFirst.getMTU().equals(profileSecond.getMTU())) &&
				(profileFirst.getPort() == null && profileSecond.getPort() == null || profileFirst.getPort() != null && profileSecond.getPort() != null && profileFirst.getPort().equals(profileSecond.getPort())) &&
				(profileFirst.getSplitTunneling() == null && profileSecond.getSplitTunneling() == null || profileFirst.getSplitTunneling() != null && profileSecond.getSplitTunneling() != null && profileFirst.getSplitTunneling().equals(profileSecond.getSplitTunneling())) &&
				(profileFirst.getSelectedAppsHandling().getValue() == null && profileSecond.getSelectedAppsHandling().getValue() == null || profileFirst.getSelectedAppsHandling().getValue() != null && profileSecond.getSelectedAppsHandling().getValue() != null && profileFirst.getSelectedAppsHandling().getValue().equals(profileSecond.getSelectedAppsHandling().getValue())) &&
				(profileFirst.getNATKeepAlive() == null && profileSecond.getNATKeepAlive() == null || profileFirst.getNATKeepAlive() != null && profileSecond.getNATKeepAlive() != null && profileFirst.getNATKeepAlive().equals(profileSecond.getNATKeepAlive())) &&
				(profileFirst.getFlags() == null && profileSecond.getFlags() == null || profileFirst.getFlags() != null && profileSecond.getFlags() != null && profileFirst.getFlags().equals(profileSecond.getFlags()));
	}

	/**
	 * Bridge-level states passed to ConnectionStatusListener and returned by getConnectionStatus;
	 * this class produces NO_SERVICE itself whenever the service is unbound.
	 */
	public enum VpnState {
		DISABLED,
		CREATED,
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
		NO_PERMISSION,
		NO_SERVICE,
		AUTH_FAILED,
		PEER_AUTH_FAILED,
		LOOKUP_FAILED,
		UNREACHABLE,
		GENERIC_ERROR
	}
}
