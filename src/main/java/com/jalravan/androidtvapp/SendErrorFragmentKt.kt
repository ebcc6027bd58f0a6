package com.jalravan.androidtvapp

import android.os.Bundle

/**
 * Private to this file, so no other file can reference these keys.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Tells that the mail could not be sent.
 * Use the [SendErrorFragment.newInstance] factory method to create an instance of this fragment.
 */
class SendErrorFragment : CloseableFragment(R.layout.fragment_send_error) {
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
            SendErrorFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
