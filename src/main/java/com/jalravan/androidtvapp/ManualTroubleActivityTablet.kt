/*
 * Shows the tablet manual in a WebView with JavaScript enabled, and lets the user step back
 * through its pages or return to MainActivityTablet. The back button starts hidden. After each
 * page load it is shown or hidden according to whether the WebView has history. Both close
 * controls go through goMain.
 */
package com.jalravan.androidtvapp

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class ManualTroubleActivityTablet : AppCompatActivity() {
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Common.changeWallImage(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manual_trouble_tablet)

        Common.changeWallImage(this)

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        findViewById<TextView>(R.id.fid_goback_button).visibility = View.INVISIBLE

        // onPageFinished runs after every navigation, so the back button follows the history: it
        // is visible after following one link and hidden again once goBack reaches the first page.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                Log.d("SekaiVPN", "onPageFinished: for $url")

                //戻るボタンの表示制御をこのイベントで行う
                if (webView.canGoBack()) {
                    findViewById<TextView>(R.id.fid_goback_button).visibility = View.VISIBLE
                }else{
                    findViewById<TextView>(R.id.fid_goback_button).visibility = View.INVISIBLE
                }
            }
        }
        webView.loadUrl("https://manual.example/support/vpn/manual_firetablet/index.html")


        // 戻る
        findViewById<TextView>(R.id.fid_goback_button).setOnClickListener {
            // Reached only while the button is visible, which onPageFinished allows only when
            // canGoBack was true.
            webView.goBack()
        }

        // とじる
        findViewById<TextView>(R.id.fid_closearea).setOnClickListener {
           goMain()
        }

        // とじる
        findViewById<TextView>(R.id.fid_close_button).setOnClickListener {
            goMain()
        }
    }

    /**
     * Shared by the closing area and the close button. It starts MainActivityTablet with the usual
     * extra and finishes this activity.
     */
    fun goMain() {

        // 装置情報表示に復帰する

        val intentMainActivity = Intent(this, MainActivityTablet::class.java)
        intentMainActivity.putExtra("com.jalravan.androidtvapp", "send message")
        startActivity(intentMainActivity)
        this.finish()

    }
}
