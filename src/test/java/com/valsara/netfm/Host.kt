package com.valsara.netfm

import android.app.Dialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valsara.netfm.stubs.StandIns
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** What Android and the device do around the app here, and what a user does on its screen. */
object Host {
    val app get() = RuntimeEnvironment.getApplication() as RadioApp

    /** Launches the manifest's launcher activity on Wi-Fi and waits for the bundled catalogue. */
    fun launch(): ActivityController<MainActivity> {
        StandIns.start()
        // The device plays every stream.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(-1, 100) }
        network(NetworkCapabilities.TRANSPORT_WIFI)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<MainActivity>
        return Robolectric.buildActivity(type, intent).setup().also { await { app.directory.stations.isNotEmpty() } }
    }

    /** Puts the device on a network of this transport, or on none. */
    fun network(transport: Int?) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        if (transport == null) shadowOf(manager).setActiveNetworkInfo(null)
        else shadowOf(manager).setNetworkCapabilities(
            manager.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        )
    }

    /** Starts the service that the app last asked for, as Android would. */
    fun startedService(): ServiceController<RadioService> {
        val intent = shadowOf(app).nextStartedService
        assertEquals("radio.play", intent.action)
        return Robolectric.buildService(RadioService::class.java, intent).create().startCommand(0, 1)
    }

    /** Runs the main looper, its clock moved by tick ms a round, until the condition holds (10 s at most). */
    fun await(tick: Long = 0, condition: () -> Boolean) {
        repeat(1000) {
            later(tick)
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Moves the main looper's clock on, running what falls due. */
    fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The shown text of a view and its children. */
    fun View.texts(): List<String> = when {
        !isShown -> emptyList()
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        this is TextView -> listOf(text.toString())
        else -> emptyList()
    }

    /** Clicks the shown view with this text or description. */
    fun View.press(label: String) {
        fun find(view: View): View? = when {
            !view.isShown -> null
            view is TextView && view.text.toString() == label || view.contentDescription == label -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        val target = generateSequence(find(this)) { it.parent as? View }.firstOrNull { it.isClickable }
        check(target?.performClick() == true) { "no $label among ${texts()}" }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun Dialog.press(label: String) = window!!.decorView.press(label)

    fun Dialog.texts() = window!!.decorView.texts()

    /** Picks an item of a dialog's list. */
    fun Dialog.choose(item: String) {
        val list = (this as AlertDialog).listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it) == item }
        list.performItemClick(null, index, index.toLong())
    }
}
