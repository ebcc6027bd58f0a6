/* Stand-in for strongSwan's VPN state service: no IKE daemon runs; it keeps the state and error
 * of the (stood-in) connection for the process and tells its listeners of each change. */
package org.strongswan.android.logic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class VpnStateService {
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        GENERIC_ERROR,
        PASSWORD_MISSING,
        CERTIFICATE_UNAVAILABLE,
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    private static State state = State.DISABLED;
    private static ErrorState errorState = ErrorState.NO_ERROR;
    /** One listener per owner: a newer one for the same owner replaces the older. */
    private static final Map<Object, VpnStateListener> listeners = new LinkedHashMap<>();

    public static State getState() {
        return state;
    }

    public static ErrorState getErrorState() {
        return errorState;
    }

    public static void registerListener(Object owner, VpnStateListener listener) {
        listeners.put(owner, listener);
    }

    public static void unregisterListener(Object owner, VpnStateListener listener) {
        listeners.remove(owner, listener);
    }

    public static void setState(State newState, ErrorState newError) {
        state = newState;
        errorState = newError;
        for (VpnStateListener listener : new ArrayList<>(listeners.values())) {
            listener.stateChanged();
        }
    }

    public static void disconnect() {
        setState(State.DISABLED, ErrorState.NO_ERROR);
    }
}
