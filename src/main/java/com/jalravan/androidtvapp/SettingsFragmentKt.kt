package com.jalravan.androidtvapp

/**
 * Private to this file, so these keys are separate from the same-valued constants in
 * SettingsFragment.kt.
 */
private const val ARG_PARAM1 = "src"
private const val ARG_PARAM2 = "param2"
