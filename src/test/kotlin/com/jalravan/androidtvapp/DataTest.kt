/*
 * Checks TLogger's file output and how DataHolder.readPreferences repairs a pair of protocol flags
 * that are both off, without launching any screen.
 */
package com.jalravan.androidtvapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @Test
    fun loggerWritesStampedLinesWithOneBomOnlyAfterInit() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "log")
        // With a null path the logger writes nothing, and the log directory is not created.
        TLogger.set_logPath(null)
        TLogger.writeln("before")
        assertFalse(dir.exists())
        TLogger.Init(dir.path, "app.log")
        TLogger.writeln("first")
        TLogger.writeln("second")
        val lines = File(dir, "app.log").readText().split("\n")
        // Only the first line starts with the byte order mark. Each line is a timestamp, a colon
        // and the text, and the trailing newline leaves an empty last element after the split.
        assertTrue(lines[0].matches(Regex("\uFEFF\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d:first")))
        assertTrue(lines[1].matches(Regex("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d:second")))
        assertEquals("", lines[2])
        // Turning the logger off again keeps later tests from writing to this file.
        TLogger.set_logPath(null)
    }

    @Test
    fun bothProtocolsOffTurnsIkev2BackOnAndSavesIt() {
        val app = RuntimeEnvironment.getApplication()
        DataHolder.setProfileBoolean(app, "OpenVPN", false)
        DataHolder.setProfileBoolean(app, "IKEv2", false)
        // Both flags off must come back as IKEv2 on, and that value must also be saved to the
        // preferences.
        DataHolder.readPreferences(app)
        assertTrue(DataHolder.isIKEv2)
        assertFalse(DataHolder.isOpenVPN)
        assertTrue(DataHolder.getProfileBoolean(app, "IKEv2", false))
    }
}
