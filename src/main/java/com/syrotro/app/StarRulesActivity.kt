/*
 * Static rules page whose only behaviour is a back button that finishes the activity.
 */
package com.syrotro.app

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class StarRulesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_star_rules)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
    }
}
