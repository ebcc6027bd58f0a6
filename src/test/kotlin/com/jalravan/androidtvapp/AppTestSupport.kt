package com.jalravan.androidtvapp

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.MediaStore
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper (and its clock) while background work finishes, until [done] holds.
 * Each 50 ms step is also waited for in real time, so slow network work gets the whole timeout.
 */
fun settleUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
    repeat((timeoutMs / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}

/** The next activity the app started, waiting for it as the app's background work finishes. */
fun nextStarted(timeoutMs: Long = 10000): Intent? {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var intent: Intent? = null
    settleUntil(timeoutMs) { intent = app.nextStartedActivity; intent != null }
    return intent
}

/** Makes the device a Fire tablet: a camera activity is registered (and it is no TV). */
fun asTablet() {
    val camera = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "com.example.camera.Capture" }
    }
    shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
}

val launched = mutableListOf<ActivityController<out Activity>>()

inline fun <reified T : Activity> launch(intent: Intent? = null): T =
    Robolectric.buildActivity(T::class.java, intent).setup().also { launched.add(it) }.get()

/** Starts a main screen and waits until the served list is in and the chosen server's .ovpn file is fetched. */
inline fun <reified T : Activity> launchMain(): T {
    val activity = launch<T>()
    val ovpn = java.io.File(activity.filesDir, "tmp/tokyo1_vpn-provider_example.ovpn")
    org.junit.Assert.assertTrue(settleUntil { ovpn.length() > 0 })
    return activity
}

/** Runs with the stand-in servers up, and closes the activities a test launched when it ends. */
abstract class AppTest {
    @Before
    fun startServers() = StubServers.start()

    @After
    fun closeActivities() {
        launched.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
    }
}

/** The stand-in servers (stubs/server/StubServers.java) in their own process, one for the test run. */
object StubServers {
    private var process: Process? = null
    val output: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun start() {
        if (process?.isAlive == true) return
        val java = System.getProperty("java.home") + "/bin/java"
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "StubServers", "stubs/server", "target/stubs.p12")
            .redirectErrorStream(true).start()
        process = p
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        Thread {
            p.inputStream.bufferedReader().forEachLine { output.add(it) }
        }.apply { isDaemon = true }.start()
        waitForLine("ready")
    }

    /** Sends "smtp stop" or "smtp start" and waits until it is done. */
    fun command(line: String) {
        process!!.outputStream.apply { write("$line\n".toByteArray()); flush() }
        waitForLine("done $line")
    }

    fun waitForLine(text: String, tries: Int = 300): Boolean {
        repeat(tries) {
            if (synchronized(output) { output.any { it.contains(text) } }) return true
            Thread.sleep(50)
        }
        throw AssertionError("stand-in servers did not print \"$text\": $output")
    }
}
