/*
 * Drives the tablet screens under Robolectric, with asTablet() run before each test. It covers the
 * links between the login, forgotten-password, manual, support and mail-form pages, each judged by
 * the class of the next started activity and often by the source screen finishing. It also covers
 * the manual's back button following the WebView's history, the mail form's refusal dialogs, and
 * the wallpaper resource picked by orientation and connection state. startedClass takes one queued
 * start per call, so every expected start needs its own call.
 */
package com.jalravan.androidtvapp

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TabletPagesTest : AppTest() {
    @Before
    fun tablet() = asTablet()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Takes one start off the application's queue of started activities, so a later call does not
     * see the same start again; gives null when none is queued.
     */
    private fun startedClass() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className
    /**
     * Gives the resource id that fid_container's background drawable was created from, as recorded
     * by its shadow, so tests can compare it with R.drawable ids.
     */
    private fun Activity.wall() = shadowOf(findViewById<View>(R.id.fid_container).background).createdFromResId

    @Test
    fun forgetPasswordOpensFromLoginLoadsItsPageAndGoesBack() {
        // Both the text link and the image link must open the page; each pass launches a fresh
        // login screen because the previous one is finishing.
        for (link in listOf(R.id.textViewForgetUserPass, R.id.imageViewForgetUserPass)) {
            val login = launch<LoginActivityTablet>()
            login.click(link)
            assertEquals(ForgetPasswordTabletActivity::class.java.name, startedClass())
            assertTrue(login.isFinishing)
        }
        // Both fid_closearea and fid_close_button must lead back to the tablet login.
        for (close in listOf(R.id.fid_closearea, R.id.fid_close_button)) {
            val activity = launch<ForgetPasswordTabletActivity>()
            // The URL must already be loaded by the time launch returns, before any click.
            assertEquals("https://www.vpn-service.example/support/vpn/manual/more/detail07.html",
                shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            activity.click(close)
            assertEquals(LoginActivityTablet::class.java.name, startedClass())
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun manualShowsBackOnlyWhenThePageCanGoBack() {
        val activity = launch<ManualTroubleActivityTablet>()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val back = activity.findViewById<View>(R.id.fid_goback_button)
        // Makes the shadow WebView run the client's page-load callbacks on each loadUrl; the
        // visibility checks below rest on those callbacks running.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl("https://manual.example/support/vpn/manual_firetablet/index.html")
        // The condition is always false, so this just spends the whole budget of 100, letting the
        // callbacks run before the assertion.
        settleUntil(100) { false }
        // Nothing has yet allowed going back, so after the first page the back button must stay
        // invisible.
        assertEquals(View.INVISIBLE, back.visibility)
        // Only once canGoBack is forced true may the next page load show the button, so visibility
        // must follow canGoBack at page load.
        shadowOf(webView).setCanGoBack(true)
        webView.loadUrl("https://manual.example/support/vpn/manual_firetablet/page2.html")
        settleUntil(100) { false }
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        // One press must call goBack exactly once.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        activity.click(R.id.fid_closearea)
        assertEquals(MainActivityTablet::class.java.name, startedClass())
    }

    @Test
    fun supportClosesToMainOrGoesOnToTheMailForm() {
        // Each launch builds a fresh support screen: close must lead to the tablet main screen,
        // and next to the mail form.
        launch<SupportActivityTablet>().click(R.id.fid_close_button)
        assertEquals(MainActivityTablet::class.java.name, startedClass())
        launch<SupportActivityTablet>().click(R.id.fid_next_button)
        assertEquals(MailformTabletActivity::class.java.name, startedClass())
    }

    @Test
    fun mailFormChecksShowTheirDialogAndSendNothing() {
        // Each case pairs (address, body) with the expected dialog text. The cases are an empty
        // address, an empty body, and an address with no dot after the @. The last is refused with
        // the same "please enter the reply-to address" message as an empty one.
        val cases = listOf(
            "" to "body" to "返信先メールアドレスを入力してください",
            "user@example.com" to "" to "お問い合わせ内容を入力してください",
            "user@example" to "body" to "返信先メールアドレスを入力してください",
        )
        // input is the (address, body) pair: first goes into the address field and second into the
        // body.
        for ((input, message) in cases) {
            val activity = launch<MailformTabletActivity>()
            activity.findViewById<EditText>(R.id.fid_mailaddr).setText(input.first)
            activity.findViewById<EditText>(R.id.fid_mail_body).setText(input.second)
            activity.click(R.id.fid_next_button)
            assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
            // After a refused check, the next button must be enabled again so the user can retry.
            assertTrue(activity.findViewById<View>(R.id.fid_next_button).isEnabled)
            // The wait lets any delayed send or screen change get queued; none may have started an
            // activity.
            settleUntil(500) { false }
            assertNull(startedClass())
        }
    }

    @Test
    fun wallpaperFollowsOrientationAndConnection() {
        // Qualifiers set before the build apply to the new activity, so the login screen must
        // start with the portrait no-connection wallpaper.
        RuntimeEnvironment.setQualifiers("+port")
        val controller = Robolectric.buildActivity(LoginActivityTablet::class.java).setup()
        assertEquals(R.drawable.bg_no_connect_tabl_portrait, controller.get().wall())
        RuntimeEnvironment.setQualifiers("+land")
        // The landscape configuration is handed to the running screen; controller.get() then gives
        // the activity after the change, which must show the landscape wallpaper.
        controller.configurationChange(RuntimeEnvironment.getApplication().resources.configuration)
        assertEquals(R.drawable.bg_no_connect_tabl, controller.get().wall())

        val main = launch<MainActivityTablet>()
        // The test marks the connection as up by tagging the connect button with the disconnect
        // string; with that tag, changeWallImage must pick the connected wallpaper.
        main.findViewById<View>(R.id.fid_connectbutton).tag = main.getString(R.string.disconnect)
        Common.changeWallImage(main)
        assertEquals(R.drawable.bg_connected_tabl, main.wall())
        // Only the qualifier changes here, with no configuration change delivered to the activity,
        // yet changeWallImage must still pick the portrait image.
        RuntimeEnvironment.setQualifiers("+port")
        Common.changeWallImage(main)
        assertEquals(R.drawable.bg_connected_tabl_portrait, main.wall())
    }

    @Test
    fun splashScreensShowTheirLayout() {
        RuntimeEnvironment.setQualifiers("+port")
        // In tablet mode, both StartActivityTablet and StartActivity must show the tablet portrait
        // splash.
        assertEquals(R.drawable.appstartl_tabl_portrait, launch<StartActivityTablet>().wall())
        assertEquals(R.drawable.appstartl_tabl_portrait, launch<StartActivity>().wall())
        RuntimeEnvironment.setQualifiers("+land")
        // In landscape StartActivity must show some other image; the test does not pin down which.
        assertFalse(launch<StartActivity>().wall() == R.drawable.appstartl_tabl_portrait)
    }
}
