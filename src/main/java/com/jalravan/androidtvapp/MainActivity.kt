/*
 * Runs the single TV screen that starts and stops a VPN tunnel over OpenVPN or IKEv2, as selected
 * by DataHolder flags, and mirrors the tunnel state in the UI. onCreate loads preferences, parses
 * the bundled server list, starts a download of a newer list and makes sure an IKEv2 profile
 * exists for the chosen gateway. setStatus maps OpenVPN status strings onto the same VpnState
 * values the IKEv2 fragment reports, so onVpnStateChanged drives the view for both. The connect
 * button's text serves as the connected flag, and two side drawers slide in and out while D-pad
 * focus chains are rebuilt around them.
 */
package com.jalravan.androidtvapp

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.AsyncTask
import android.os.Bundle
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.allViews
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.navigation.NavigationView

import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import de.blinkt.openvpn.core.VpnStatus

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.UUID

import org.strongswan.android.data.VpnProfile
import org.strongswan.android.data.VpnProfileDataSource
import org.strongswan.android.data.VpnType
import org.strongswan.android.logic.VpnStateService
import org.strongswan.android.logic.VpnStateService.State as VpnState
import org.strongswan.android.ui.VpnProfileControlActivity
import org.strongswan.android.ui.VpnStateFragment

/**
 * Receives IKEv2 error and state callbacks from VpnStateFragment and download completions from
 * Downloader. OpenVPN updates come through the local broadcast receiver below and are funnelled
 * into the same onVpnStateChanged.
 */
class MainActivity : AppCompatActivity(),
    VpnStateFragment.VpnErrorStateListener,
    VpnStateFragment.VpnStateListener,
    Downloader.DownloadStateListener {

    private lateinit var dataSource: VpnProfileDataSource
    private lateinit var leftDrawerView: NavigationView
    private lateinit var rightDrawerView: NavigationView
    private lateinit var drawerBackground: View
    /**
     * Stays null unless IKEv2 is selected in onCreate or startIKEv2 has run. While it is null,
     * stopIKEv2 does nothing.
     */
    private var stateFragment: VpnStateFragment? = null
    /**
     * Holds the last value given to onVpnStateChanged, null included, from either tunnel type.
     */
    private var vpnState : VpnState? = null
    /**
     * Names the control that opened the right drawer, either "flagAreaBorder" or "pin_layout".
     * onMenuRightCloseClick reads it to put focus back on that control.
     */
    private var srcAreaOpen = ""
    /**
     * Holds the last OpenVPN status string that setStatus handled completely. Branches that stop
     * the tunnel return before this is written.
     */
    var presOpenVPNStatus: String = ""
    /**
     * Counts failures since the last CONNECTED state or the last connect press. It is shared by
     * the OpenVPN path, where more than 5 stops the tunnel, and the IKEv2 path, where more than 10
     * stops it.
     */
    var errCount = 0
    companion object{
        const val TAG = "SekaiVPN"
    }
    /**
     * Reports true when the platform's active network is connected or connecting, and false when
     * there is no active network at all. Used only to tell a real network loss from a tunnel-side
     * NONETWORK report.
     */
    fun netCheck(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting
    }
    /**
     * Registered for the local "connectionState" action only between onResume and onPause, so
     * OpenVPN updates that arrive while the activity is paused never reach setStatus.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // A missing "state" extra becomes the text "null" through toString(). That matches
                // no branch in setStatus, so it changes nothing but presOpenVPNStatus.
                val state = intent.getStringExtra("state").toString()
                TLogger.writeln("openvpn status:"+intent.getStringExtra("state"))
                setStatus(state)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // This is a separate try block, so a failure while handling the status does not stop
            // the traffic figures from being logged. Missing extras fall back to fixed defaults.
            try {
                val duration = intent.getStringExtra("duration") ?: "00:00:00"
                val lastPacketReceive = intent.getStringExtra("lastPacketReceive") ?: "0"
                val byteIn = intent.getStringExtra("byteIn") ?: " "
                val byteOut = intent.getStringExtra("byteOut") ?: " "

                Log.d(TAG, "openvpn val:$duration$lastPacketReceive$byteIn$byteOut")
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Translates one OpenVPN status string into UI and retry behaviour. Most strings map onto a
     * VpnState passed to onVpnStateChanged. RECONNECTING, NOPROCESS and NONETWORK feed errCount,
     * and at the threshold the tunnel is stopped with the failure toast.
     */
    fun setStatus(connectionState: String) {
        Log.d(TAG, "OpenVpnState: $connectionState")
        when {
            connectionState.equals("CONNECTED") -> {
                // A tunnel that is up again starts its retry count from zero.
                errCount = 0
                onVpnStateChanged(VpnState.CONNECTED)
            }
            // Building the config and authenticating both show the connecting background. No state
            // other than CONNECTED resets errCount.
            connectionState.equals("VPN_GENERATE_CONFIG") -> {
                onVpnStateChanged(VpnState.CONNECTING)
            }
            connectionState.equals("AUTH") -> {
                onVpnStateChanged(VpnState.CONNECTING)
            }
            // WAIT, GET_CONFIG and EXITING leave the UI as it is, but they are still recorded in
            // presOpenVPNStatus.
            connectionState.equals("WAIT") -> {
            }
            // An authentication failure stops the tunnel at once, without counting toward
            // errCount.
            connectionState.equals("AUTH_FAILED") -> {
                Toast.makeText(this,"接続に失敗しました。設定より通信方式を変更してください。",Toast.LENGTH_LONG).show()
                stopOpenVPN()
            }
            // errCount > 0 means the tunnel dropped after at least one retry since it was last up.
            // That is shown as a failure instead of a normal disconnect.
            connectionState.equals("DISCONNECTED") -> {
                if(errCount > 0) {
                    Toast.makeText(this,"接続に失敗しました。設定より通信方式を変更してください。",Toast.LENGTH_LONG).show()
                    errCount = 0
                }
                // Both calls end in disconnectView, which also restores the main focus chain
                // through enableViews.
                onVpnStateChanged(VpnState.DISCONNECTING)
                onVpnStateChanged(VpnState.DISABLED)
            }
            // The counter climbs across RECONNECTING, NOPROCESS and NONETWORK reports alike. For
            // example, starting from 0, the sixth RECONNECTING brings errCount to 6, which passes
            // the limit of 5 and stops the tunnel.
            connectionState.equals("RECONNECTING") -> {
                errCount++
                if(errCount > 5){
                    Toast.makeText(this,"接続に失敗しました。設定より通信方式を変更してください。",Toast.LENGTH_LONG).show()
                    errCount = 0
                    stopOpenVPN()
                    // Returning here skips the presOpenVPNStatus update at the end.
                    return
                }
            }
            // If the device itself has no network, the tunnel is stopped right away. Otherwise the
            // report is counted as a tunnel-side failure.
            connectionState.equals("NONETWORK") -> {
                val res = netCheck(this)
                if(!res) {
                    Toast.makeText(this,"接続に失敗しました。設定より通信方式を変更してください。",Toast.LENGTH_LONG).show()
                    errCount = 0
                    stopOpenVPN()
                    return
                }else{
                    // This branch has no limit check of its own. The count it adds is tested by
                    // the next RECONNECTING or NOPROCESS report.
                    errCount++
                }
            }
            connectionState.equals("NOPROCESS") -> {
                errCount++
                if(errCount > 5){
                    Toast.makeText(this,"接続に失敗しました。設定より通信方式を変更してください。",Toast.LENGTH_LONG).show()
                    errCount = 0
                    stopOpenVPN()
                    return
                }
            }
            connectionState.equals("GET_CONFIG") -> {
            }
            connectionState.equals("EXITING") -> {
            }
        }
        presOpenVPNStatus = connectionState
    }
    /**
     * Collects every region row that updateRegionMenu adds, so that onMenuRightCloseClick can
     * remove those rows from flgParentLayout again.
     */
    private var flagLayoutList:MutableList<LinearLayout> = mutableListOf<LinearLayout>()

    /**
     * Makes the view focusable and sets its four D-pad neighbours, given in the order up, down,
     * left, right. findViewById must find the id, or the calls that follow throw.
     */
    fun enableFocus(id: Int,fup:Int,fud:Int,ful:Int,fur:Int)
    {
        var view = findViewById<View>(id)
        view.isFocusable = true
        view.nextFocusUpId = fup
        view.nextFocusDownId = fud
        view.nextFocusLeftId = ful
        view.nextFocusRightId = fur
    }
    /**
     * Makes the view unfocusable and points every direction back at the view itself, so D-pad
     * presses cannot move away through its links.
     */
    fun disableFocus(id: Int)
    {
        var view = findViewById<View>(id)
        view.isFocusable = false
        view.nextFocusUpId = id
        view.nextFocusDownId = id
        view.nextFocusLeftId = id
        view.nextFocusRightId = id
    }
    /**
     * The order of steps matters here. Preferences and the bundled server list must be loaded
     * before the region view, the gateway lookup and the tunnel-type checks use DataHolder.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "MainActivity:onCreate")
        setContentView(R.layout.activity_main)
        // Sets up the OpenVPN log cache in the app cache directory.
        VpnStatus.initLogCache(cacheDir)

        // Preferences must be loaded before serverChoice(), isOpenVPN and isIKEv2 are used
        // further down.
        DataHolder.readPreferences(this)
        // onDestroy stops both tunnels only when this flag has been set to true after this point.
        DataHolder.isRelogin = false

        // Set up D-pad focus navigation
        enableFocus(R.id.fid_menubutton,R.id.fid_menubutton,R.id.fid_flagarea,R.id.fid_menubutton,R.id.fid_flagarea)
        // The main chain runs down from menu to flag area, then to the connect button, then to the
        // bottom row. In the bottom row, left and right move between settings, key and server.
        enableFocus(R.id.fid_container,R.id.fid_container,R.id.fid_flagarea,R.id.fid_menubutton,R.id.fid_container)
        enableFocus(R.id.fid_flagarea,R.id.container,R.id.fid_connectbutton,R.id.fid_menubutton,R.id.fid_flagarea)
        enableFocus(R.id.fid_connectbutton,R.id.container,R.id.fid_settings_bottom,R.id.fid_menubutton,R.id.fid_connectbutton)
        enableFocus(R.id.fid_settings_bottom,R.id.fid_connectbutton,R.id.fid_settings_bottom,R.id.fid_settings_bottom,R.id.fid_key_bottom)
        enableFocus(R.id.fid_key_bottom,R.id.fid_connectbutton,R.id.fid_key_bottom,R.id.fid_settings_bottom,R.id.fid_server_buttom)
        enableFocus(R.id.fid_server_buttom,R.id.fid_connectbutton,R.id.fid_server_buttom,R.id.fid_key_bottom,R.id.fid_server_buttom)

        // The bundled list is parsed first, so DataHolder has regions to show before the
        // downloaded list arrives in onDownload.
        val serverlist = applicationContext.resources.openRawResource(R.raw.defaultserverlist).buffered()
        ServerListParser.parse(serverlist)

        // This is the same preferences file that a region row's click listener writes "region" to.
        // With no saved value, region 0 is used.
        val savedata = getSharedPreferences(
            "com.jalravan.androidtvapp",
            Context.MODE_PRIVATE
        )
        DataHolder.regionChoice = savedata.getInt("region",0)
        UpdateViewRegion()
        // The tmp folder must exist before the downloader and startOpenVPN use files under it.
        checkFolder(applicationContext)
        // The name "serverlist" passed with the URL is what onDownload matches before it reparses
        // the list.
        val downloader = Downloader(applicationContext,this)
        downloader.registerListener(this)
        downloader.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            "https://www.isp.example/support/vpn/sekaivpn/serverlist.xml",
            "serverlist"
        )

        leftDrawerView = findViewById(R.id.left_drawer)
        // Both drawers start pushed off-screen: the left one by its width to the left, the right
        // one by its width to the right. The open and close animations move translationX between 0
        // and ±width. The shifts wait for the first layout, which gives the widths.
        leftDrawerView.post {
            if(leftDrawerView.x>=0){
                leftDrawerView.x = leftDrawerView.x - leftDrawerView.width
            }
        }
        // displayWidth is used to decide whether the right drawer still needs to be shifted
        // off-screen.
        val displayMetrics = applicationContext.getResources().getDisplayMetrics()
        val displayWidth = displayMetrics.widthPixels
        val displayHeight = displayMetrics.heightPixels


        rightDrawerView = findViewById(R.id.right_drawer)
        rightDrawerView.post {
            if(rightDrawerView.x<displayWidth){
                rightDrawerView.x = rightDrawerView.x + rightDrawerView.width

            }
        }

        System.loadLibrary("strongswan");

        // The data source stays open for the activity's lifetime. findProfileByGateway and
        // startIKEv2 depend on it being open, and onDestroy closes it.
        dataSource = VpnProfileDataSource(this)
        dataSource.open()
        // Profiles are looked up by gateway, so each server gets at most one profile created here.
        // The fields match those startIKEv2 uses when it has to create one.
        var gateway = DataHolder.serverChoice()
        var profile: VpnProfile? = findProfileByGateway(gateway)
        if (profile == null) {
            profile = VpnProfile()
            profile!!.gateway = gateway
            profile!!.localId = "ikev2.example"
            profile!!.name = "sekaivpn"
            profile!!.password = DataHolder.password
            profile!!.remoteId = "ikev2.example"
            profile!!.username = DataHolder.username
            profile!!.vpnType = VpnType.IKEV2_EAP
            profile!!.uuid = UUID.randomUUID()
            profile!!.flags = 0x0000
            profile!!.selectedAppsHandling = VpnProfile.SelectedAppsHandling.SELECTED_APPS_DISABLE

            dataSource.insertProfile(profile!!)
        }

        drawerBackground = findViewById(R.id.drawer_bg)

        // Hook up the state fragment for IKEv2 status updates
        if (DataHolder.isIKEv2) {
            // Uses the fragment declared in the layout, if there is one. The safe cast leaves
            // stateFragment null when it is missing, and getVPNStatus asks for the current IKEv2
            // state.
            stateFragment = supportFragmentManager.findFragmentById(R.id.vpn_state_fragment) as? VpnStateFragment
            stateFragment?.setVpnErrorStateListener(this)
            stateFragment?.setVpnStateListener(this)
            stateFragment?.getVPNStatus()
        }

        // Reads the OpenVPN status directly, because broadcasts sent before onResume registered
        // the receiver were never received.
        if (DataHolder.isOpenVPN) {
            var state = OpenVPNService.getStatus()
            setStatus(state)
        }
        // Set up the UI
        findViewById<LinearLayout>(R.id.menu_close_layout).setOnClickListener {
            onMenuCloseClick()
        }
        findViewById<Button>(R.id.fid_menubutton).setOnClickListener {
            onMenuButtonClick()
        }
        findViewById<Button>(R.id.fid_connectbutton).setOnClickListener {
            onConnectButton(false)
        }
        // The settings and server-choice controls compare the connect button's text with the
        // disconnect string. While connected they only show a toast and do not open.
        findViewById<LinearLayout>(R.id.fid_settings_bottom).setOnClickListener {
            val buttonConnect = findViewById<Button>(R.id.fid_connectbutton)
            if(buttonConnect!=null && buttonConnect.text == getString(R.string.disconnect)) {
                Toast.makeText(this,"VPN接続中は変更できません",Toast.LENGTH_LONG).show()
            }else {
                showSettingsFragment("settings_layout")
            }
        }
        findViewById<LinearLayout>(R.id.menu_settings_layout).setOnClickListener {
            val buttonConnect = findViewById<Button>(R.id.fid_connectbutton)
            if(buttonConnect!=null && buttonConnect.text == getString(R.string.disconnect)) {
                Toast.makeText(this,"VPN接続中は変更できません",Toast.LENGTH_LONG).show()
            }else {
                showSettingsFragment("menu_settings_layout")
                onMenuCloseClick()
            }
        }
        findViewById<LinearLayout>(R.id.fid_key_bottom).setOnClickListener {
            onConnectButton(false)
        }
        findViewById<LinearLayout>(R.id.fid_server_buttom).setOnClickListener {
            val buttonConnect = findViewById<Button>(R.id.fid_connectbutton)
            if(buttonConnect!=null && buttonConnect.text == getString(R.string.disconnect)) {
                Toast.makeText(this,"VPN接続中は変更できません",Toast.LENGTH_LONG).show()
            }else {
                // Recorded so that closing the region drawer returns focus to the bottom server
                // button and not to the flag area.
                srcAreaOpen = "pin_layout"
                showFlagsArea()
            }
        }
        findViewById<TextView>(R.id.fid_flagarea).setOnClickListener {
            val buttonConnect = findViewById<Button>(R.id.fid_connectbutton)
            if(buttonConnect!=null && buttonConnect.text == getString(R.string.disconnect)) {
                Toast.makeText(this,"VPN接続中は変更できません",Toast.LENGTH_LONG).show()
            }else {
                srcAreaOpen = "flagAreaBorder"
                showFlagsArea()
            }
        }
        findViewById<LinearLayout>(R.id.menu_close_r_layout).setOnClickListener {
            onMenuRightCloseClick()
        }


        findViewById<LinearLayout>(R.id.menu_version_layout).setOnClickListener {
            showVersionFragment()
            onMenuCloseClick()
        }
        findViewById<LinearLayout>(R.id.menu_user_layout).setOnClickListener {
            showReLoginFragment()
            onMenuCloseClick()
        }

        // A tap on the dim background slides only the left drawer away. Unlike onMenuCloseClick,
        // it does not move focus or disable the menu rows.
        findViewById<FrameLayout>(R.id.drawer_bg).setOnClickListener {
            drawerBackground.visibility = View.INVISIBLE

            val dAnime = ObjectAnimator.ofFloat(leftDrawerView, "translationX", -leftDrawerView.width.toFloat())
            dAnime.duration = 300
            dAnime.start()
        }

    }
    /**
     * Opens the region drawer. It builds the rows first, then slides the drawer to translationX 0
     * over 300 ms, shows the dim background and puts focus on the drawer's close row.
     */
    fun showFlagsArea() {
        enableFocus(R.id.menu_close_r_layout,R.id.menu_close_r_layout,R.id.menu_close_r_layout,R.id.menu_close_r_layout,R.id.menu_close_r_layout)
        updateRegionMenu()
        rightDrawerView.visibility = View.VISIBLE
        val dAnime = ObjectAnimator.ofFloat(rightDrawerView, "translationX", 0F)
        dAnime.duration = 300
        dAnime.start()

        drawerBackground.visibility = View.VISIBLE
        val vv = findViewById<LinearLayout>(R.id.menu_close_r_layout)
        vv.isSelected = true
        vv.requestFocus()
    }
    /**
     * Replaces the content of fid_container with a new settings fragment. The opening control's
     * name is passed as the "src" argument.
     */
    fun showSettingsFragment(srcname:String) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragSettings = SettingsFragment()
        val bundle = Bundle()
        bundle.putString("src",srcname)
        fragSettings.setArguments(bundle)
        fragmentTransaction.replace(R.id.fid_container, fragSettings)
        fragmentTransaction.commit()
    }

    /**
     * Replaces fid_container with a new SupportFragment. No arguments are passed.
     */
    fun showSupportFragment()
    {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val support = SupportFragment()
        fragmentTransaction.replace(R.id.fid_container, support)
        fragmentTransaction.commit()
    }
    fun showVersionFragment()
    {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val ver = VersionFragment()
        fragmentTransaction.replace(R.id.fid_container, ver)
        fragmentTransaction.commit()
    }
    fun showReLoginFragment()
    {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val reLogin = ReLoginFragment()
        fragmentTransaction.replace(R.id.fid_container, reLogin)
        fragmentTransaction.commit()
    }

    /**
     * Handles the connect/disconnect press for both tunnel types. An auto-start only goes ahead
     * while the button still reads "connect", so it never disconnects a live tunnel. OpenVPN takes
     * precedence when both flags are set.
     */
    fun onConnectButton(isAutoStart: Boolean)
    {
        if(isAutoStart)
        {
            val buttonView = findViewById<Button>(R.id.fid_connectbutton)
            if(buttonView!=null && buttonView.text == getString(R.string.connect)) {
            }else{
                return
            }
        }
        // Each manual or automatic attempt starts with a fresh failure count.
        errCount = 0
        if (DataHolder.isOpenVPN) {
            prepareOpenVPN()
        } else if (DataHolder.isIKEv2) {
            prepareIKEv2()
        }
        val layout = findViewById<ConstraintLayout>(R.id.fid_container)
        layout.isSelected = true
        layout.requestFocus()

    }
    /**
     * Slides the right drawer back by its width over 300 ms and returns focus to the control that
     * opened it. It then removes the generated region rows and cuts the close row's focus links.
     */
    fun onMenuRightCloseClick()
    {
        // Hide drawer animation
        drawerBackground.visibility = View.INVISIBLE
        val dAnime = ObjectAnimator.ofFloat(rightDrawerView, "translationX", rightDrawerView.width.toFloat())
        dAnime.duration = 300
        dAnime.start()
        if(srcAreaOpen == "flagAreaBorder") {
            val fa = findViewById<TextView>(R.id.fid_flagarea)
            fa.isSelected = true
            fa.requestFocus()
        }
        else if(srcAreaOpen == "pin_layout") {
            val fa = findViewById<LinearLayout>(R.id.fid_server_buttom)
            fa.isSelected = true
            fa.requestFocus()
        }

        // Removing the rows lowers the view count again, so the next updateRegionMenu call passes
        // its size check and rebuilds the rows from current data.
        val flagsParentLayout = findViewById<LinearLayout>(R.id.flgParentLayout)
        for (x in flagLayoutList)
        {
            flagsParentLayout.removeView(x)
        }
        disableFocus(R.id.menu_close_r_layout)
    }
    /**
     * Registers for OpenVPN state broadcasts. This is paired with the unregister call in onPause.
     */
    override fun onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentFilter("connectionState"))
        super.onResume()
    }
    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onPause()
    }
    /**
     * Both tunnels are stopped here only when DataHolder.isRelogin was set to true after onCreate.
     * Otherwise a running tunnel outlives the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        dataSource.close()
        if(DataHolder.isRelogin){
            stopOpenVPN();
            stopIKEv2();
        }
    }
    /**
     * Returns the stored strongSwan profile for that gateway, or null when there is none.
     * dataSource must already be open.
     */
    fun findProfileByGateway(gateway: String): VpnProfile? {
        return dataSource.getVpnProfileByGateway(gateway)
    }
    /**
     * mkdir creates only the last folder, so the app folder returned by DataHolder must already
     * exist. Any failure is ignored.
     */
    fun checkFolder(context: Context)
    {
        val dir = DataHolder.getAppFolder(context)+"/tmp/"
        val f = File(dir)
        if (!f.exists()) {
            f.mkdir()
        }
    }

    /**
     * Returns from the VPN consent screen started in prepareOpenVPN. Only the result code is
     * checked, so any OK result starts OpenVPN.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            startOpenVPN()
        }
    }

    /**
     * Chooses between start and stop from the button text. Starting first asks the platform for
     * VPN consent; when prepare returns null, consent already exists and the tunnel starts at
     * once.
     */
    fun prepareOpenVPN()
    {
        val buttonView = findViewById<Button>(R.id.fid_connectbutton)
        if(buttonView!=null && buttonView.text == getString(R.string.connect))
        {
            val intent = VpnService.prepare(this)

            if (intent != null) {
                startActivityForResult(intent, 1)
            } else {
                startOpenVPN()
            }
        }
        else
        {
            stopOpenVPN();
        }
    }
    /**
     * Loads the .ovpn file for the chosen server from the tmp folder and hands its text to
     * OpenVpnApi. The file name swaps dots for underscores, so a server "a.b.c" is read from
     * tmp/a_b_c.ovpn.
     */
    fun startOpenVPN()
    {
        try {

            var ovpnfilename = DataHolder.serverChoice().replace('.','_')+".ovpn"
            val ovfilename = DataHolder.getAppFolder(this)+"/tmp/"+ovpnfilename
            //開く
            val fileInputStream = FileInputStream(ovfilename)

            val br = BufferedReader(InputStreamReader(fileInputStream))

            var strLine: String? = ""
            var confstr = ""
            while (true) {
                strLine = br.readLine()
                if(strLine==null) break;
                // trimIndent runs on the interpolated text, so a line that has text loses its
                // leading whitespace and gets one newline after it. confstr ends up as the file's
                // lines joined by newlines.
                val conf = """
                        $strLine
                        
                        """.trimIndent()
                confstr += conf
            }
            br.close()

            // A missing or unreadable file ends up in the catch block, which only prints the
            // trace. The UI then stays in its current state.
            OpenVpnApi.startVpn(this, confstr, "Japan", DataHolder.username, DataHolder.password)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun stopOpenVPN()
    {
        OpenVPNThread.stop();
    }

    /**
     * Mirrors prepareOpenVPN for IKEv2. The button's "connect" text means start, and any other
     * text means disconnect through the state fragment.
     */
    fun prepareIKEv2()
    {
        val buttonView = findViewById<Button>(R.id.fid_connectbutton)
        if(buttonView!=null && buttonView.text == getString(R.string.connect))
        {
            startIKEv2()
        }
        else
        {
            stopIKEv2()
        }
    }

    /**
     * Puts a fresh VpnStateFragment into the content area with this activity as its listener. It
     * then makes sure the gateway's profile carries the current credentials and asks the
     * strongSwan control activity to start that profile by its UUID.
     */
    fun startIKEv2()
    {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        stateFragment = VpnStateFragment()
        stateFragment!!.setVpnErrorStateListener(this)
        stateFragment!!.setVpnStateListener(this)
        stateFragment!!.getVPNStatus()
        fragmentTransaction.replace(R.id.fid_container, stateFragment!!)
        fragmentTransaction.commit()

        val gateway = DataHolder.serverChoice()
        var profile: VpnProfile? = findProfileByGateway(gateway)
        if (profile == null) {
            profile = VpnProfile()
            profile!!.gateway = gateway
            profile!!.localId = "ikev2.example"
            profile!!.name = "sekaivpn"
            profile!!.password = DataHolder.password
            profile!!.remoteId = "ikev2.example"
            profile!!.username = DataHolder.username
            profile!!.vpnType = VpnType.IKEV2_EAP
            profile!!.uuid = UUID.randomUUID()
            profile!!.flags = 0x0000
            profile!!.selectedAppsHandling = VpnProfile.SelectedAppsHandling.SELECTED_APPS_DISABLE

            dataSource.insertProfile(profile!!)
        }
        else {
            profile.username = DataHolder.username
            profile!!.password = DataHolder.password

            dataSource.updateVpnProfile(profile)
        }
        val intent = Intent(this, VpnProfileControlActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = VpnProfileControlActivity.START_PROFILE
        intent.putExtra(VpnProfileControlActivity.EXTRA_VPN_PROFILE_ID, profile!!.uuid.toString())
        startActivity(intent)
    }

    /**
     * Asks the current state fragment to disconnect. It does nothing if no fragment has been
     * attached.
     */
    fun stopIKEv2()
    {
        stateFragment?.disconnect()
    }

    /**
     * Switches the button and key label to the disconnect text, the key image to locked and the
     * background to the connected image. Other code reads that button text as the "connected"
     * flag.
     */
    fun connectView()
    {
        val button = findViewById<Button>(R.id.fid_connectbutton)
        if (button != null) {
            button.text = getString(R.string.disconnect)
        }
        val keyimage = findViewById<ImageView>(R.id.keyButton)
        keyimage.setImageResource(R.drawable.key_locked)

        val applicationView = findViewById<ConstraintLayout>(R.id.fid_container)
        applicationView.setBackgroundResource(R.drawable.bg_connected)

        val keyLabel = findViewById<TextView>(R.id.keyLabel)
        keyLabel.text = getString(R.string.disconnect)
    }
    /**
     * Reverses connectView, putting the "connect" text back, so the next press starts a tunnel. It
     * also rebuilds the main focus chain and focuses the content area.
     */
    fun disconnectView()
    {
        val button = findViewById<Button>(R.id.fid_connectbutton)
        if (button != null) {
            button.text = getString(R.string.connect)
        }

        val keyimage = findViewById<ImageView>(R.id.keyButton)
        keyimage.setImageResource(R.drawable.key_unlock)

        val applicationView = findViewById<ConstraintLayout>(R.id.fid_container)
        applicationView.setBackgroundResource(R.drawable.bg_no_connect)

        val keyLabel = findViewById<TextView>(R.id.keyLabel)
        keyLabel.text = getString(R.string.connect)

        enableViews()
    }
    /**
     * Cuts every main-screen control out of D-pad navigation, using the same ids that enableViews
     * restores.
     */
    fun disableViews()
    {
        disableFocus(R.id.fid_menubutton)
        disableFocus(R.id.fid_container)
        disableFocus(R.id.fid_flagarea)
        disableFocus(R.id.fid_connectbutton)
        disableFocus(R.id.fid_settings_bottom)
        disableFocus(R.id.fid_key_bottom)
        disableFocus(R.id.fid_server_buttom)
    }
    /**
     * Restores the same focus links set in onCreate, then moves focus to the content area.
     */
    fun enableViews()
    {
        enableFocus(R.id.fid_menubutton,R.id.fid_menubutton,R.id.fid_flagarea,R.id.fid_menubutton,R.id.fid_flagarea)
        enableFocus(R.id.fid_container,R.id.fid_container,R.id.fid_flagarea,R.id.fid_menubutton,R.id.fid_container)
        enableFocus(R.id.fid_flagarea,R.id.container,R.id.fid_connectbutton,R.id.fid_menubutton,R.id.fid_flagarea)
        enableFocus(R.id.fid_connectbutton,R.id.container,R.id.fid_settings_bottom,R.id.fid_menubutton,R.id.fid_connectbutton)
        enableFocus(R.id.fid_settings_bottom,R.id.fid_connectbutton,R.id.fid_settings_bottom,R.id.fid_settings_bottom,R.id.fid_key_bottom)
        enableFocus(R.id.fid_key_bottom,R.id.fid_connectbutton,R.id.fid_key_bottom,R.id.fid_settings_bottom,R.id.fid_server_buttom)
        enableFocus(R.id.fid_server_buttom,R.id.fid_connectbutton,R.id.fid_server_buttom,R.id.fid_key_bottom,R.id.fid_server_buttom)
        val vv = findViewById<View>(R.id.fid_container)
        vv.isSelected = true
        vv.requestFocus()
    }
    /**
     * Slides the left drawer back by its width and hands focus to the menu button. It then
     * disables the four menu rows so the D-pad cannot reach them while they are hidden.
     */
    private fun onMenuCloseClick()
    {
        // Hide left drawer animation
        drawerBackground.visibility = View.INVISIBLE
        val dAnime = ObjectAnimator.ofFloat(leftDrawerView, "translationX", -leftDrawerView.width.toFloat())
        dAnime.duration = 300
        dAnime.start()
        val mb = findViewById<Button>(R.id.fid_menubutton)
        mb.isSelected = true
        mb.requestFocus()
        disableFocus(R.id.menu_close_layout)
        disableFocus(R.id.menu_user_layout)
        disableFocus(R.id.menu_settings_layout)
        disableFocus(R.id.menu_version_layout)
    }
    /**
     * Links the four menu rows into a vertical chain of close, user, settings and version before
     * sliding the drawer in. Left and right keep focus on the same row.
     */
    fun onMenuButtonClick()
    {
        enableFocus(R.id.menu_close_layout,R.id.menu_close_layout,R.id.menu_user_layout,R.id.menu_close_layout,R.id.menu_close_layout)
        enableFocus(R.id.menu_user_layout,R.id.menu_close_layout,R.id.menu_settings_layout,R.id.menu_user_layout,R.id.menu_user_layout)
        enableFocus(R.id.menu_settings_layout,R.id.menu_user_layout,R.id.menu_version_layout,R.id.menu_settings_layout,R.id.menu_settings_layout)
        enableFocus(R.id.menu_version_layout,R.id.menu_settings_layout,R.id.menu_version_layout,R.id.menu_version_layout,R.id.menu_version_layout)
        leftDrawerView.visibility = View.VISIBLE
        val dAnime = ObjectAnimator.ofFloat(leftDrawerView, "translationX", 0F)
        dAnime.duration = 300
        dAnime.start()

        drawerBackground.visibility = View.VISIBLE
        val vv = findViewById<LinearLayout>(R.id.menu_close_layout)
        vv.isSelected = true
        vv.requestFocus()
    }
    //========Vpn Connect========
    override fun onVpnErrorState(errorState: VpnStateService.ErrorState?)
    {
        // NO_ERROR returns before counting, so only real errors, or a null state, raise errCount.
        if(VpnStateService.ErrorState.NO_ERROR == errorState) return;
        // A null state is counted too. On the eleventh counted error the tunnel is stopped and the
        // counter is reset.
        errCount++
        if(errCount > 10){
            Toast.makeText(this,"接続に失敗しました。設定より通信方式を変更してください。",Toast.LENGTH_LONG).show()
            errCount = 0
            stopIKEv2()
            return
        }
        if (errorState == null) {
            Log.d(TAG, "onVpnErrorState: unknown")
            return
        }

        when (errorState) {
            VpnStateService.ErrorState.NO_ERROR -> Log.d(TAG, "onVpnErrorState: NO_ERROR")
            VpnStateService.ErrorState.AUTH_FAILED -> Log.d(TAG, "onVpnErrorState: AUTH_FAILED")
            VpnStateService.ErrorState.PEER_AUTH_FAILED -> Log.d(TAG, "onVpnErrorState: PEER_AUTH_FAILED")
            VpnStateService.ErrorState.LOOKUP_FAILED -> Log.d(TAG, "onVpnErrorState: LOOKUP_FAILED")
            VpnStateService.ErrorState.UNREACHABLE -> Log.d(TAG, "onVpnErrorState: UNREACHABLE")
            VpnStateService.ErrorState.GENERIC_ERROR -> Log.d(TAG, "onVpnErrorState: GENERIC_ERROR")
            VpnStateService.ErrorState.PASSWORD_MISSING -> Log.d(TAG, "onVpnErrorState: PASSWORD_MISSING")
            VpnStateService.ErrorState.CERTIFICATE_UNAVAILABLE -> Log.d(TAG, "onVpnErrorState: CERTIFICATE_UNAVAILABLE")
        }
    }

    /**
     * Single sink for state from both tunnel types. A null state is treated like a disconnect.
     * CONNECTING only changes the background, leaving the button text and focus as they are.
     */
    override fun onVpnStateChanged(newState: VpnState?)
    {
        // Stored before the null check, so a null state is also kept.
        vpnState = newState;

        if (newState == null) {
            Log.d(TAG, "onVpnStateChanged: unknown")
            disconnectView()
            return
        }

        when (newState) {
            VpnState.DISABLED-> {
                Log.d(TAG, "onVpnStateChanged: DISABLED")
                disconnectView()
            }
            VpnState.CONNECTING-> {
                Log.d(TAG, "onVpnStateChanged: CONNECTING")
                val applicationView = findViewById<ConstraintLayout>(R.id.fid_container)
                applicationView.setBackgroundResource(R.drawable.bg_connecting)
            }
            VpnState.CONNECTED-> {
                Log.d(TAG, "onVpnStateChanged: CONNECTED")
                connectView()
                val vv = findViewById<View>(R.id.fid_container)
                vv.isSelected = true
                vv.requestFocus()
            }
            VpnState.DISCONNECTING-> {
                Log.d(TAG, "onVpnStateChanged: DISCONNECTING")
                disconnectView()
            }
        }
    }

    /**
     * Status 0 with the name "serverlist" means the fresh list was saved to tmp/serverlist.xml.
     * Other statuses and names are ignored here.
     */
    override fun onDownload(status: Int, downloadname: String?) {
        when (status)
        {
            0 -> {
                if(downloadname=="serverlist") {

                    val filename = DataHolder.getAppFolder(this)+"/tmp/serverlist.xml"
                    val staticFile: File = File(filename)
                    //開く
                    FileInputStream(staticFile).use { fileInputStream ->
                        ServerListParser.parse(fileInputStream)

                        // After the reparse, each OpenVPN config named in the list is fetched with
                        // its own Downloader on the thread pool. openvpnfiles must be non-null
                        // here or this throws.
                        for(name in DataHolder.openvpnfiles!!)
                        {
                            Downloader(applicationContext, this).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                "https://www.isp.example/support/vpn/openvpn/file/" + name,
                            )
                        }
                        // With the "AppStart" preference on, the app connects by itself once the
                        // list is in. The auto-start guard in onConnectButton skips this when
                        // already connected.
                        if(DataHolder.getProfileBoolean(this,"AppStart",false)) {
                            onConnectButton(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the flag image and region name for regionChoice. flagImageIDList is indexed by
     * regionChoice, and regions must be non-null.
     */
    fun UpdateViewRegion()
    {
        //update imageview、textview
        var imageFlag = findViewById<ImageView>(R.id.imageFlag)
        imageFlag.setImageResource(DataHolder.flagImageIDList[DataHolder.regionChoice])
        var textFlag = findViewById<TextView>(R.id.textFlag)
        textFlag.text = DataHolder.regions!![DataHolder.regionChoice]
    }

    /**
     * Builds one focusable row per region in the right drawer. Each row holds a 40×40 flag and the
     * region name, and the rows are chained for the D-pad from the close row down to the last row.
     */
    fun updateRegionMenu()
    {
        //regionsの文字列をとって生成する
        val flagsParentLayout = findViewById<LinearLayout>(R.id.flgParentLayout)

        var closeRow = findViewById<LinearLayout>(R.id.menu_close_r_layout)

        // The count includes flagsParentLayout and its fixed children. Above 4, the rows are taken as
        // already built and nothing is added.
        if(flagsParentLayout.allViews.count()>4) return;
        var focusUp:Int = R.id.menu_close_r_layout
        var lastRow: LinearLayout? = null//最後のメニュー
        enableFocus(R.id.menu_close_r_layout,R.id.menu_close_r_layout,R.id.menu_close_r_layout,R.id.menu_close_r_layout,R.id.menu_close_r_layout);
        // Each row's id is generated one step ahead, so the current row can point its down link at
        // the id the next row will take.
        var next = View.generateViewId()

        // Rows follow ascending key order, so the D-pad chain runs from the lowest key to the
        // highest.
        for((k,v) in DataHolder.regions!!.toSortedMap())
        {
            val linearLayout = LinearLayout(this)
            lastRow = linearLayout
            flagLayoutList.add(linearLayout)
            val linearParam = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The sizes and margins here are raw pixel values. The row width is copied from the
            // parent's current width, so it is only right once the drawer has been laid out.
            linearParam.height = 120
            linearParam.width = flagsParentLayout.width
            linearLayout.layoutParams = linearParam
            // The region key travels in the tag and is read back as Int on click. It also indexes
            // DataHolder.flagImageIDList, so keys must lie in 0..9.
            linearLayout.tag = k
            linearLayout.setOnClickListener {
                DataHolder.regionChoice = it.tag as Int
                onMenuRightCloseClick()
                UpdateViewRegion()
                val savedata = getSharedPreferences("com.jalravan.androidtvapp",Context.MODE_PRIVATE);
                val savedataEditor = savedata.edit()
                savedataEditor.putInt("region",DataHolder.regionChoice)
                savedataEditor.apply()
            }

            // For keys 0, 1 and 2, row 0 gets id A with down link B, row 1 gets B with up A and
            // down C, and row 2 gets C with up B. Row 2's down link is pointed back at C after the
            // loop.
            linearLayout.id = next
            // Only the row for key 0 is linked below the close row. If there is no key 0, moving
            // down from the close row reaches no region row.
            if(k == 0){
                closeRow.setNextFocusDownId(linearLayout.id)
            }
            linearLayout.isFocusable = true
            linearLayout.isFocusableInTouchMode = true
            linearLayout.orientation = LinearLayout.HORIZONTAL
            linearLayout.setBackgroundResource(R.drawable.menu_item_background_selector)
            linearLayout.nextFocusUpId = focusUp
            linearLayout.nextFocusLeftId = linearLayout.id
            linearLayout.nextFocusRightId = linearLayout.id
            next = View.generateViewId()
            linearLayout.nextFocusDownId = next
            focusUp = linearLayout.id

            // ImageViewの設定
            val imageView = ImageView(this)
            val imageViewParam = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            imageViewParam.setMargins(30, 40, 0, 0)
            imageView.layoutParams = imageViewParam
            imageView.setBackgroundResource(DataHolder.flagImageIDList[k])
            imageView.layoutParams.height = 40
            imageView.layoutParams.width = 40

            // TextView
            val textViewParam = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            textViewParam.setMargins(20, 40, 0, 0)
            val textView = TextView(this)
            textView.setText(v)
            textView.layoutParams = textViewParam
            textView.textSize = (16f)
            textView.setTextColor(Color.WHITE)
            // Linear LayoutへImageViewとTextViewを追加
            linearLayout.addView(imageView)
            linearLayout.addView(textView)

            flagsParentLayout.addView(linearLayout)

        }
        // The last row's down link points at an id that no view has, so it is turned back onto
        // itself. This keeps focus from leaving the list at the bottom.
        lastRow?.setNextFocusDownId(lastRow.id)
    }
}
