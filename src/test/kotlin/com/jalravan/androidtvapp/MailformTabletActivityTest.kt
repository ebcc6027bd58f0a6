/*
 * Sends the tablet inquiry form through the StubServers' mail server and checks both outcomes. On
 * success, the mail's lines reach the server and the form returns to the tablet main screen. On
 * failure, a dialog appears and the form stays usable. The send helper fills both fields and
 * presses next.
 */
package com.jalravan.androidtvapp

import android.app.AlertDialog
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MailformTabletActivityTest : AppTest() {
    /**
     * Every test here runs with the device set up as a tablet.
     */
    @Before
    fun tablet() = asTablet()

    private fun send(address: String, body: String): MailformTabletActivity {
        val activity = launch<MailformTabletActivity>()
        activity.findViewById<EditText>(R.id.fid_mailaddr).setText(address)
        activity.findViewById<EditText>(R.id.fid_mail_body).setText(body)
        activity.findViewById<android.view.View>(R.id.fid_next_button).performClick()
        return activity
    }

    @Test
    fun mailReachesTheServerAndTheFormReturnsToMain() {
        val activity = send("user@example.com", "つながりません 42")
        assertEquals(MainActivityTablet::class.java.name, nextStarted()?.component?.className)
        assertEquals("送信完了しました。", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        // waitForLine throws if the server has not printed the line within 300 tries of 50 ms.
        StubServers.waitForLine("返信先メールアドレス：user@example.com")
        StubServers.waitForLine("お問い合わせ内容：つながりません 42")
        StubServers.waitForLine("mail to: inquiry@mail-service.example")
    }

    @Test
    fun failedSendShowsTheDialogAndEnablesTheForm() {
        // Stopping SMTP makes the send fail. The finally block starts it again, because the server
        // process is shared by the whole test run.
        StubServers.command("smtp stop")
        try {
            val activity = send("user@example.com", "body")
            assertTrue(settleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
            assertEquals("送信失敗しました", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
            // After the failure, both the address field and the next button must be enabled again.
            assertTrue(activity.findViewById<EditText>(R.id.fid_mailaddr).isEnabled)
            assertTrue(activity.findViewById<android.view.View>(R.id.fid_next_button).isEnabled)
        } finally {
            StubServers.command("smtp start")
        }
    }
}
