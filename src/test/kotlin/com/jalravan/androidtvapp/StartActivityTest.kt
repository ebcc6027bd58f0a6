package com.jalravan.androidtvapp

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    @Test
    fun routesToLoginWhenAuthenticationFails() {
        val start = launch<StartActivity>()
        assertEquals(LoginActivity::class.java.name, nextStarted()?.component?.className)
        assert(start.isFinishing)
    }
}
