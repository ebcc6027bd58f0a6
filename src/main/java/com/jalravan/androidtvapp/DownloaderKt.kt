package com.jalravan.androidtvapp

import android.annotation.SuppressLint
import android.content.Context

/**
 * Set in Downloader's init; reading it before any Downloader exists throws
 * UninitializedPropertyAccessException.
 */
@SuppressLint("StaticFieldLeak")
lateinit var context: Context
