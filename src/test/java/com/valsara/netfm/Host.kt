package com.valsara.netfm

import android.os.Looper
import com.valsara.netfm.stubs.StandIns
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

/** What Android does around the app here: starts the stand-ins and the manifest's launcher. */
object Host {
    val app get() = RuntimeEnvironment.getApplication() as RadioApp

    /** Launches the manifest's launcher activity and waits for the bundled catalogue. */
    fun launch(): ActivityController<MainActivity> {
        StandIns.start()
        // The device plays every stream.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(-1, 100) }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<MainActivity>
        return Robolectric.buildActivity(type, intent).setup().also { await { app.directory.stations.isNotEmpty() } }
    }

    /** Runs the main looper, without moving its clock, until the condition holds. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
