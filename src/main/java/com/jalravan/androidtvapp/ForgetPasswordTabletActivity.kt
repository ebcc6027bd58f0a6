/*
 * Shows a help page in a WebView on tablets and goes back to the tablet login screen when either
 * close control is tapped, reapplying the wallpaper in onCreate and after each configuration
 * change.
 */
package com.jalravan.androidtvapp

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class ForgetPasswordTabletActivity : AppCompatActivity() {

    /**
     * Runs only for configuration changes this activity handles itself, and then repeats the
     * wallpaper call made in onCreate.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Common.changeWallImage(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password_tablet)
        Common.changeWallImage(this)

        //WebViewを取得
        val myWebView: WebView = findViewById(R.id.webView)
        //WebView内でJavaScript使えるよう設定
        myWebView.loadUrl("https://www.vpn-service.example/support/vpn/manual/more/detail07.html")
        myWebView.settings.javaScriptEnabled = true
        //ページ内リンクをクリックした際に標準ブラウザが開かないように
        myWebView.webViewClient = WebViewClient()

        findViewById<TextView>(R.id.fid_closearea).setOnClickListener {
            goLogin()
        }
        findViewById<TextView>(R.id.fid_close_button).setOnClickListener {
            goLogin()
        }

    }

    /**
     * The login screen finished itself when it opened this page, so a new instance is started, and
     * finishing here keeps the help page off the back stack.
     */
    fun goLogin() {
        val intent = Intent(this, LoginActivityTablet::class.java)
        startActivity(intent)
        finish()
    }
}
