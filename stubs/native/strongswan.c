/* Stand-in for strongSwan's native library libstrongswan.so: the app only loads it
 * (System.loadLibrary("strongswan")); the IKEv2 engine itself is stood in for in Java. */
