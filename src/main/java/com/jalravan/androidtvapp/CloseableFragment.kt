package com.jalravan.androidtvapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment

/**
 * Shows its layout until the layout's closeButton removes it.
 */
abstract class CloseableFragment(private val layoutId: Int) : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.closeButton).setOnClickListener {
            closeFlagment()
        }
    }

    open fun closeFlagment() {
        parentFragmentManager.beginTransaction().remove(this@CloseableFragment).commit()
    }
}
