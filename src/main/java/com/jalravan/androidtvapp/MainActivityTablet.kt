/*
 * Drives a tablet screen that connects and disconnects a VPN through one of two back ends, OpenVPN
 * or IKEv2, chosen by flags in DataHolder. Both back ends feed onVpnStateChanged. OpenVPN status
 * strings arrive by local broadcast and are mapped by setStatus, while IKEv2 states come from
 * VpnStateFragment callbacks. The connect button's tag is shared state: connectView and
 * disconnectView switch it between the connect and disconnect strings, and every start, stop or
 * menu check compares against it. onCreate parses a bundled server list and then downloads a newer
 * one, whose completion starts the per-server OpenVPN file downloads and, if enabled, an
 * auto-connect.
 */
package com.jalravan.androidtvapp

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.allViews
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.navigation.NavigationView

import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import de.blinkt.openvpn.core.VpnStatus

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import org.strongswan.android.data.VpnProfile
import org.strongswan.android.data.VpnProfileDataSource
import org.strongswan.android.data.VpnType
import org.strongswan.android.logic.VpnStateService
import org.strongswan.android.ui.VpnProfileControlActivity
import org.strongswan.android.ui.VpnStateFragment

/**
 * Implements the fragment, Downloader and RemoteIPReader listener interfaces, so those objects
 * report back into this activity.
 */
class MainActivityTablet : AppCompatActivity() , VpnStateFragment.VpnErrorStateListener, VpnStateFragment.VpnStateListener, Downloader.DownloadStateListener, RemoteIPReader.RemoteIPReaderListener {
    companion object {
        /**
         * Log tag used by every Log.d call in this activity.
         */
        const val TAG: String = "SekaiVPN"
    }

    /**
     * Menu drawer, moved off-screen to the left in onCreate and slid in and out by translationX
     * animations.
     */
    private lateinit var leftDrawerView: NavigationView

    /**
     * Region drawer holding the rows that updateRegionMenu builds. It is moved off-screen to the
     * right in onCreate.
     */
    private lateinit var rightDrawerView: NavigationView
    /**
     * Overlay shown while either drawer is open. Tapping it closes both drawers.
     */
    private lateinit var drawerBackground: View
    /**
     * Opened in onCreate and closed in onDestroy. Every IKEv2 profile lookup, insert and update
     * goes through it.
     */
    private lateinit var dataSource: VpnProfileDataSource
    /**
     * Set from the layout in onCreate when IKEv2 is active, and replaced by a new fragment in
     * startIKEv2. It stays null if neither happens, and stopIKEv2 then does nothing.
     */
    private var stateFragment: VpnStateFragment? = null
    private var connectButton: Button? = null
    private var serverButton: Button? = null

    /**
     * Set true by disconnectView and false by connectView. The timer task, updateClock and
     * onResume read it to decide whether the clock should run.
     */
    var flgClockCancel: Boolean = false
    /**
     * Retry counter shared by both back ends. OpenVPN aborts once it passes 5 and IKEv2 once it
     * passes 10. A DISCONNECTED status while it is above zero shows the failure dialog.
     */
    var errCount: Int = 0
    /**
     * Registered for the "connectionState" action in onResume and unregistered in onPause, so
     * statuses sent while the activity is paused are not seen here.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val status = intent.getStringExtra("state")
                TLogger.writeln("openvpn status:" + intent.getStringExtra("state"))

                // A missing "state" extra becomes the string "null", which matches no case in
                // setStatus and is only stored in presOpenVPNStatus.
                setStatus(status.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Kept in its own try, so a failure while handling the state does not stop these
            // values from being logged.
            try {
                val duration = intent.getStringExtra("duration")
                val lastPacketReceive = intent.getStringExtra("lastPacketReceive")
                val byteIn = intent.getStringExtra("byteIn")
                val byteOut = intent.getStringExtra("byteOut")
                // Missing extras are logged as defaults, and the four values are joined with no
                // separator.
                Log.d(
                    TAG, "openvpn val:" + (duration
                        ?: "00:00:00") + (lastPacketReceive
                        ?: "0") + (byteIn
                        ?: " ") + (byteOut
                        ?: " "))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private val dataFormat: SimpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    /**
     * Last state passed to onVpnStateChanged, including states mapped from OpenVPN strings.
     */
    private var vpnState: VpnStateService.State? = null

    private var srcAreaOpen:String = ""
    /**
     * Rows added by updateRegionMenu. onMenuRightCloseClick removes each of them from
     * flgParentLayout.
     */
    private val flagLayoutList = mutableListOf<LinearLayout>()

    /**
     * True only when an active network exists and reports connected or connecting. The NONETWORK
     * case uses it to choose between aborting and counting a retry.
     */
    fun netCheck(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo != null && manager.activeNetworkInfo!!.isConnectedOrConnecting
    }

    /**
     * Last string handled by setStatus. Branches that abort with return leave it unchanged.
     */
    var presOpenVPNStatus: String = ""
    /**
     * Maps OpenVPN status strings onto the shared IKEv2 state handling. EXITING, WAIT, GET_CONFIG
     * and any unlisted string change nothing except presOpenVPNStatus. It is called from the
     * receiver and once from onCreate with the service's current status.
     */
    fun setStatus(connectionState: String) {
        Log.d(TAG, "OpenVpnState: " + connectionState)
        when (connectionState) {
            "DISCONNECTED" -> {
                // Example: two RECONNECTING statuses followed by DISCONNECTED leave errCount at 2,
                // so the toast and dialog appear and the count returns to 0.
                if (errCount > 0) {
                    Toast.makeText(this, "接続に失敗しました。設定より通信方式を変更してください。", Toast.LENGTH_LONG).show()
                    showConnectErrorDialog()
                    errCount = 0
                }
                // Passing DISCONNECTING and then DISABLED leaves vpnState at DISABLED. Each call
                // runs disconnectView, which restores the connect tag and stops the clock.
                onVpnStateChanged(VpnStateService.State.DISCONNECTING)
                onVpnStateChanged(VpnStateService.State.DISABLED)
            }
            "NOPROCESS" -> {
                // The prefix increment makes the sixth NOPROCESS or RECONNECTING since the last
                // reset abort the attempt. errCount is reset in onConnectButton, on CONNECTED and
                // after each abort.
                if (++errCount > 5) {
                    Toast.makeText(this, "接続に失敗しました。設定より通信方式を変更してください。", Toast.LENGTH_LONG).show()
                    errCount = 0
                    stopOpenVPN()
                    showConnectErrorDialog()
                    return
                }
            }
            "VPN_GENERATE_CONFIG" -> onVpnStateChanged(VpnStateService.State.CONNECTING)
            "AUTH" -> onVpnStateChanged(VpnStateService.State.CONNECTING)
            "CONNECTED" -> {
                // A tunnel that is up again starts its retry count from zero.
                errCount = 0
                onVpnStateChanged(VpnStateService.State.CONNECTED)
            }
            "RECONNECTING" -> {
                if (++errCount > 5) {
                    Toast.makeText(this, "接続に失敗しました。設定より通信方式を変更してください。", Toast.LENGTH_LONG).show()
                    errCount = 0
                    stopOpenVPN()
                    showConnectErrorDialog()
                    return
                }
            }
            "EXITING" -> {
            }
            "WAIT" -> {
            }
            "AUTH_FAILED" -> {
                // Aborts on the first occurrence without touching errCount. The string is still
                // recorded below.
                Toast.makeText(this, "接続に失敗しました。設定より通信方式を変更してください。", Toast.LENGTH_LONG).show()
                stopOpenVPN()
                showConnectErrorDialog()
            }
            "GET_CONFIG"-> {
            }
            "NONETWORK" -> {
                // With no usable network the attempt is aborted at once. With a network present,
                // the status only counts as a retry.
                if (!netCheck(this)) {
                    Toast.makeText(this, "接続に失敗しました。設定より通信方式を変更してください。", Toast.LENGTH_LONG).show()
                    errCount = 0
                    stopOpenVPN()
                    showConnectErrorDialog()
                    return
                }
                // This increment has no limit check, so the next NOPROCESS or RECONNECTING sees
                // it. For example, errCount 4 becomes 5 here, and the next NOPROCESS makes it 6
                // and aborts.
                errCount ++
            }
        }
        presOpenVPNStatus = connectionState

    }

    /**
     * Toggles isEnabled, not focus. The id must exist in the current layout.
     */
    fun enableFocus(targetViewId: Int) {
        findViewById<View>(targetViewId).isEnabled = true
    }

    fun disableFocus(targetViewId: Int) {
        findViewById<View>(targetViewId).isEnabled = false
    }

    /**
     * Runs for configuration changes this activity handles itself, and re-applies the wallpaper
     * for the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Common.changeWallImage(this)
    }

    /**
     * RemoteIPReader callback. A failed request, or a body with no ':', leaves DataHolder.ipaddr
     * and the label as they were.
     */
    override fun onResponse(status: Boolean, responseBody: String) {
        if (!status) return
        val split = responseBody.split(":")
        // The address is the part after the first ':'
        if (split.count() <= 1) return
        DataHolder.ipaddr = split[1].replace("\n", "")
        findViewById<TextView>(R.id.textIPAddr).text = DataHolder.ipaddr
    }

    /**
     * The order matters here. The bundled list is parsed before UpdateViewRegion indexes
     * DataHolder.regions, the tmp folder exists before the download, and the native library loads
     * before the profile database is used.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "MainActivityTablet:onCreate")

        setContentView(R.layout.activity_main_tablet)
        Common.changeWallImage(this)
        // onDestroy stops both tunnels only while this flag is true. It starts false for every new
        // instance.
        DataHolder.isRelogin = false
        val metrics: DisplayMetrics = applicationContext.resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        // The width is reused below to decide whether the right drawer still sits on-screen.
        Log.d(TAG, height.toString() + "x" + width)

        // Sets up OpenVPN's log cache before the status is read further down.
        VpnStatus.initLogCache(this.cacheDir)

        DataHolder.readPreferences(this)
        connectButton = findViewById(R.id.fid_connectbutton)
        serverButton = findViewById(R.id.fid_server_buttom)

        // Starts in the idle state. Every start/stop and menu guard compares against this tag.
        connectButton?.tag = getString(R.string.connect)

        // サーバーリスト取得
        val bufferedInputStream = applicationContext.resources.openRawResource(R.raw.defaultserverlist).buffered()
        // Parsing the bundled list first means regions and servers exist before the download
        // finishes, or if it fails.
        ServerListParser.parse(bufferedInputStream)

        val pref: SharedPreferences = getSharedPreferences("com.jalravan.androidtvapp", MODE_PRIVATE)
        // Stored region index, 0 by default. It indexes both DataHolder.regions and
        // DataHolder.flagImageIDList, so it must stay in range for both.
        DataHolder.regionChoice = pref.getInt("region", 0)         // 地域選択設定値

        UpdateViewRegion()

        // The server list download is read back from this tmp folder in onDownload, so the folder
        // is created first.
        checkFolder(this.applicationContext)
        // Completion arrives in onDownload with status and the name "serverlist", which is the
        // second argument here.
        var dl: Downloader = Downloader(applicationContext, this)
        dl.registerListener(this)
        dl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
            "https://vpn-provider.example/support/vpn/sekaivpn/serverlist.xml",
            "serverlist")

        // 左側側面メニュー
        leftDrawerView = findViewById(R.id.left_drawer)
        // Shifts the drawer left by its width, once the first layout gives it, so it starts
        // off-screen. onMenuButtonClick animates translationX back to 0.
        leftDrawerView.post {
            if (leftDrawerView.getX() >= 0f) {
                leftDrawerView.setX(leftDrawerView.getX() - leftDrawerView.getWidth())
            }
        }

        // 右側側面メニュー
        rightDrawerView = findViewById(R.id.right_drawer)
        // post runs after the first layout, when the width is known. A drawer still inside the
        // screen is pushed right by its own width, and showFlagsArea later animates translationX
        // back to 0.
        rightDrawerView.post {
            if (rightDrawerView.getX() < width) {
                rightDrawerView.setX(rightDrawerView.getX() + rightDrawerView.getWidth())
            }
        }


        // Loaded before any strongSwan profile work below.
        System.loadLibrary("strongswan")

        dataSource = VpnProfileDataSource(this)
        dataSource.open()

        // データベースにデータがない場合、デフォルトで作成する
        val serverGateway: String = DataHolder.serverChoice()
        // Profiles are keyed by gateway, so each chosen server gets its own stored profile.
        var profile: VpnProfile? = findProfileByGateway(serverGateway)
        // Write Profile
        if (profile == null) {
            profile = VpnProfile()
            profile.setGateway(serverGateway)
            profile.setLocalId("vpn-id.example")
            profile.setName("sekaivpn")
            profile.setPassword(DataHolder.password)
            profile.setRemoteId("vpn-id.example")
            profile.setUsername(DataHolder.username)
            profile.setVpnType(VpnType.IKEV2_EAP)
            // The random UUID identifies the profile. startIKEv2 passes it to
            // VpnProfileControlActivity.
            profile.setUUID(UUID.randomUUID());
            profile.setFlags(0)
            profile.setSelectedAppsHandling(VpnProfile.SelectedAppsHandling.SELECTED_APPS_DISABLE)

            dataSource.insertProfile(profile)
        }

        drawerBackground = findViewById(R.id.drawer_bg)
        findViewById<TextView>(R.id.textIPAddr).text = ""
        findViewById<TextView>(R.id.textClock).text = ""
        findViewById<TextView>(R.id.textVPNKind).text = ""

        // The two flags are checked independently. If both are set, the label ends up as "OpenVPN"
        // because it is written last.
        if (DataHolder.isIKEv2) {
            findViewById<TextView>(R.id.textVPNKind).text = "IKEv2"
            // The cast yields null when the layout has no such fragment, and the listener calls
            // are then skipped.
            stateFragment = supportFragmentManager.findFragmentById(R.id.vpn_state_fragment) as? VpnStateFragment
            stateFragment?.setVpnErrorStateListener(this)
            stateFragment?.setVpnStateListener(this)
            stateFragment?.getVPNStatus();
        }
        if (DataHolder.isOpenVPN) {
            findViewById<TextView>(R.id.textVPNKind).text = "OpenVPN"
            // Replaying the service's current status lets the button reflect a tunnel that was
            // already running before this instance was created.
            val state = OpenVPNService.getStatus()
            setStatus(state)
        }
        findViewById<Button>(R.id.fid_menubutton).setOnClickListener(View.OnClickListener {
            onMenuButtonClick()
        })
        findViewById<Button>(R.id.fid_connectbutton).setOnClickListener(View.OnClickListener {
            onConnectButton(false)
        })
        // 設定
        findViewById<LinearLayout>(R.id.menu_settings_layout).setOnClickListener(View.OnClickListener {
            onMenuCloseClick()
            val button : Button? = findViewById<Button>(R.id.fid_connectbutton)
            if (button?.tag == getString(R.string.disconnect)) {
                Toast.makeText(this, "VPN接続中は変更できません", Toast.LENGTH_LONG).show()
                return@OnClickListener
            } else {
                showSettingsFragment("menu_settings_layout")
            }
        })
        // サーバー
        findViewById<Button>(R.id.fid_server_buttom).setOnClickListener(View.OnClickListener {
            val button : Button? = findViewById<Button>(R.id.fid_connectbutton)
            if (button?.tag != getString(R.string.connect)) {
                Toast.makeText(this, "VPN接続中は変更できません", Toast.LENGTH_LONG).show()
                return@OnClickListener
            } else {
                showFlagsArea()
            }
        })
        // 操作マニュアル
        findViewById<LinearLayout>(R.id.menu_manual_layout).setOnClickListener(View.OnClickListener {
            // finish ends this instance, so returning to the main screen goes through onCreate
            // again.
            val intent: Intent = Intent(this, ManualTroubleActivityTablet::class.java)
            intent.putExtra("com.jalravan.androidtvapp", "send message")
            this.startActivity(intent)
            finish()
        })
        // サポート
        findViewById<LinearLayout>(R.id.menu_support_layout).setOnClickListener(View.OnClickListener {
            showSupportForm()
            onMenuCloseClick()
        })
        // バージョン
        findViewById<LinearLayout>(R.id.menu_version_layout).setOnClickListener(View.OnClickListener {
            onMenuCloseClick()
            showVersionFragment()
        })
        // ユーザー切替
        findViewById<LinearLayout>(R.id.menu_user_layout).setOnClickListener(View.OnClickListener {
            onMenuCloseClick()
            showReLoginFragment()
        })

        // A tap on the overlay closes whichever drawer is open.
        findViewById<FrameLayout>(R.id.drawer_bg).setOnClickListener(View.OnClickListener {
            onMenuCloseClick()
            onMenuRightCloseClick()
        })
    }

    /**
     * Builds the region rows, slides the right drawer to translationX 0 and shows the overlay. The
     * connect and server buttons stay disabled until onMenuRightCloseClick enables them.
     */
    fun showFlagsArea() {
        updateRegionMenu()
        rightDrawerView.visibility = View.VISIBLE
        // 右側のNavigation Drawerをアニメーションで表示する
        val rightMoveTo: Float = 0.0f
        val rightAnim: ObjectAnimator = ObjectAnimator.ofFloat(rightDrawerView, "translationX", rightMoveTo)
        rightAnim.duration = 300
        rightAnim.start()
        // 背景のviewを表示する
        drawerBackground.visibility = View.VISIBLE
        connectButton?.isEnabled = false
        serverButton?.isEnabled = false

    }

    /**
     * The null listener means OK only dismisses the dialog.
     */
    fun showConnectErrorDialog() {

        AlertDialog.Builder(this)
            // タイトルを設定します
            .setTitle("接続に失敗しました")
            // メッセージを設定します
            .setMessage("「設定」から通信方式を変更して、再度接続をお試しください。")
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * srcname is passed to the fragment as the "src" argument. The connect button is brought to
     * the front so the container's fragment does not cover it.
     */
    fun showSettingsFragment(srcname:String) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        val fragmentSettings: Fragment = SettingsFragment();
        val args = Bundle()
        args.putString("src", srcname)
        fragmentSettings.setArguments(args)
        transaction.replace(R.id.fid_container, fragmentSettings)
        transaction.commit()
        val cbutton : Button = findViewById<Button>(R.id.fid_connectbutton)
        cbutton.bringToFront()
    }


    fun showSupportForm() {
        val intent: Intent = Intent(this, SupportActivityTablet::class.java)
        intent.putExtra("com.jalravan.androidtvapp", "send message")
        this.startActivity(intent)
        finish()
    }

    /**
     * The replace is not added to the back stack, so Back does not return to the previous
     * container fragment.
     */
    fun showVersionFragment() {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        val fragmentVersion: Fragment = VersionFragment();
        transaction.replace(R.id.fid_container, fragmentVersion)

        transaction.commit()
    }

    fun showReLoginFragment() {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        val fragmentReLogin: Fragment = ReLoginFragment();
        transaction.replace(R.id.fid_container, fragmentReLogin)
        transaction.commit()
    }

    /**
     * With isAutoStart, it proceeds only while the tag says connect, so an auto-connect never
     * stops a running tunnel. A manual press toggles through prepareOpenVPN or prepareIKEv2, and
     * OpenVPN wins if both flags are set.
     */
    fun onConnectButton(isAutoStart: Boolean) {
        if (isAutoStart) {
            val button: Button? = findViewById(R.id.fid_connectbutton)
            if (button?.tag != getString(R.string.connect)) {
                return
            }
        }

        // Each new attempt starts its retry count from zero.
        errCount = 0
        if (DataHolder.isOpenVPN) {
            prepareOpenVPN()
        } else if (DataHolder.isIKEv2) {
            prepareIKEv2()
        }

    }

    /**
     * Slides the drawer out by its own width and removes the listed rows from the parent layout.
     */
    fun onMenuRightCloseClick() {
        drawerBackground.visibility = View.INVISIBLE
        val rightMoveToClose: Float = rightDrawerView.width.toFloat()
        val rightAnim: ObjectAnimator = ObjectAnimator.ofFloat(rightDrawerView, "translationX", rightMoveToClose)
        rightAnim.duration = 300
        rightAnim.start()

        val flagsParentLayout = findViewById<LinearLayout>(R.id.flgParentLayout)
        flagLayoutList.forEach {
            flagsParentLayout.removeView(it)
        }

        connectButton?.isEnabled = true
        serverButton?.isEnabled = true
    }

    /**
     * The receiver is registered here and removed in onPause, so it only listens while the
     * activity is in the foreground.
     */
    public override fun onResume() {
        LocalBroadcastManager
            .getInstance(this)
            .registerReceiver(broadcastReceiver, IntentFilter("connectionState"))
        super.onResume()
        // The clock cancelled in onPause starts again while still connected.
        if (timerTask != null && !flgClockCancel) connectView()
    }

    public override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        super.onPause()
        // The clock task stops on pause. onResume starts a new one through connectView while
        // still connected.
        timerTask?.cancel()
    }

    /**
     * Outside re-login, neither tunnel is stopped here, so the VPN keeps running after the
     * activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()

        this.dataSource.close()

        timerTask?.cancel()
        timer?.cancel()
        if (DataHolder.isRelogin) {
            stopOpenVPN()
            stopIKEv2()
        }
    }

    /**
     * Returns null when no stored profile has this gateway.
     */
    fun findProfileByGateway(gateway: String): VpnProfile? {
        return dataSource.getVpnProfileByGateway(gateway)
    }

    /**
     * mkdir creates only the last folder, so the app folder itself must already exist.
     */
    fun checkFolder(context: Context) {
        var folderpath: String = DataHolder.getAppFolder(context) + "/tmp/"
        var tmpFolder = File(folderpath)
        if (!tmpFolder.exists()) tmpFolder.mkdir()
    }

    /**
     * Any OK result starts OpenVPN without checking requestCode. In this activity the only request
     * is the VPN consent request with code 1.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            startOpenVPN()
        }
    }

    ///// OPENVPN START /////
    fun prepareOpenVPN() {
        val button : Button? = findViewById<Button>(R.id.fid_connectbutton)
        if (button?.tag == getString(R.string.connect)) {
            val intent = VpnService.prepare(this)
            if (intent != null) {
                startActivityForResult(intent, 1)
            } else startOpenVPN()
        } else {
            stopOpenVPN()
        }
    }

    /**
     * The file name comes from the chosen server with dots replaced, for example "jp1.example.net"
     * becomes "jp1_example_net.ovpn" in tmp. A missing or unreadable file is only printed, and
     * nothing starts.
     */
    fun startOpenVPN() {
        try {
            var fileName: String = DataHolder.serverChoice().replace('.', '_') + ".ovpn"
            var filePath: String = DataHolder.getAppFolder(this) + "/tmp/" + fileName

            val inputStream: InputStream = FileInputStream(filePath)
            //read as String
            val br = BufferedReader(InputStreamReader(inputStream))
            var config: String = ""
            var line: String?
            while ((br.readLine().also { line = it }) != null) {
                // Each line is appended with a trailing line break. Because the interpolated line
                // is the only non-blank line, trimIndent also strips that line's own leading
                // whitespace.
                config += """
                        $line
                        
                        """.trimIndent()
            }
            br.close()

            OpenVpnApi.startVpn(this, config, "Japan", DataHolder.username, DataHolder.password)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopOpenVPN() {
        // Only stops the OpenVPN thread. The button and clock are reset by setStatus once a later
        // status arrives.
        OpenVPNThread.stop()
    }

    ///// IKEv2 START /////
    fun prepareIKEv2() {
        val button : Button? = findViewById<Button>(R.id.fid_connectbutton)
        if (button?.tag == getString(R.string.connect)) {
            startIKEv2()
        } else {
            stopIKEv2()
        }
    }

    /**
     * A new state fragment replaces the container, with its listeners attached before commit. The
     * profile is then created, or refreshed with the current credentials so a changed login
     * applies, and the control activity is launched with its UUID.
     */
    fun startIKEv2() {
        disableViews()
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        stateFragment = VpnStateFragment()
        stateFragment!!.setVpnErrorStateListener(this)
        stateFragment!!.setVpnStateListener(this)
        stateFragment!!.getVPNStatus();
        transaction.replace(R.id.fid_container, stateFragment!!)
        transaction.commit()

        // Write Profile
        val serverGateway: String = DataHolder.serverChoice()
        var profile: VpnProfile? = findProfileByGateway(serverGateway)
        if (profile == null) {
            profile = VpnProfile()
            profile.setGateway(serverGateway)
            profile.setLocalId("vpn-id.example")
            profile.setName("sekaivpn")
            profile.setPassword(DataHolder.password)
            profile.setRemoteId("vpn-id.example")
            profile.setUsername(DataHolder.username)
            profile.setVpnType(VpnType.IKEV2_EAP)
            profile.setUUID(UUID.randomUUID());
            profile.setFlags(0)
            profile.setSelectedAppsHandling(VpnProfile.SelectedAppsHandling.SELECTED_APPS_DISABLE)
            dataSource.insertProfile(profile)
        } else {
            profile.setUsername(DataHolder.username)
            profile.setPassword(DataHolder.password)
            dataSource.updateVpnProfile(profile)
        }

        val connectionIntent = Intent(this, VpnProfileControlActivity::class.java)
        connectionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        connectionIntent.setAction(VpnProfileControlActivity.START_PROFILE)
        connectionIntent.putExtra(VpnProfileControlActivity.EXTRA_VPN_PROFILE_ID, profile.getUUID().toString())
        this.startActivity(connectionIntent)
    }

    /**
     * Does nothing when no state fragment has been set.
     */
    fun stopIKEv2() {
        stateFragment?.disconnect()
    }

    /**
     * Runs on CONNECTED and from onResume. It marks the tag as disconnect, turns the button green,
     * fetches the public address asynchronously, and restarts the once-per-second clock.
     */
    fun connectView() {
        val button: Button? = findViewById(R.id.fid_connectbutton)
        button?.tag = getString(R.string.disconnect)
        button?.setBackgroundResource(R.drawable.connect_button_green)
        Common.changeWallImage(this)
        findViewById<TextView>(R.id.textIPAddr).text = DataHolder.ipaddr

        var remoteIP: RemoteIPReader = RemoteIPReader()
        remoteIP.execute()
        remoteIP.registerListener(this)

        flgClockCancel = false // Cancelフラグをoffにする
        // The earlier timer's thread and task end here, so one clock runs at a time.
        timer?.cancel()
        var starttimer = Timer()
        timer = starttimer
        // The start time is set only when it is zero, so a resume or a repeated CONNECTED keeps
        // counting from the first connect. disconnectView puts it back to zero.
        if (DataHolder.startTime == 0L) {
            DataHolder.startTime = System.currentTimeMillis()
        }


        var clocktimer:TimerTask = object : TimerTask() {

            override fun run() {
                // Runs on the timer thread, so view updates are posted to the main looper. Once
                // cancelled, clearClock and updateClock are both posted, and both blank the clock.
                var handler = Handler(Looper.getMainLooper())
                if (flgClockCancel) {
                    cancel()
                    handler.post(Runnable { clearClock() })
                }
                handler.post(Runnable { updateClock() })
            }

        }
        // A zero delay shows the clock at once.
        starttimer.schedule(clocktimer, 0, 1000) // 1000ミリ秒間隔で実行
        // Only the latest task is kept, so only it is cancelled in onPause and disconnectView.
        // onDestroy cancels its timer.
        timerTask = clocktimer

    }

    fun clearClock() {
        findViewById<TextView>(R.id.textClock).text = ""
    }

    fun updateClock() {
        if (flgClockCancel) {
            findViewById<TextView>(R.id.textClock).text = ""
            return
        }
        // Example: 3725 s gives 01:02:05. Hours wrap at 24, so 90000 s shows 01:00:00.
        val itime = (System.currentTimeMillis() - DataHolder.startTime) / 1000
        val ihour: Long = (itime / 60 / 60) % 24
        val iminute: Long = (itime / 60) % 60
        val isecond: Long = (itime) % 60
        findViewById<TextView>(R.id.textClock).text = String.format("%1\$02d:%2\$02d:%3\$02d",ihour, iminute, isecond)
    }


    /**
     * Restores the idle tag and gray button, stops the clock, resets the start time and clears the
     * address. Several states call it, so it may run more than once per disconnect.
     */
    fun disconnectView() {
        val button: Button? = findViewById(R.id.fid_connectbutton)
        button?.tag = getString(R.string.connect)
        button?.setBackgroundResource(R.drawable.connect_button_gray)
        flgClockCancel = true
        timerTask?.cancel()
        DataHolder.startTime = 0L
        Common.changeWallImage(this)
        enableViews()
    }

    fun disableViews() {
    }

    /**
     * Clears the shown address and clock, drops DataHolder.ipaddr, and moves focus to the fragment
     * container.
     */
    fun enableViews() {
        enableFocus(R.id.fid_menubutton)
        enableFocus(R.id.fid_server_buttom)
        findViewById<TextView>(R.id.textIPAddr).text = ""
        findViewById<TextView>(R.id.textClock).text = ""
        DataHolder.ipaddr = null
        val contview : View = findViewById(R.id.fid_container)
        contview.isSelected = true
        contview.requestFocus()
    }

    /**
     * Slides the menu drawer left by its own width and enables the connect and server buttons
     * again.
     */
    private fun onMenuCloseClick() {
        drawerBackground.visibility = View.INVISIBLE
        val leftMoveToClose: Float = leftDrawerView.width.toFloat()
        val leftAnim: ObjectAnimator = ObjectAnimator.ofFloat(leftDrawerView, "translationX", -leftMoveToClose)
        leftAnim.duration = 300
        leftAnim.start()

        connectButton?.isEnabled = true
        serverButton?.isEnabled = true
    }

    /**
     * Slides the menu drawer to translationX 0 and disables the connect and server buttons while
     * it is open.
     */
    fun onMenuButtonClick() {
        leftDrawerView.visibility = View.VISIBLE
        // 左側のNavigation Drawerをアニメーションで表示する
        val leftMoveTo: Float = 0.0f
        val leftAnim: ObjectAnimator = ObjectAnimator.ofFloat(leftDrawerView, "translationX", leftMoveTo)
        leftAnim.duration = 300
        leftAnim.start()

        // 背景のviewを表示する
        drawerBackground.visibility = View.VISIBLE

        connectButton?.isEnabled = false
        serverButton?.isEnabled = false

    }


    ///// IKEv2 状態変化リスナー

    override fun onVpnErrorState(state: VpnStateService.ErrorState?) {
        // NO_ERROR returns before counting. Each other error adds one, and the eleventh since the
        // last reset (10 becomes 11) stops IKEv2 and shows the dialog.
        if (VpnStateService.ErrorState.NO_ERROR === state) return
        if (++errCount > 10) {
            Toast.makeText(this, "接続に失敗しました。設定より通信方式を変更してください。", Toast.LENGTH_LONG).show()
            errCount = 0
            stopIKEv2()
            showConnectErrorDialog()
            return
        }
        when (state) {
            VpnStateService.ErrorState.NO_ERROR -> Log.d(TAG, "onVpnErrorState: NO_ERROR")
            VpnStateService.ErrorState.AUTH_FAILED -> Log.d(TAG, "onVpnErrorState: AUTH_FAILED")
            VpnStateService.ErrorState.PEER_AUTH_FAILED -> Log.d(TAG, "onVpnErrorState: PEER_AUTH_FAILED")
            VpnStateService.ErrorState.LOOKUP_FAILED -> Log.d(TAG, "onVpnErrorState: LOOKUP_FAILED")
            VpnStateService.ErrorState.UNREACHABLE -> Log.d(TAG, "onVpnErrorState: UNREACHABLE")
            VpnStateService.ErrorState.GENERIC_ERROR -> Log.d(TAG, "onVpnErrorState: GENERIC_ERROR")
            VpnStateService.ErrorState.PASSWORD_MISSING -> Log.d(TAG, "onVpnErrorState: PASSWORD_MISSING")
            VpnStateService.ErrorState.CERTIFICATE_UNAVAILABLE -> Log.d(TAG, "onVpnErrorState: CERTIFICATE_UNAVAILABLE")
            null -> Log.d(TAG, "onVpnErrorState: unknown")
        }
    }

    /**
     * Shared handler for IKEv2 callbacks and for states mapped from OpenVPN strings. A null state
     * is treated like a disconnect.
     */
    override fun onVpnStateChanged(state: VpnStateService.State?) {
        vpnState = state

        when (state) {
            VpnStateService.State.CONNECTING -> {
                Log.d(TAG, "onVpnStateChanged: CONNECTING")
                // The tag stays connect here, so the connect-button and menu guards still treat
                // the VPN as idle until CONNECTED.
                findViewById<Button>(R.id.fid_connectbutton)?.setBackgroundResource(R.drawable.connect_button_orange)
                disableViews()
            }
            VpnStateService.State.CONNECTED -> {
                Log.d(TAG, "onVpnStateChanged: CONNECTED")
                disableViews()
                connectView()
                enableFocus(R.id.fid_container)
                enableFocus(R.id.fid_connectbutton)
            }
            VpnStateService.State.DISABLED -> {
                Log.d(TAG, "onVpnStateChanged: DISABLED")
                disconnectView()
            }
            VpnStateService.State.DISCONNECTING -> {
                Log.d(TAG, "onVpnStateChanged: DISCONNECTING")
                disableViews()
                disconnectView()
            }
            null -> {
                Log.d(TAG, "onVpnStateChanged: unknown")
                disconnectView()
            }
        }
    }



    //// サーバーリスト取得

    override fun onDownload(status: Int, downloadname: String?) {
        // Any nonzero status is ignored. Only the "serverlist" result does any work here.
        if (status != 0) return
        if (downloadname == "serverlist") {
            var filepath = DataHolder.getAppFolder(this) + "/tmp/serverlist.xml"
            val file = File(filepath)
            FileInputStream(file).use { fis ->
                ServerListParser.parse(fis)
                // Starts one download per file name the new list placed in
                // DataHolder.openvpnfiles. Each is fetched from the base URL plus that name.
                DataHolder.openvpnfiles!!.forEach {
                    var dl: Downloader = Downloader(applicationContext, this)
                    dl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "https://vpn-provider.example/support/vpn/openvpn/file/" + it)
                }

                //自動接続
                if (DataHolder.getProfileBoolean(this, "AppStart", false)) {
                    // Runs only after the new list is parsed. isAutoStart keeps a tunnel that is
                    // already running from being stopped.
                    onConnectButton(true)
                }
            }
            return
        }
    }

    fun UpdateViewRegion() {

        // regionChoice must be a valid index into both the image list and the region map.
        findViewById<ImageView>(R.id.imageFlag).setImageResource(DataHolder.flagImageIDList[DataHolder.regionChoice])
        findViewById<TextView>(R.id.textFlag).text = DataHolder.regions!![DataHolder.regionChoice]

    }

    fun updateRegionMenu() {
        var flagsParentLayout = findViewById<LinearLayout>(R.id.flgParentLayout)
        // allViews counts the parent itself and all of its descendants. Above four, the rows are
        // taken to be present and are not added again.
        if (flagsParentLayout.allViews.count() > 4) return

        // Sorting by key lists rows in index order. The key also indexes
        // DataHolder.flagImageIDList, which has ten entries.
        DataHolder.regions!!.toSortedMap().forEach {
            var tagindex: Int = it.key
            var regionName: String = it.value

            var linearLayout = LinearLayout(this);
            flagLayoutList.add(linearLayout)

            val linearParam =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)

            // Heights, widths and margins in these rows are raw pixel values.
            linearParam.height = 60
            linearParam.width = flagsParentLayout.width
            linearLayout.setLayoutParams(linearParam)
            linearLayout.tag = tagindex
            // The tapped row's tag becomes the region. The drawer closes, the header updates, and
            // the choice is saved under "region", which onCreate reads.
            linearLayout.setOnClickListener {
                var targIdx: Int = it.tag as Int
                DataHolder.regionChoice = targIdx
                onMenuRightCloseClick()
                UpdateViewRegion()
                val pref: SharedPreferences =
                    getSharedPreferences("com.jalravan.androidtvapp", MODE_PRIVATE)
                pref.edit().putInt("region", DataHolder.regionChoice).apply()// 地域選択設定値
            }
            linearLayout.isFocusable = true
            linearLayout.orientation = LinearLayout.HORIZONTAL
            linearLayout.setBackgroundResource(R.drawable.menu_item_background_selector)


            var imageFlag = ImageView(this)
            val imageViewParam =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            imageViewParam.setMargins(30, 10, 0, 0)
            imageFlag.setLayoutParams(imageViewParam)
            imageFlag.setBackgroundResource(DataHolder.flagImageIDList[tagindex])
            imageFlag.layoutParams.height = 40
            imageFlag.layoutParams.width = 40


            val textViewParam =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            textViewParam.setMargins(20, 14, 0, 0)
            var textFlag = TextView(this)
            textFlag.text = regionName
            textFlag.setLayoutParams(textViewParam)
            textFlag.textSize = 16.0f
            textFlag.setTextColor(Color.WHITE)

            linearLayout.addView(imageFlag)
            linearLayout.addView(textFlag)
            flagsParentLayout.addView(linearLayout)


        }

    }

    /**
     * Only the latest clock task is kept here. It is created in connectView and cancelled in
     * onPause, disconnectView and onDestroy.
     */
    private var timerTask: TimerTask? = null
    /**
     * Replaced and cancelled on each connectView, and cancelled again in onDestroy.
     */
    private var timer: Timer? = null
}
