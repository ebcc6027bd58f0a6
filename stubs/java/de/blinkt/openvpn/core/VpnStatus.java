/* Stand-in for the OpenVPN engine's status log: the stand-in keeps no log file. */
package de.blinkt.openvpn.core;

import java.io.File;

public class VpnStatus {
    public static void initLogCache(File cacheDir) {
    }
}
