/* Stand-in for strongSwan's profile store: the profiles are kept in memory for the process,
 * shared by every instance, as the database would be. */
package org.strongswan.android.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VpnProfileDataSource {
    private static final List<VpnProfile> profiles = new ArrayList<>();

    public VpnProfileDataSource(Context context) {
    }

    public VpnProfileDataSource open() {
        return this;
    }

    public void close() {
    }

    public VpnProfile insertProfile(VpnProfile profile) {
        synchronized (profiles) {
            profiles.add(profile);
        }
        return profile;
    }

    /**
     * Writes nothing: only a profile object already inserted counts as updated. strongSwan's store
     * writes the changed fields to its database.
     */
    public boolean updateVpnProfile(VpnProfile profile) {
        synchronized (profiles) {
            return profiles.contains(profile);
        }
    }

    public VpnProfile getVpnProfile(String uuid) {
        synchronized (profiles) {
            for (VpnProfile p : profiles) {
                if (p.getUUID() != null && p.getUUID().toString().equals(uuid)) return p;
            }
        }
        return null;
    }

    public VpnProfile getVpnProfileByGateway(String gateway) {
        synchronized (profiles) {
            for (VpnProfile p : profiles) {
                if (gateway.equals(p.getGateway())) return p;
            }
        }
        return null;
    }

}
