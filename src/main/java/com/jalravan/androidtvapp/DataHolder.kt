/*
 * Process-wide mutable state shared by the app's screens: server lists per region, the current
 * choices, credentials and VPN protocol flags. Every preference helper reads and writes one
 * SharedPreferences file, and with a null context a getter returns its default and a setter does
 * nothing. readPreferences and savePreferences use the same three keys, so they must stay in step.
 * serverChoice draws a host from servers for the current regionChoice.
 */
package com.jalravan.androidtvapp

import android.content.Context
import android.content.SharedPreferences

object DataHolder {
    var servers: Map<Int,List<String>>? = null
    var regions: MutableMap<Int,String>? = null
    var regionChoice: Int = 0
    var hostChoice: String = ""
    var username: String = ""
    var password: String = ""
    var ipaddr: String? = null
    var serverXmlFilePath: String? = null
    var startTime: Long = 0
    var openvpnfiles: List<String>? = null
        var flagImageIDList = listOf(
            R.drawable.flg0,
            R.drawable.flg1,
            R.drawable.flg2,
            R.drawable.flg3,
            R.drawable.flg4,
            R.drawable.flg5,
            R.drawable.flg6,
            R.drawable.flg7,
            R.drawable.flg8,
            R.drawable.flg9
        )
        var isOpenVPN = true
        var isIKEv2 = false
        var isRelogin = false
        var isSwitch = false
        /**
         * Returns the app's private files directory, or null without a context; Downloader appends
         * /tmp/ to this path.
         */
        fun getAppFolder(context: Context?): String? {
        if (context != null) {
            return context.filesDir?.absolutePath
        }
        return null
    }
    fun readPreferences(context: Context?) {
        isOpenVPN = DataHolder.getProfileBoolean(context, "OpenVPN", false)
        isIKEv2 = DataHolder.getProfileBoolean(context, "IKEv2", true)
        isSwitch = DataHolder.getProfileBoolean(context, "AppStart", false)
        // At least one protocol must be on: if both stored flags are false, IKEv2 is switched on
        // and persisted. With no stored values, the defaults give IKEv2 on and OpenVPN off.
        if (!isOpenVPN && !isIKEv2) {
            isIKEv2 = true
            DataHolder.setProfileBoolean(context, "IKEv2", isIKEv2)
        }
    }

    fun savePreferences(context: Context?) {
        DataHolder.setProfileBoolean(context, "OpenVPN", isOpenVPN)
        DataHolder.setProfileBoolean(context, "IKEv2", isIKEv2)
        DataHolder.setProfileBoolean(context, "AppStart", isSwitch)
    }
    fun setProfileString(context: Context?, key: String, value: String) {
        if (context != null) {
            val prefsFileName = "com.jalravan.androidtvapp"
            val prefs: SharedPreferences =
                context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so a following get sees the new value.
            prefs.edit().putString(key, value).apply()
        }
    }
    fun getProfileString(context: Context?, key: String, default: String): String {
        if (context != null) {
            val prefsFileName = "com.jalravan.androidtvapp"
            val prefs: SharedPreferences =
                context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
            // The cast assumes that any value stored under this key is a String; getString returns
            // the default when the key is absent.
            return prefs.getString(key, default) as String
        }
        return default
    }
    fun setProfileInt(context: Context?, key: String, value: Int) {
        if (context != null) {
            val prefsFileName = "com.jalravan.androidtvapp"
            val prefs: SharedPreferences =
                context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
            prefs.edit().putInt(key, value).apply()
        }
    }
    fun getProfileInt(context: Context?, key: String, Default: Int): Int {
        if (context != null) {
            val prefsFileName = "com.jalravan.androidtvapp"
            val prefs: SharedPreferences =
                context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
            return prefs.getInt(key, Default)
        }
        return Default
    }
    fun setProfileBoolean(context: Context?, key: String, value: Boolean) {
        if (context != null) {
            val prefsFileName = "com.jalravan.androidtvapp"
            val prefs: SharedPreferences =
                context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(key, value).apply()
        }
    }
    fun getProfileBoolean(context: Context?, key: String, Default: Boolean): Boolean {
        if (context != null) {
            val prefsFileName = "com.jalravan.androidtvapp"
            val prefs: SharedPreferences =
                context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
            return prefs.getBoolean(key, Default)
        }
        return Default
    }
    fun serverChoice(): String {
            // Picks a uniformly random index in 0..size-1 and stores that host in hostChoice; for
            // example, a list of 3 hosts draws from 0..2. A missing region throws
            // IllegalStateException from checkNotNull. An empty list gives the range 0..-1, whose
            // random() throws NoSuchElementException.
            hostChoice = checkNotNull(servers?.get(regionChoice))[(0..(checkNotNull(
                servers?.get(
                    regionChoice
                )
            ).size - 1)).random()]
            return hostChoice
    }
}
