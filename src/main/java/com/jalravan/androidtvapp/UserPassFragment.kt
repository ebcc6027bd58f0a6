package com.jalravan.androidtvapp

import androidx.core.os.bundleOf

/**
 * Argument keys, private to this file, so VersionFragment's identical names don't clash.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Help on the user name and password, shown by the login screen's "?".
 * Use the [UserPassFragment.newInstance] factory method to create an instance of this fragment.
 */
class UserPassFragment : CloseableFragment(R.layout.fragment_user_pass, ARG_PARAM1, ARG_PARAM2) {
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            UserPassFragment().apply { arguments = bundleOf(ARG_PARAM1 to param1, ARG_PARAM2 to param2) }
    }
}
