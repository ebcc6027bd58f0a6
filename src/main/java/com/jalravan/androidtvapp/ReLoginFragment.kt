/*
 * Overlays a re-login panel on its host activity. It disables the host's menu button, prefills the
 * username and password from DataHolder on the first layout, and offers two exits. The login
 * button blanks the stored credentials in DataHolder and in shared preferences, removes this
 * fragment, starts the login activity that fits the device type and sets DataHolder.isRelogin. The
 * close button calls closeFragment, which removes the fragment, restores the menu button, starts
 * the matching main activity and finishes the host. An Authenticator created in onCreateView
 * reports to onAuth: a nonzero status routes to the login screen and zero goes to closeFragment.
 */
package com.jalravan.androidtvapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [ReLoginFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ReLoginFragment : Fragment(), Authenticator.AuthenticatorStateListener {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Created and registered again on every onCreateView, so a recreated view replaces the earlier
     * instance with a new listener registration.
     */
    private var authenticator: Authenticator? = null
    // ===================================
    // プライベート
    // ===================================
    private var isInit = false;

    /**
     * Without arguments, for example when the fragment was not built through newInstance, both
     * params stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        authenticator = Authenticator()
        authenticator!!.registerListener(this)
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_re_login, container, false)
    }

    /**
     * Every nonzero status counts as failure. The error labels are switched, then the fragment
     * removes itself and Common.Route is asked for LoginActivity. Zero leaves through
     * closeFragment.
     */
    override fun onAuth(status: Int) {
        if (status != 0) {
            view?.findViewById<TextView>(R.id.textUserNameErr2)?.visibility = View.INVISIBLE
            view?.findViewById<TextView>(R.id.textAuthErr2)?.visibility = View.VISIBLE

            //認証失敗
            parentFragmentManager.beginTransaction().apply {
                remove(this@ReLoginFragment)
                commit()
            }
            //ログイン画面に戻す
            Common.Route(context, "LoginActivity")

        } else {
            //認証済みなのでそのまま元の画面に帰す
            closeFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewTreeObserver = view.viewTreeObserver
        //メニューボタン無効化
        var menubutton = activity?.findViewById<Button>(R.id.fid_menubutton)
        // The menu button stays disabled until closeFragment turns it back on. The login path
        // finishes the host activity instead.
        menubutton?.isEnabled = false

        // Global layout fires on every layout pass. isInit limits the focus and the prefill to
        // the first pass so later layouts do not take focus from the fields or overwrite what
        // the user typed.
        viewTreeObserver.addOnGlobalLayoutListener {
            if (!isInit) {
                this@ReLoginFragment.view?.findViewById<FrameLayout>(R.id.container)?.isSelected = true
                this@ReLoginFragment.view?.findViewById<FrameLayout>(R.id.container)?.requestFocus()
                isInit = true
                view.findViewById<EditText>(R.id.editTextUsername)?.setText(DataHolder.username)
                view.findViewById<EditText>(R.id.editTextPassword)?.setText(DataHolder.password)
            }
        }


        // 「ログイン」ボタンが押された
        var m = view.findViewById<Button>(R.id.loginButton)
        m.setOnClickListener({
            //ユーザー名、パスワードを消し込んで認証のシーケンスにいく
            DataHolder.username = ""
            DataHolder.password = ""

            val sharedPref =
                context?.getSharedPreferences("com.jalravan.androidtvapp", Context.MODE_PRIVATE)
            // Each edit is committed with apply, which writes to disk asynchronously. The two keys
            // are independent, so their order does not matter.
            sharedPref?.edit()?.putString("username", DataHolder.username)?.apply()
            sharedPref?.edit()?.putString("password", DataHolder.password)?.apply()

            //フラグメントを消して戻る
            parentFragmentManager.beginTransaction().apply {
                remove(this@ReLoginFragment)
                commit()
            }
            //ログイン画面に戻す
            if (Common.isFireTablet(context)) {
                // ログインアクティビティのインテントを生成
                val intentLoginActivityTablet = Intent(context, LoginActivityTablet::class.java)
                intentLoginActivityTablet.putExtra("com.jalravan.androidtvapp", "send message")
                // アクティブの切替
                startActivity(intentLoginActivityTablet)
                activity?.finish()
                //再ログインフラグ立てておく
                DataHolder.isRelogin = true
            } else {
                // ログインアクティビティのインテントを生成
                val intentLoginActivity = Intent(context, LoginActivity::class.java)
                intentLoginActivity.putExtra("com.jalravan.androidtvapp", "send message")

                // アクティブの切替
                startActivity(intentLoginActivity)
                activity?.finish()
                //再ログインフラグ立てておく
                DataHolder.isRelogin = true
            }

        })

        // 「閉じる」が押された
        m = view.findViewById<Button>(R.id.closeButton)
        m.setOnClickListener({
            closeFragment()

        })

    }


    /**
     * Called from the close button and from onAuth when the status is zero. commit only schedules
     * the removal, so activity is still reachable just after it, when the menu button is
     * re-enabled and given focus.
     */
    fun closeFragment() {
        //フラグメントを閉じて戻る

        parentFragmentManager.beginTransaction().apply {
            remove(this@ReLoginFragment)
            commit()
        }
        //メニューボタン復活
        var menubutton = activity?.findViewById<Button>(R.id.fid_menubutton)
        menubutton?.isEnabled = true
        menubutton?.isSelected = true
        menubutton?.requestFocus()


        // Common.isFireTablet picks MainActivityTablet or MainActivity. The host activity is
        // finished in both cases.
        if (Common.isFireTablet(context)) {
            val intentMainActivityTablet = Intent(context, MainActivityTablet::class.java)
            intentMainActivityTablet.putExtra("com.jalravan.androidtvapp", "send message")
            // アクティブの切替
            startActivity(intentMainActivityTablet)
        } else {
            val intentMainActivity = Intent(context, MainActivity::class.java)
            intentMainActivity.putExtra("com.jalravan.androidtvapp", "send message")

            // アクティブの切替
            startActivity(intentMainActivity)
        }
        activity?.finish()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ReLoginFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ReLoginFragment().apply {
                // Putting the values in arguments lets onCreate read them back, including after
                // the framework re-creates the fragment.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
