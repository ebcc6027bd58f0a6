/*
 * Tablet support screen with two exits: close returns to MainActivityTablet and next opens
 * MailformTabletActivity. Each passes the same extra and finishes this screen. The wall image is
 * applied on creation and again on each configuration change.
 */
package com.jalravan.androidtvapp

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SupportActivityTablet : AppCompatActivity() {

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Common.changeWallImage(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_tablet)
        Common.changeWallImage(this)

        val closebtn = findViewById<TextView>(R.id.fid_close_button)
        closebtn.setOnClickListener {
            var intent = Intent(this, MainActivityTablet::class.java)
            // Both buttons put the same string under the package-name key.
            intent.putExtra("com.jalravan.androidtvapp", "send message")
            startActivity(intent)

            // finish() after startActivity keeps this screen from staying behind the one it
            // opened.
            finish()
        }

        val nextbtn = findViewById<Button>(R.id.fid_next_button)
        nextbtn.setOnClickListener {
            var intent = Intent(this, MailformTabletActivity::class.java)
            intent.putExtra("com.jalravan.androidtvapp", "send message")
            startActivity(intent)
            finish()
        }
    }
}
