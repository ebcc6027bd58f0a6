package com.jalravan.androidtvapp

/**
 * Argument keys, private to this file, so VersionFragment's identical names don't clash.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
