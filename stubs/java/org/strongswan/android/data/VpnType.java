/* Stand-in for strongSwan's VPN types: only the one the app uses. */
package org.strongswan.android.data;

public enum VpnType {
    IKEV2_EAP
}
