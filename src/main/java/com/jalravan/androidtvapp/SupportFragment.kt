package com.jalravan.androidtvapp

import androidx.core.os.bundleOf

/**
 * Private to this file, so no other file can reference these keys.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Support text.
 * Use the [SupportFragment.newInstance] factory method to create an instance of this fragment.
 */
class SupportFragment : CloseableFragment(R.layout.fragment_support, ARG_PARAM1, ARG_PARAM2) {
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            SupportFragment().apply { arguments = bundleOf(ARG_PARAM1 to param1, ARG_PARAM2 to param2) }
    }
}
