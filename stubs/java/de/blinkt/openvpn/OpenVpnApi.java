/* Stand-in for the OpenVPN for Android engine's API (de.blinkt.openvpn): no tunnel is built.
 * A start with a config reports the states an engine would, as LocalBroadcastManager intents. */
package de.blinkt.openvpn;

import android.content.Context;

import de.blinkt.openvpn.core.OpenVPNService;

public class OpenVpnApi {
    public static void startVpn(Context context, String inlineConfig, String sCountry, String userName, String pw) {
        OpenVPNService.setContext(context);
        if (inlineConfig == null || inlineConfig.trim().isEmpty()) {
            OpenVPNService.setStatus("NOPROCESS");
            return;
        }
        OpenVPNService.setStatus("VPN_GENERATE_CONFIG");
        OpenVPNService.setStatus("CONNECTED");
    }
}
