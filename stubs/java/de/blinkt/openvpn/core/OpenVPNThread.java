/* Stand-in for the OpenVPN engine's worker thread: stop() ends the (stood-in) tunnel. */
package de.blinkt.openvpn.core;

public class OpenVPNThread {
    public static void stop() {
        OpenVPNService.setStatus("DISCONNECTED");
    }
}
