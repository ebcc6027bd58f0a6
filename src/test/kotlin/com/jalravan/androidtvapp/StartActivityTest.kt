/*
 * Checks how StartActivity routes on a stored username and password. routeWith stores the pair
 * through DataHolder, launches StartActivity, reads the class of the next started activity and
 * requires StartActivity to be finishing. sk1234/secret1234 must lead to MainActivity, and the
 * same user with a wrong password to LoginActivity.
 */
package com.jalravan.androidtvapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartActivityTest : AppTest() {
    private fun routeWith(username: String, password: String): String? {
        val app = RuntimeEnvironment.getApplication()
        DataHolder.setProfileString(app, "username", username)
        DataHolder.setProfileString(app, "password", password)
        val start = launch<StartActivity>()
        val next = nextStarted()?.component?.className
        assertTrue(start.isFinishing)
        return next
    }

    @Test
    fun storedGoodPairRoutesToMain() {
        assertEquals(MainActivity::class.java.name, routeWith("sk1234", "secret1234"))
    }

    @Test
    fun storedBadPairRoutesToLogin() {
        assertEquals(LoginActivity::class.java.name, routeWith("sk1234", "wrong"))
    }
}
