/* Stand-in for strongSwan's profile control activity: no IKE daemon runs. It finds the profile
 * named by the UUID extra and reports the connection as up, or an error if there is none. */
package org.strongswan.android.ui;

import android.app.Activity;
import android.os.Bundle;

import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;

public class VpnProfileControlActivity extends Activity {
    public static final String START_PROFILE = "org.strongswan.android.action.START_PROFILE";
    public static final String EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (START_PROFILE.equals(getIntent().getAction())) {
            String id = getIntent().getStringExtra(EXTRA_VPN_PROFILE_ID);
            if (id != null && new VpnProfileDataSource(this).open().getVpnProfile(id) != null) {
                VpnStateService.setState(State.CONNECTING, ErrorState.NO_ERROR);
                VpnStateService.setState(State.CONNECTED, ErrorState.NO_ERROR);
            } else {
                VpnStateService.setState(State.DISABLED, ErrorState.GENERIC_ERROR);
            }
        }
        finish();
    }
}
