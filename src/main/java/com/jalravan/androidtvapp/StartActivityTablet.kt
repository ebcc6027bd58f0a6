/*
 * Shows the tablet start layout only; it registers no listeners and starts no work.
 */
package com.jalravan.androidtvapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class StartActivityTablet : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_tablet)

    }
}
