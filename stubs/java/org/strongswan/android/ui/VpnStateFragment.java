/* Stand-in for strongSwan's state fragment: it shows nothing and passes the state and error of
 * the stood-in VpnStateService on to the listeners the app sets. */
package org.strongswan.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.strongswan.android.logic.VpnStateService;

/**
 * Its view is an empty View marked GONE, unlike strongSwan's own state fragment, which inflates a
 * layout showing the profile and connection state.
 */
public class VpnStateFragment extends Fragment implements VpnStateService.VpnStateListener {
    public interface VpnStateListener {
        void onVpnStateChanged(VpnStateService.State state);
    }

    public interface VpnErrorStateListener {
        void onVpnErrorState(VpnStateService.ErrorState errorState);
    }

    private VpnStateListener stateListener;
    private VpnErrorStateListener errorListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setVisibility(View.GONE);
        return view;
    }

    public void setVpnStateListener(VpnStateListener listener) {
        stateListener = listener;
        VpnStateService.registerListener(listener, this);
    }

    public void setVpnErrorStateListener(VpnErrorStateListener listener) {
        errorListener = listener;
        VpnStateService.registerListener(listener, this);
    }

    public void getVPNStatus() {
        stateChanged();
    }

    public void disconnect() {
        VpnStateService.disconnect();
    }

    @Override
    public void stateChanged() {
        if (errorListener != null) errorListener.onVpnErrorState(VpnStateService.getErrorState());
        if (stateListener != null) stateListener.onVpnStateChanged(VpnStateService.getState());
    }

    @Override
    public void onDestroy() {
        VpnStateService.unregisterListener(stateListener, this);
        VpnStateService.unregisterListener(errorListener, this);
        super.onDestroy();
    }
}
