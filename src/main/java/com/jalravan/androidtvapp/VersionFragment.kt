package com.jalravan.androidtvapp

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf

/**
 * Argument keys, private to this file, so UserPassFragment's identical names don't clash.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Shows the app version. The menu button is disabled while it is open.
 * Use the [VersionFragment.newInstance] factory method to create an instance of this fragment.
 */
class VersionFragment : CloseableFragment(R.layout.fragment_version, ARG_PARAM1, ARG_PARAM2) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Disabled while the version is shown, and enabled again in closeFragment.
        activity?.findViewById<Button>(R.id.fid_menubutton)?.isEnabled = false
        view.findViewById<TextView>(R.id.textVersion).text = BuildConfig.VERSION_NAME
    }

    override fun closeFragment() {
        activity?.findViewById<Button>(R.id.fid_menubutton)?.isEnabled = true
        super.closeFragment()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            VersionFragment().apply { arguments = bundleOf(ARG_PARAM1 to param1, ARG_PARAM2 to param2) }
    }
}
