/*
 * Stand-in for strongSwan's VpnProfile, which no registry serves: written from its callers. A
 * profile is identified by its UUID, which travels in the bundle as "_uuid", so the profile that
 * CharonVpnService rebuilds from the bundle equals the one it was written from.
 */
package org.strongswan.android.data;

import android.os.Bundle;

import java.util.UUID;

public class VpnProfile {

	public enum SelectedAppsHandling {
		SELECTED_APPS_DISABLE, SELECTED_APPS_EXCLUDE, SELECTED_APPS_ONLY;

		public Integer getValue() {
			return ordinal();
		}
	}

	private UUID mUUID = UUID.randomUUID();
	private VpnType mVpnType;
	private String mName, mGateway, mUsername, mPassword, mCertificate, mUserCertificate, mLocalId,
			mRemoteId, mExcludedSubnets, mIncludedSubnets, mSelectedApps, mIkeProposal, mEspProposal;
	private Integer mMTU, mPort, mSplitTunneling, mNATKeepAlive, mFlags;
	private SelectedAppsHandling mSelectedAppsHandling = SelectedAppsHandling.SELECTED_APPS_DISABLE;

	public VpnProfile() {
	}

	/**
	 * Rebuilds a profile from the keys that VpnBridge.create writes.
	 */
	public VpnProfile(Bundle bundle) {
		mUUID = UUID.fromString(bundle.getString("_uuid"));
		mVpnType = VpnType.fromIdentifier(bundle.getString("vpn_type"));
		mName = bundle.getString("name");
		mGateway = bundle.getString("gateway");
		mUsername = bundle.getString("username");
		mPassword = bundle.getString("password");
		mCertificate = bundle.getString("certificate");
		mUserCertificate = bundle.getString("user_certificate");
		mLocalId = bundle.getString("local_id");
		mRemoteId = bundle.getString("remote_id");
		mExcludedSubnets = bundle.getString("excluded_subnets");
		mIncludedSubnets = bundle.getString("included_subnets");
		mSelectedApps = bundle.getString("selected_apps_list");
		mIkeProposal = bundle.getString("ike_proposal");
		mEspProposal = bundle.getString("esp_proposal");
		mMTU = (Integer) bundle.get("mtu");
		mPort = (Integer) bundle.get("port");
		mSplitTunneling = (Integer) bundle.get("split_tunneling");
		mSelectedAppsHandling = SelectedAppsHandling.values()[bundle.getInt("selected_apps")];
		mNATKeepAlive = (Integer) bundle.get("nat_keepalive");
		mFlags = (Integer) bundle.get("flags");
	}

	public UUID getUUID() { return mUUID; }
	public VpnType getVpnType() { return mVpnType; }
	public void setVpnType(VpnType vpnType) { mVpnType = vpnType; }
	public String getName() { return mName; }
	public String getGateway() { return mGateway; }
	public void setGateway(String gateway) { mGateway = gateway; }
	public String getUsername() { return mUsername; }
	public void setUsername(String username) { mUsername = username; }
	public String getPassword() { return mPassword; }
	public void setPassword(String password) { mPassword = password; }
	public String getCertificateAlias() { return mCertificate; }
	public String getUserCertificateAlias() { return mUserCertificate; }
	public String getLocalId() { return mLocalId; }
	public String getRemoteId() { return mRemoteId; }
	public void setRemoteId(String remoteId) { mRemoteId = remoteId; }
	public String getExcludedSubnets() { return mExcludedSubnets; }
	public String getIncludedSubnets() { return mIncludedSubnets; }
	public String getSelectedApps() { return mSelectedApps; }
	public String getIkeProposal() { return mIkeProposal; }
	public String getEspProposal() { return mEspProposal; }
	public Integer getMTU() { return mMTU; }
	public Integer getPort() { return mPort; }
	public void setPort(Integer port) { mPort = port; }
	public Integer getSplitTunneling() { return mSplitTunneling; }
	public SelectedAppsHandling getSelectedAppsHandling() { return mSelectedAppsHandling; }
	public Integer getNATKeepAlive() { return mNATKeepAlive; }
	public Integer getFlags() { return mFlags; }

	@Override
	public boolean equals(Object other) {
		return other instanceof VpnProfile && mUUID.equals(((VpnProfile) other).mUUID);
	}

	@Override
	public int hashCode() {
		return mUUID.hashCode();
	}
}
