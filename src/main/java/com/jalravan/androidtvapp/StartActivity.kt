/*
 * Launch screen that checks the saved login before moving on. onCreate sets a portrait background
 * when Common.isFireTablet holds, logs display and device details, loads the stored username and
 * password, and starts an Authenticator with them. onAuth then opens MainActivity on status 0 or
 * LoginActivity otherwise, and finishes this screen.
 */
package com.jalravan.androidtvapp

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

class StartActivity : AppCompatActivity(), Authenticator.AuthenticatorStateListener{
    lateinit private var authenticator:Authenticator
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        val context = this@StartActivity

        // The portrait background is set only when this check passes and the screen is in
        // portrait; otherwise the layout keeps its own background.
        if (Common.isFireTablet(context)) {
            if (this.getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                var layout = findViewById<ConstraintLayout>(R.id.fid_container)
                layout.setBackgroundResource(R.drawable.appstartl_tabl_portrait)
            }
        }

        val metrics = resources.displayMetrics
        val h = metrics.heightPixels
        val w = metrics.widthPixels
        // Logged as height x width in pixels, for example 1920x1080.
        Log.d("SekaiVPN", "$h" + "x" +"$w")

        Log.d("SekaiVPN", "StartActivity:onCreate")
        Log.d("SekaiVPN", "AppFolder: " + DataHolder.getAppFolder(this))

        val name = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        Log.d("SekaiVPN" , name)
        Log.d("SekaiVPN" , manufacturer)
        Log.d("SekaiVPN" , Common.isFireTablet(context).toString())
        // An empty string is the default when nothing is saved, and it is still passed to the
        // Authenticator.
        DataHolder.username = DataHolder.getProfileString(context, "username", "")
        DataHolder.password = DataHolder.getProfileString(context, "password", "")
        authenticator = Authenticator()
        // The listener is registered before execute so it is already in place for the result.
        authenticator.registerListener(this@StartActivity)
        authenticator.execute(DataHolder.username, DataHolder.password)
    }

    /**
     * Status 0 routes to the main screen and any other value routes to login; finish() runs either
     * way, so Back does not return here.
     */
    override fun onAuth(status:Int){
        val context = this@StartActivity
        if (status == 0) {
            Common.Route(context, "MainActivity")
        } else {
            Common.Route(context, "LoginActivity")
        }
        finish()
    }
    override fun onResume() {
        super.onResume()
    }
    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // A destroyed screen no longer takes the auth result; a recreated one runs its own.
        authenticator.unregisterListener(this@StartActivity)
        super.onDestroy()
    }
}
