package com.valsara.netfm

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** The launcher screen: its panels above the ad slot, and the Store that runs with it. */
class MainActivity : AppCompatActivity() {
    val radio get() = application as RadioApp
    lateinit var panels: Panels
        private set
    lateinit var adSlot: FrameLayout
        private set
    lateinit var store: Store
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        panels = Panels(this)
        adSlot = FrameLayout(this).apply { visibility = View.GONE }
        setContentView(column().apply {
            addView(panels.view, lp(MATCH, 0, 1f))
            addView(adSlot, lp(MATCH, WRAP))
        })
        store = Store(this)
        store.start(coldLaunch = savedInstanceState == null)
    }

    override fun onResume() {
        super.onResume()
        store.resume()
        // Runs once the activity is resumed and its window is shown.
        window.decorView.post { store.onForegroundReady() }
    }

    override fun onPause() {
        store.pause()
        super.onPause()
    }

    override fun onDestroy() {
        panels.close()
        store.close()
        super.onDestroy()
    }

    fun message(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
