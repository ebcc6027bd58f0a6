/* Stand-in for strongSwan's VPN profile bean, with the fields the app sets. */
package org.strongswan.android.data;

import java.util.UUID;

public class VpnProfile {
    /**
     * Only the disabled mode exists here; strongSwan's enum also has modes that exclude the
     * selected apps or include only them.
     */
    public enum SelectedAppsHandling {
        SELECTED_APPS_DISABLE
    }

    private String name, gateway, username, password, localId, remoteId;
    private VpnType vpnType;
    private UUID uuid;
    private Integer flags;
    private SelectedAppsHandling selectedAppsHandling;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getGateway() { return gateway; }
    public void setGateway(String gateway) { this.gateway = gateway; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getLocalId() { return localId; }
    public void setLocalId(String localId) { this.localId = localId; }
    public String getRemoteId() { return remoteId; }
    public void setRemoteId(String remoteId) { this.remoteId = remoteId; }
    public VpnType getVpnType() { return vpnType; }
    public void setVpnType(VpnType vpnType) { this.vpnType = vpnType; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Integer getFlags() { return flags; }
    public void setFlags(Integer flags) { this.flags = flags; }
    public SelectedAppsHandling getSelectedAppsHandling() { return selectedAppsHandling; }
    public void setSelectedAppsHandling(SelectedAppsHandling handling) { this.selectedAppsHandling = handling; }
}
