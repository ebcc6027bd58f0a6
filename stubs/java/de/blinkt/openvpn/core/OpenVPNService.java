/* Stand-in for the OpenVPN engine's service: it keeps the tunnel state and broadcasts each
 * change as the app expects it: LocalBroadcastManager intent "connectionState", extra "state". */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OpenVPNService {
    private static String status = "DISCONNECTED";
    private static Context context;

    public static String getStatus() {
        return status;
    }

    public static void setContext(Context c) {
        context = c.getApplicationContext();
    }

    public static void setStatus(String state) {
        status = state;
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("connectionState").putExtra("state", state));
        }
    }
}
