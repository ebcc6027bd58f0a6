/*
 * Covers the main screen's controls other than connecting: the region list, both menus, the
 * version and settings fragments, auto-connect and the user switch. The click helper lets 400 ms
 * of looper and real time pass after each click, so transactions and animations are done before
 * the next assertion. Tests that need the server list use launchMain, while the menu and fragment
 * tests use plain launch. Stored DataHolder preferences carry state from one screen to the next,
 * which the region and settings tests rely on.
 */
package com.jalravan.androidtvapp

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.strongswan.android.ui.VpnProfileControlActivity

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { settleUntil(400) { false } }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun regionRowsSetTheFlagAndAreReadBackAtTheNextStart() {
        val activity = launchMain<MainActivity>()
        activity.click(R.id.fid_flagarea)
        activity.click(R.id.fid_flagarea)
        val parent = activity.findViewById<LinearLayout>(R.id.flgParentLayout)
        // Child 0 of the list is not a region row, so rows start at index 1. Each row's tag is its
        // region number, child 0 is its flag and child 1 is its name.
        val rows = (1 until parent.childCount).map { parent.getChildAt(it) as LinearLayout }
        assertEquals(listOf(0, 1, 3), rows.map { it.tag })
        assertEquals(listOf("日本（東京）", "アメリカ（西海岸）", "韓国（ソウル）"), rows.map { (it.getChildAt(1) as TextView).text })
        // The third row has tag 3 and the flag drawable flg3.
        assertEquals(R.drawable.flg3, shadowOf(rows[2].getChildAt(0).background).createdFromResId)
        rows[2].performClick()
        settleUntil(400) { false }
        assertEquals("韓国（ソウル）", activity.text(R.id.textFlag))
        // Choosing a row leaves only the first child in the list and stores 3 as the region.
        assertEquals(1, parent.childCount)
        assertEquals(3, DataHolder.getProfileInt(app, "region", 0))

        // A new tablet screen reads the saved region when it starts, so its flag image must be
        // flg3.
        val next = launch<MainActivityTablet>()
        assertEquals(R.drawable.flg3, shadowOf(next.findViewById<ImageView>(R.id.imageFlag).drawable).createdFromResId)
        next.click(R.id.fid_server_buttom)
        // On the tablet the list has one row for every entry in DataHolder.regions, plus the same
        // first child.
        assertEquals(1 + DataHolder.regions!!.size, next.findViewById<LinearLayout>(R.id.flgParentLayout).childCount)
    }

    @Test
    fun tvMenuOpensWithItsFocusMapAndCloses() {
        val activity = launch<MainActivity>()
        activity.click(R.id.fid_menubutton)
        // Opening the menu makes its items focusable and moves down-focus from the user item to
        // settings.
        assertTrue(activity.visible(R.id.left_drawer) && activity.visible(R.id.drawer_bg))
        val user = activity.findViewById<View>(R.id.menu_user_layout)
        assertTrue(user.isFocusable)
        assertEquals(R.id.menu_settings_layout, user.nextFocusDownId)
        activity.click(R.id.menu_close_layout)
        // Closing the menu makes the items unfocusable again and points the user item's down-focus
        // back at itself.
        assertFalse(activity.visible(R.id.drawer_bg))
        assertFalse(user.isFocusable)
        assertEquals(R.id.menu_user_layout, user.nextFocusDownId)
        val drawer = activity.findViewById<View>(R.id.left_drawer)
        // The closed drawer sits one full width to the left of its place.
        assertEquals(-drawer.width.toFloat(), drawer.translationX)
    }

    @Test
    fun tabletMenuDisablesTheButtonsUntilTheBackgroundIsTouched() {
        asTablet()
        val activity = launch<MainActivityTablet>()
        activity.click(R.id.fid_menubutton)
        assertTrue(activity.visible(R.id.left_drawer))
        // The tablet menu disables the connect button until the background behind the drawer is
        // touched.
        assertFalse(activity.findViewById<View>(R.id.fid_connectbutton).isEnabled)
        activity.click(R.id.drawer_bg)
        assertFalse(activity.visible(R.id.drawer_bg))
        assertTrue(activity.findViewById<View>(R.id.fid_connectbutton).isEnabled)
    }

    @Test
    fun versionShowsTheVersionName() {
        val activity = launch<MainActivity>()
        activity.click(R.id.menu_version_layout)
        // The version fragment must show the expected version name and disable the menu button
        // while it is open.
        assertEquals("1.0.0", activity.text(R.id.textVersion))
        assertFalse(activity.findViewById<View>(R.id.fid_menubutton).isEnabled)
        activity.click(R.id.closeButton)
        // closeButton re-enables the menu button and removes the fragment.
        assertTrue(activity.findViewById<View>(R.id.fid_menubutton).isEnabled)
        assertEquals(0, activity.supportFragmentManager.fragments.count { it is VersionFragment })
    }

    @Test
    fun settingsShowSaveAndCloseWithoutSaving() {
        DataHolder.setProfileBoolean(app, "OpenVPN", true)
        DataHolder.setProfileBoolean(app, "IKEv2", false)
        val activity = launch<MainActivity>()
        activity.click(R.id.fid_settings_bottom)
        val openVpn = activity.findViewById<CompoundButton>(R.id.radioButtonOpenVPN)
        assertTrue(openVpn.isChecked)
        assertFalse(activity.findViewById<CompoundButton>(R.id.switchAppStartConnect).isChecked)
        // Checking IKEv2 and then closing with closebutton discards the change, so both the label
        // and the stored flag stay OpenVPN.
        activity.findViewById<CompoundButton>(R.id.radioButtonIKEv2).isChecked = true
        activity.click(R.id.closebutton)
        assertEquals("OpenVPN", activity.text(R.id.textVPNKind))
        assertTrue(DataHolder.getProfileBoolean(app, "OpenVPN", false))

        // The second opening goes through the menu's settings item. Saving there writes all three
        // flags, updates the label and removes the fragment.
        activity.click(R.id.menu_settings_layout)
        activity.findViewById<CompoundButton>(R.id.radioButtonIKEv2).isChecked = true
        activity.findViewById<CompoundButton>(R.id.switchAppStartConnect).isChecked = true
        activity.click(R.id.settingsSaveButton)
        assertEquals("IKEv2", activity.text(R.id.textVPNKind))
        assertFalse(DataHolder.getProfileBoolean(app, "OpenVPN", true))
        assertTrue(DataHolder.getProfileBoolean(app, "IKEv2", false))
        assertTrue(DataHolder.getProfileBoolean(app, "AppStart", false))
        assertEquals(0, activity.supportFragmentManager.fragments.count { it is SettingsFragment })
    }

    @Test
    fun autoConnectStartsOnceTheListIsParsed() {
        DataHolder.setProfileBoolean(app, "AppStart", true)
        launch<MainActivity>()
        // With AppStart on, the app starts the IKEv2 profile control activity by itself with no
        // click. It has to wait until the server list is parsed.
        val started = nextStarted()!!
        assertEquals(VpnProfileControlActivity::class.java.name, started.component!!.className)
        // The chosen host must belong to the first server group, and it is the host whose .ovpn
        // file launchMain waits for.
        assertTrue(DataHolder.servers!![0]!!.contains(DataHolder.hostChoice))
        assertEquals("tokyo1.vpn-provider.example", DataHolder.hostChoice)
    }

    @Test
    fun userSwitchClearsThePairAndOpensTheLoginScreen() {
        DataHolder.setProfileString(app, "username", "sk1234")
        // Sets both the stored and the in-memory username. The switch screen must prefill the
        // field with it.
        DataHolder.username = "sk1234"
        asTablet()
        val activity = launch<MainActivityTablet>()
        activity.click(R.id.menu_user_layout)
        assertEquals("sk1234", (activity.findViewById<TextView>(R.id.editTextUsername)).text.toString())
        activity.click(R.id.loginButton)
        assertEquals(LoginActivityTablet::class.java.name, nextStarted()?.component?.className)
        // The default of x proves that the key is stored as an empty string, not just absent.
        assertEquals("", DataHolder.getProfileString(app, "username", "x"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun userSwitchCloseReturnsToMain() {
        val activity = launch<MainActivity>()
        activity.click(R.id.menu_user_layout)
        activity.click(R.id.closeButton)
        // Closing the user switch restarts the TV main screen and finishes the current one.
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        assertTrue(activity.isFinishing)
    }
}
