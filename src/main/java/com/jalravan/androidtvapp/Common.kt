/*
 * Shared UI helpers that choose tablet or TV versions of screens and backgrounds. isFireTablet
 * makes that choice: it treats a device as a tablet when it is not in television UI mode and some
 * activity can handle an image-capture intent. Both changeWallImage and Route branch on it, and a
 * null context makes it return false.
 */
package com.jalravan.androidtvapp

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.provider.MediaStore
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout

object Common {
    fun changeWallImage(activity: Activity?) {
        // The connection state comes from the connect button's tag, which counts as connected only
        // when it equals the disconnect string. On non-tablets the background is left unchanged.
        val isConnected = activity?.findViewById<Button>(R.id.fid_connectbutton)?.tag == activity?.getString(R.string.disconnect)
        if (isFireTablet(activity)) {
            if(activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT) {
                val layout = activity?.findViewById<ConstraintLayout>(R.id.fid_container)
                if (isConnected) layout?.setBackgroundResource(R.drawable.bg_connected_tabl_portrait)
                else layout?.setBackgroundResource(R.drawable.bg_no_connect_tabl_portrait)
            } else {
                val layout = activity?.findViewById<ConstraintLayout>(R.id.fid_container)
                if (isConnected) layout?.setBackgroundResource(R.drawable.bg_connected_tabl)
                else layout?.setBackgroundResource(R.drawable.bg_no_connect_tabl)
            }
        }
    }
    fun isFireTablet(context: Context?): Boolean {
        // return true if it's a tablet
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var hasCameraActivity : List<ResolveInfo>? = null

        if (context != null) {
            val packageManager = context?.packageManager
            hasCameraActivity = packageManager?.queryIntentActivities(intent, 0)
        }
        // A null list means no context was given, so that case reports false. TV devices also
        // report false before the camera result is checked.
        if(hasCameraActivity != null) {
            if(isTVDevice(context)) {
                return false
            }
            return if(hasCameraActivity.isNotEmpty()) {
                true
            } else {
                false
            }
        }
        return false
    }
    fun isTVDevice(context: Context?): Boolean{
        val uiModeManager = context?.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager

        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
    /**
     * Only the two route names below are handled, and any other string starts nothing. Each launch
     * adds an empty extra under the package-name key.
     */
    fun Route(context: Context?, route: String) {
        if (route == "LoginActivity") {
            val login: Intent
            if (!isFireTablet(context)){
                login = Intent(context, LoginActivity::class.java)
            }
            else{
                login = Intent(context, LoginActivityTablet::class.java)
            }
            login.putExtra("com.jalravan.androidtvapp", "")
            context?.startActivity(login)
        } else if (route == "MainActivity") {
            val mainactivityIntent: Intent
            if (!isFireTablet(context)){
                mainactivityIntent = Intent(context, MainActivity::class.java)
            }
            else{
                mainactivityIntent = Intent(context, MainActivityTablet::class.java)
            }
            mainactivityIntent.putExtra("com.jalravan.androidtvapp", "")
            context?.startActivity(mainactivityIntent)
        }
    }
}
