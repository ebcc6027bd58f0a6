package com.jalravan.androidtvapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment

private const val ARG_PARAM1 = "src"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [SettingsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SettingsFragment : Fragment() {
    /**
     * Set by closeFragment so that later layout passes stop disabling the connect button and
     * reloading the controls.
     */
    var isClosing:Boolean = false
    private var param1: String? = null
    private var param2: String? = null
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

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
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view:View,savedInstanceState:Bundle?){
        super.onViewCreated(view,savedInstanceState)

        val mainActivity = activity
        // Disabled while the settings are open, and enabled again in closeFragment.
        val menuButton = mainActivity?.findViewById<Button>(R.id.fid_menubutton)
        menuButton?.setEnabled(false)
        // Runs on every layout pass until closeFragment removes it. It refocuses the container each
        // time, and until isClosing is set it copies the DataHolder values back into the controls.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val layout:FrameLayout? = this@SettingsFragment.view?.findViewById(R.id.container)
            layout?.isSelected = true
            layout?.requestFocus()
            if (isClosing == false) {
                val connectButton = activity?.findViewById<Button>(R.id.fid_connectbutton)
                connectButton?.setEnabled(false)
                var rbOVPN = view.findViewById<RadioButton>(R.id.radioButtonOpenVPN)
                rbOVPN.isChecked = DataHolder.isOpenVPN
                var rbIKEv2 = view.findViewById<RadioButton>(R.id.radioButtonIKEv2)
                rbIKEv2.isChecked = DataHolder.isIKEv2
                var swAppStart = view.findViewById<Switch>(R.id.switchAppStartConnect)
                swAppStart.isChecked = DataHolder.isSwitch
            }
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        var closebutton = view.findViewById<Button>(R.id.closebutton)
        closebutton.setOnClickListener(){
            closeFragment()
        }

        var settingsSaveButton = view.findViewById<Button>(R.id.settingsSaveButton)
        settingsSaveButton.setOnClickListener(){
            var rbOVPN = view.findViewById<RadioButton>(R.id.radioButtonOpenVPN)
            // Both radio states are stored separately. closeFragment shows "IKEv2" only when
            // isIKEv2 is true, and "OpenVPN" otherwise.
            DataHolder.isOpenVPN = rbOVPN.isChecked

            var rbIKEv2 = view.findViewById<RadioButton>(R.id.radioButtonIKEv2)
            DataHolder.isIKEv2 = rbIKEv2.isChecked
            var swAppStart = view.findViewById<Switch>(R.id.switchAppStartConnect)
            DataHolder.isSwitch = swAppStart.isChecked
            // Persisted before closeFragment removes the fragment.
            DataHolder.savePreferences(context)
            closeFragment();
        }
    }
    /**
     * Undoes what onViewCreated disabled, updates the VPN label, and removes this fragment.
     */
    fun closeFragment(){
        isClosing = true
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        val mainActivity = activity
        val connectButton = mainActivity?.findViewById<Button>(R.id.fid_connectbutton)
        connectButton?.setEnabled(true)
        val menuButton = mainActivity?.findViewById<Button>(R.id.fid_menubutton)
        menuButton?.setEnabled(true)
        var textVPNKind = mainActivity?.findViewById<TextView>(R.id.textVPNKind)
        if (DataHolder.isIKEv2) {
            textVPNKind?.text = "IKEv2"
        } else {
            textVPNKind?.text = "OpenVPN"
        }
        // commit is asynchronous, so the removal happens on a later main-thread pass.
        parentFragmentManager.beginTransaction().remove(this@SettingsFragment).commit();
    }
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment SettingsFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            SettingsFragment().apply {
                // These keys are read back in onCreate.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

}
