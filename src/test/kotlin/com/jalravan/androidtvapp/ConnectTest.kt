/*
 * Exercises connecting and disconnecting on the TV and tablet main screens, over both OpenVPN and
 * IKEv2, under Robolectric with AppTest's StubServers running. Each test picks a protocol by
 * writing both preference flags. It then launches a main screen through launchMain, so the server
 * list and the .ovpn file are in place, and clicks the connect control. After that it feeds engine
 * states straight into OpenVPNService.setStatus or VpnStateService.setState and checks how the
 * screen reacts. setUp resets both engines and the stored login before every test, so no test
 * depends on what ran before it. Every wait goes through settleUntil, which moves both the main
 * looper and real time forward.
 */
package com.jalravan.androidtvapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.strongswan.android.data.VpnProfileDataSource
import org.strongswan.android.logic.VpnStateService
import org.strongswan.android.logic.VpnStateService.ErrorState
import org.strongswan.android.logic.VpnStateService.State
import org.strongswan.android.ui.VpnProfileControlActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConnectTest : AppTest() {
    /**
     * The Robolectric application, used here for preferences and the connectivity service.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The exact toast text that several tests expect when the app gives up on a connection.
     */
    private val failed = "接続に失敗しました。設定より通信方式を変更してください。"

    /**
     * JUnit runs AppTest's startServers before this method.
     */
    @Before
    fun setUp() {
        // A null prepare result means VPN consent is already granted, so clicking connect starts a
        // tunnel with no consent activity in between.
        ShadowVpnService.setPrepareResult(null)
        // Stopping both engines clears any state an earlier test left behind.
        OpenVPNThread.stop()
        VpnStateService.disconnect()
        // The same pair that LoginActivityTest's good login saves.
        DataHolder.setProfileString(app, "username", "sk1234")
        DataHolder.setProfileString(app, "password", "secret1234")
    }

    /**
     * Always writes the two flags as opposites. DataTest shows that both flags off is read back as
     * IKEv2, so a test that wants OpenVPN must set both flags.
     */
    private fun protocol(openVpn: Boolean) {
        DataHolder.setProfileBoolean(app, "OpenVPN", openVpn)
        DataHolder.setProfileBoolean(app, "IKEv2", !openVpn)
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * The TV screen shows its state in the connect button's text, so connected means the label
     * reads the disconnect string.
     */
    private fun Activity.tvConnected() = text(R.id.fid_connectbutton) == getString(R.string.disconnect)
    /**
     * The tablet button is compared by its tag rather than its text, against the same disconnect
     * string.
     */
    private fun Activity.tabletConnected() = findViewById<View>(R.id.fid_connectbutton).tag == getString(R.string.disconnect)
    /**
     * The drawable resource id that Robolectric recorded for the view's background. It lets the
     * tests tell the connected, connecting and idle backgrounds apart.
     */
    private fun Activity.backgroundOf(id: Int) = shadowOf(findViewById<View>(id).background).createdFromResId

    /** Plays the IKEv2 engine's part: the profile control activity the app started. */
    private fun runProfileControl(): String {
        // nextStarted waits up to its default 10 s for the app to start an activity. The !! makes
        // the test fail right here if none was started.
        val intent = nextStarted()!!
        assertEquals(VpnProfileControlActivity::class.java.name, intent.component!!.className)
        // Setting up the profile control activity with the app's own intent makes it act on that
        // intent's profile id.
        Robolectric.buildActivity(VpnProfileControlActivity::class.java, intent).setup()
        // A predicate that never holds simply pumps the looper and real time for 500 ms. This lets
        // the state changes that the control activity causes reach the screen.
        settleUntil(500) { false }
        // The profile id is returned so that a caller can check that a later connect reuses the
        // same profile.
        return intent.getStringExtra(VpnProfileControlActivity.EXTRA_VPN_PROFILE_ID)!!
    }

    @Test
    fun tvOpenVpnConnectsAndDisconnects() {
        protocol(openVpn = true)
        val activity = launchMain<MainActivity>()
        // A non-null prepare result makes the app ask for VPN consent first. The test checks the
        // consent intent by its action and answers RESULT_OK itself.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        activity.click(R.id.fid_connectbutton)
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.net.vpn.PREPARE", consent.intent.action)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertTrue(settleUntil { activity.tvConnected() })
        assertEquals(activity.getString(R.string.disconnect), activity.text(R.id.keyLabel))
        assertEquals(R.drawable.key_locked, shadowOf(activity.findViewById<ImageView>(R.id.keyButton).drawable).createdFromResId)
        assertEquals(R.drawable.bg_connected, activity.backgroundOf(R.id.fid_container))
        // On TV the disconnect here goes through the bottom key control, not the connect button.
        activity.click(R.id.fid_key_bottom)
        assertTrue(settleUntil { !activity.tvConnected() })
        assertEquals(activity.getString(R.string.connect), activity.text(R.id.keyLabel))
        assertEquals(R.drawable.bg_no_connect, activity.backgroundOf(R.id.fid_container))
    }

    @Test
    fun withoutTheOvpnFileNothingStarts() {
        protocol(openVpn = true)
        val activity = launchMain<MainActivity>()
        // Deleting the file that launchMain waited for leaves OpenVPN with nothing to start. After
        // a second of settling, the engine must still report DISCONNECTED and the button must
        // still read connect.
        File(activity.filesDir, "tmp/tokyo1_vpn-provider_example.ovpn").delete()
        activity.click(R.id.fid_connectbutton)
        settleUntil(1000) { false }
        assertEquals("DISCONNECTED", OpenVPNService.getStatus())
        assertEquals(activity.getString(R.string.connect), activity.text(R.id.fid_connectbutton))
    }

    @Test
    fun tabletOpenVpnShowsClockAndAddressWhileConnected() {
        // Registering a camera activity makes the app take its tablet path.
        asTablet()
        protocol(openVpn = true)
        val activity = launchMain<MainActivityTablet>()
        activity.click(R.id.fid_connectbutton)
        // The address field is the first sign of a tablet connection, so the test waits on it
        // rather than on the button.
        assertTrue(settleUntil { activity.text(R.id.textIPAddr) == "127.0.0.1" })
        assertTrue(activity.tabletConnected())
        assertEquals(R.drawable.connect_button_green, activity.backgroundOf(R.id.fid_connectbutton))
        // The clock must show two-digit hours, minutes and seconds while the tunnel is up.
        assertTrue(settleUntil { activity.text(R.id.textClock).matches(Regex("\\d\\d:\\d\\d:\\d\\d")) })
        activity.click(R.id.fid_connectbutton)
        assertTrue(settleUntil { !activity.tabletConnected() })
        // Disconnecting empties the address field and turns the button gray again.
        assertEquals("", activity.text(R.id.textIPAddr))
        assertEquals(R.drawable.connect_button_gray, activity.backgroundOf(R.id.fid_connectbutton))
    }

    @Test
    fun tvIkev2UsesOneProfilePerGatewayWithCurrentCredentials() {
        protocol(openVpn = false)
        val activity = launchMain<MainActivity>()
        activity.click(R.id.fid_connectbutton)
        val uuid = runProfileControl()
        assertTrue(activity.tvConnected())
        assertEquals(R.drawable.bg_connected, activity.backgroundOf(R.id.fid_container))
        activity.click(R.id.fid_connectbutton)
        assertTrue(settleUntil { !activity.tvConnected() })

        // Only the in-memory password changes, not the stored one. This checks that each connect
        // uses DataHolder's current value.
        DataHolder.password = "changed"
        activity.click(R.id.fid_connectbutton)
        // The second connect must reuse the profile found by the gateway host name, with the same
        // id and the new password, rather than add another profile.
        assertEquals(uuid, runProfileControl())
        val profile = VpnProfileDataSource(activity).getVpnProfileByGateway("tokyo1.vpn-provider.example")!!
        assertEquals(uuid, profile.uuid.toString())
        assertEquals("changed", profile.password)
    }

    @Test
    fun tabletIkev2ConnectsAndDisconnects() {
        asTablet()
        protocol(openVpn = false)
        val activity = launchMain<MainActivityTablet>()
        activity.click(R.id.fid_connectbutton)
        runProfileControl()
        assertTrue(activity.tabletConnected())
        activity.click(R.id.fid_connectbutton)
        assertTrue(settleUntil { !activity.tabletConnected() })
    }

    /**
     * Starting point shared by the retry tests: an OpenVPN session that the TV screen already
     * shows as connected.
     */
    private fun connectedOpenVpn(): MainActivity {
        protocol(openVpn = true)
        val activity = launchMain<MainActivity>()
        activity.click(R.id.fid_connectbutton)
        assertTrue(settleUntil { activity.tvConnected() })
        return activity
    }

    private fun connectedOpenVpnTablet(): MainActivityTablet {
        asTablet()
        protocol(openVpn = true)
        val activity = launchMain<MainActivityTablet>()
        activity.click(R.id.fid_connectbutton)
        assertTrue(settleUntil { activity.tabletConnected() })
        return activity
    }

    /**
     * Feeds each status to OpenVPNService in order and allows 200 ms of looper and real time after
     * each one, so every state is handled before the next arrives.
     */
    private fun engineSays(vararg states: String) = states.forEach { OpenVPNService.setStatus(it); settleUntil(200) { false } }

    @Test
    fun openVpnGivesUpOnTheSixthRetry() {
        val activity = connectedOpenVpn()
        // Five retry states in a row still leave the screen connected with no toast. RECONNECTING,
        // NOPROCESS and NONETWORK, with a network present, count alike. The sixth, a NOPROCESS,
        // makes the app give up, show the failure toast and disconnect.
        engineSays("RECONNECTING", "NOPROCESS", "RECONNECTING", "NONETWORK", "RECONNECTING")
        assertTrue(activity.tvConnected())
        assertEquals(0, ShadowToast.shownToastCount())
        engineSays("NOPROCESS")
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
        assertTrue(settleUntil { !activity.tvConnected() })
    }

    @Test
    fun anewPressStartsTheCountAgain() {
        val activity = connectedOpenVpn()
        // Five retries, one short of giving up. A disconnect followed by a fresh connect must
        // reset the count, so five more retries after that still show no toast.
        engineSays("RECONNECTING", "RECONNECTING", "RECONNECTING", "RECONNECTING", "RECONNECTING")
        activity.click(R.id.fid_connectbutton)
        assertTrue(settleUntil { !activity.tvConnected() })
        activity.click(R.id.fid_connectbutton)
        assertTrue(settleUntil { activity.tvConnected() })
        engineSays("RECONNECTING", "RECONNECTING", "RECONNECTING", "RECONNECTING", "RECONNECTING")
        assertEquals(0, ShadowToast.shownToastCount())
        assertTrue(activity.tvConnected())
    }

    /**
     * Three retries, a CONNECTED, then three more. That is six retries in all, enough to give up
     * if they were counted together, but neither run reaches six.
     */
    private val blipsAroundAReconnect = arrayOf("RECONNECTING", "RECONNECTING", "RECONNECTING", "CONNECTED",
        "RECONNECTING", "RECONNECTING", "RECONNECTING")

    @Test
    fun aSuccessfulReconnectStartsTheCountAgain() {
        val activity = connectedOpenVpn()
        engineSays(*blipsAroundAReconnect)
        assertEquals(0, ShadowToast.shownToastCount())
        assertTrue(activity.tvConnected())
    }

    @Test
    fun aSuccessfulReconnectStartsTheCountAgainOnTablet() {
        val activity = connectedOpenVpnTablet()
        engineSays(*blipsAroundAReconnect)
        assertEquals(0, ShadowToast.shownToastCount())
        assertTrue(activity.tabletConnected())
    }

    @Test
    fun openVpnGivesUpAtOnceOnAuthFailureOrNoNetwork() {
        val activity = connectedOpenVpn()
        // AUTH_FAILED gives up on its first occurrence.
        engineSays("AUTH_FAILED")
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
        assertTrue(settleUntil { !activity.tvConnected() })

        activity.click(R.id.fid_connectbutton)
        assertTrue(settleUntil { activity.tvConnected() })
        // With no active network, a single NONETWORK is final. Compare
        // openVpnGivesUpOnTheSixthRetry, where NONETWORK with a network present counted only as
        // one retry.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        engineSays("NONETWORK")
        // Two toasts, one for each time the app gave up in this test.
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(settleUntil { !activity.tvConnected() })
    }

    @Test
    fun disconnectAfterARetryShowsTheFailureOnTablet() {
        val activity = connectedOpenVpnTablet()
        // On the tablet, a DISCONNECTED right after a retry counts as a failure. It shows the
        // toast and an alert dialog, whose title the test compares exactly.
        engineSays("RECONNECTING", "DISCONNECTED")
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
        assertEquals("接続に失敗しました", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertTrue(!activity.tabletConnected())
    }

    @Test
    fun ikev2GivesUpOnTheEleventhError() {
        protocol(openVpn = false)
        val activity = launchMain<MainActivity>()
        activity.click(R.id.fid_connectbutton)
        runProfileControl()
        // Ten UNREACHABLE errors while connecting are tolerated. The NO_ERROR in between does not
        // reset the count, because the very next UNREACHABLE, the eleventh, already gives up.
        repeat(10) { VpnStateService.setState(State.CONNECTING, ErrorState.UNREACHABLE) }
        VpnStateService.setState(State.CONNECTING, ErrorState.NO_ERROR)
        assertEquals(0, ShadowToast.shownToastCount())
        // While the errors are tolerated, the screen keeps its connecting background.
        assertEquals(R.drawable.bg_connecting, activity.backgroundOf(R.id.fid_container))
        VpnStateService.setState(State.CONNECTING, ErrorState.UNREACHABLE)
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
        // Giving up also disables the IKEv2 engine, not just the screen's state.
        assertEquals(State.DISABLED, VpnStateService.getState())
        assertTrue(!activity.tvConnected())
    }

    @Test
    fun changesAreRefusedWhileConnected() {
        val activity = connectedOpenVpn()
        // The server selector, the flag area and the settings key must each answer with the same
        // refusal toast while connected.
        for (id in listOf(R.id.fid_server_buttom, R.id.fid_flagarea, R.id.fid_settings_bottom)) {
            activity.click(id)
            assertEquals("VPN接続中は変更できません", ShadowToast.getTextOfLatestToast())
        }
        // Neither the right drawer nor a SettingsFragment may appear as a result of those clicks.
        assertNotEquals(View.VISIBLE, activity.findViewById<View>(R.id.right_drawer).visibility)
        assertEquals(0, activity.supportFragmentManager.fragments.count { it is SettingsFragment })
    }

    @Test
    fun userSwitchStopsTheTunnelAsMainCloses() {
        protocol(openVpn = true)
        val activity = launchMain<MainActivity>()
        // Keeps the controller so the test can drive the activity's teardown itself.
        val controller = launched.last()
        activity.click(R.id.fid_connectbutton)
        assertTrue(settleUntil { activity.tvConnected() })
        activity.click(R.id.menu_user_layout)
        settleUntil(500) { false }
        activity.click(R.id.loginButton)
        assertEquals(LoginActivity::class.java.name, nextStarted()?.component?.className)
        assertTrue(activity.isFinishing)
        // The engine is only checked after pause, stop and destroy, so the tunnel must be stopped
        // as the main screen is torn down.
        controller.pause().stop().destroy()
        assertEquals("DISCONNECTED", OpenVPNService.getStatus())
    }
}
