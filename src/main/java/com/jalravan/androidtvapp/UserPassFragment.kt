package com.jalravan.androidtvapp

import android.os.Bundle

/**
 * Argument keys, private to this file, so VersionFragment's identical names don't clash.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Help on the user name and password, shown by the login screen's "?".
 * Use the [UserPassFragment.newInstance] factory method to create an instance of this fragment.
 */
class UserPassFragment : CloseableFragment(R.layout.fragment_user_pass) {
    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            UserPassFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
