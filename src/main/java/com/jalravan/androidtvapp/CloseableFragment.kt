package com.jalravan.androidtvapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment

/**
 * Shows its layout until the layout's closeButton removes it. The subclass's argument keys are
 * read into param1 and param2, as its newInstance puts them.
 */
abstract class CloseableFragment(
    private val layoutId: Int,
    private val key1: String,
    private val key2: String
) : Fragment() {
    protected var param1: String? = null
    protected var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(key1)
            param2 = it.getString(key2)
        }
    }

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
            closeFragment()
        }
    }

    open fun closeFragment() {
        parentFragmentManager.beginTransaction().remove(this@CloseableFragment).commit()
    }
}
