/*
 * Tests the login form: names that fail the form's check, a wrong password, a good pair that is
 * saved and opens the matching main screen, and the help fragment. Each test fills both fields and
 * presses login through the login helper, with AppTest's StubServers running.
 */
package com.jalravan.androidtvapp

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : AppTest() {
    private fun login(activity: android.app.Activity, username: String, password: String) {
        activity.findViewById<EditText>(R.id.editTextUsername).setText(username)
        activity.findViewById<EditText>(R.id.editTextPassword).setText(password)
        activity.findViewById<View>(R.id.loginButton).performClick()
    }

    private fun visible(activity: android.app.Activity, id: Int) =
        activity.findViewById<TextView>(id).visibility == View.VISIBLE

    @Test
    fun badNamesShowTheNameErrorAndSendNothing() {
        val activity = launch<LoginActivity>()
        // Both names must show the name error. No activity may start, and no username may be
        // stored.
        for (name in listOf("sk", "ab1234")) {
            login(activity, name, "secret1234")
            settleUntil(1000) { false }
            // The name is passed as the assertion message, so a failure shows which name was
            // accepted.
            assertEquals(name, true, visible(activity, R.id.textUserNameErr))
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
            assertEquals("", DataHolder.getProfileString(activity, "username", ""))
        }
    }

    @Test
    fun wrongPasswordShowsTheAuthError() {
        val activity = launch<LoginActivity>()
        login(activity, "sk1234", "wrong")
        // Waits for the auth error without asserting the result; the next lines make the checks.
        settleUntil { visible(activity, R.id.textAuthErr) }
        // A name that passes the form's check must not show the name error, even though the login
        // fails.
        assertEquals(false, visible(activity, R.id.textUserNameErr))
        assertEquals(true, visible(activity, R.id.textAuthErr))
    }

    @Test
    fun goodPairIsSavedAndOpensMain() {
        val activity = launch<LoginActivity>()
        login(activity, "sk1234", "secret1234")
        // nextStarted waits until the check finishes and the main screen is started.
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        assertEquals("sk1234", DataHolder.getProfileString(activity, "username", ""))
        assertEquals("secret1234", DataHolder.getProfileString(activity, "password", ""))
        // The login screen finishes itself once the pair is saved.
        assertEquals(true, activity.isFinishing)
    }

    @Test
    fun tabletGoodPairOpensTabletMain() {
        asTablet()
        val activity = launch<LoginActivityTablet>()
        // Uses a different valid-looking pair, and the tablet login screen must open the tablet
        // main screen.
        login(activity, "sk5678", "pass5678")
        assertEquals(MainActivityTablet::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun questionMarkShowsTheHelpUntilClosed() {
        val activity = launch<LoginActivity>()
        activity.findViewById<View>(R.id.fid_question).performClick()
        // Settling lets the fragment transaction commit before the fragments are counted.
        settleUntil(300) { false }
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is UserPassFragment })
        // The help's closeButton must remove the fragment again.
        activity.findViewById<View>(R.id.closeButton).performClick()
        settleUntil(300) { false }
        assertEquals(0, activity.supportFragmentManager.fragments.count { it is UserPassFragment })
    }
}
