/*
 * Checks that launching MainActivity replaces the bundled server list with the served one. The
 * test waits until the tokyo1, la1 and seoul1 profiles under filesDir/tmp are non-empty, then
 * expects DataHolder's regions and servers to match that list, with region 2 absent.
 */
package com.jalravan.androidtvapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServerListTest : AppTest() {
    @Test
    fun servedListReplacesTheBundledOneAndItsProfilesAreFetched() {
        val activity = launch<MainActivity>()
        val tmp = File(activity.filesDir, "tmp")
        val published = listOf("tokyo1", "la1", "seoul1").map { File(tmp, "${it}_vpn-provider_example.ovpn") }
        assertTrue(settleUntil { published.all { it.length() > 0 } })
        assertEquals(mapOf(0 to "日本（東京）", 1 to "アメリカ（西海岸）", 3 to "韓国（ソウル）"), DataHolder.regions)
        assertEquals(listOf("seoul1.vpn-provider.example"), DataHolder.servers!![3])
        // Region 3 lists only seoul1, so no seoul2 profile may be written.
        assertEquals(false, File(tmp, "seoul2_vpn-provider_example.ovpn").exists())
    }
}
