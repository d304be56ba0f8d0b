/*
 * Drives RadioService as Android would. A screen press or app.play queues a start,
 * Host.startedService runs it, and later moves the main looper's clock so the player's scheduled
 * events fire. Setup records every data source given to the player and answers with media, which a
 * test may replace before playing. Assertions read RadioApp's reception, the played streams, the
 * service's shadow and the screen's shown texts.
 */
package com.valsara.netfm

import android.media.AudioManager
import android.media.MediaPlayer
import android.net.NetworkCapabilities
import com.valsara.netfm.Host.app
import com.valsara.netfm.Host.await
import com.valsara.netfm.Host.dialog
import com.valsara.netfm.Host.later
import com.valsara.netfm.Host.press
import com.valsara.netfm.Host.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

/** Jobs 4 to 6: RadioService, started as Android starts it, playing on the device's player. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var activity: MainActivity
    private val screen get() = activity.window.decorView
    private val played = mutableListOf<DataSource>()

    @Before
    fun launch() {
        activity = Host.launch().get()
        // Registered after launch, replacing Host's provider, so played holds only this test's
        // streams.
        ShadowMediaPlayer.setMediaInfoProvider { source -> played += source; media(source) }
    }

    /** What the device's player finds at a stream: a live stream, ready after 100 ms. */
    private var media: (DataSource) -> MediaInfo = { MediaInfo(-1, 100) }

    @Test
    fun playsTheRepairedStreamAndShowsItsProgramme() {
        screen.press("播放")
        val service = Host.startedService()
        assertEquals("中国之声", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))
        assertEquals(Reception.CONNECTING, app.reception)
        // 100 ms is the default media's preparation delay; after it, the prepared listener sets
        // PLAYING.
        later(100)
        assertEquals(Reception.PLAYING, app.reception)
        // On Wi-Fi, the service plays the high (64) stream.
        assertEquals(DataSource.toDataSource("http://live.fm.example/64/1001.aac"), played.single())
        assertEquals(1001, app.recent.first())
        // The programme arrives through the worker thread and a main-thread post, so the test
        // waits for it instead of asserting at once.
        await { "全国新闻联播" in screen.texts() && app.program == "全国新闻联播" }
        assertTrue("正在播放" in screen.texts())
    }

    @Test
    fun stopReturnsToIdleAndStopsTheService() {
        screen.press("播放")
        val service = Host.startedService()
        later(100)
        screen.press("停止")
        assertEquals(Reception.IDLE, app.reception)
        // Stopping from the screen stops the service; the test then destroys it as Android would.
        assertEquals(RadioService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue("已停止" in screen.texts())
    }

    @Test
    fun mobileDataWaitsUntilAllowedOnceAndNoNetworkIsOffline() {
        Host.network(NetworkCapabilities.TRANSPORT_CELLULAR)
        screen.press("播放")
        // This first start ends in CELLULAR and stops itself without giving any stream to the
        // player.
        val asking = Host.startedService()
        assertEquals(Reception.CELLULAR, app.reception)
        assertTrue(shadowOf(asking.get()).isStoppedBySelf)
        assertTrue(played.isEmpty())
        // Yes sets the allowance and plays, queuing a second start. That start takes the low (24)
        // stream and spends the allowance.
        dialog!!.press("播放")
        Host.startedService()
        later(100)
        assertEquals(Reception.PLAYING, app.reception)
        assertEquals(DataSource.toDataSource("http://live.fm.example/24/1001.aac"), played.single())
        assertFalse(app.allowCellularOnce)

        Host.network(null)
        // With no active network, the service ends in OFFLINE before creating a player.
        app.play()
        Host.startedService()
        assertEquals(Reception.OFFLINE, app.reception)
        assertTrue("没有网络连接" in screen.texts())
    }

    @Test
    fun buffersPausesForOtherAudioAndFails() {
        media = {
            MediaInfo(-1, 100).apply {
                // Buffering starts 1,000 ms into playback and lasts 500 ms; an error follows at
                // 5,000 ms.
                scheduleBufferUnderrunAtOffset(1_000, 500)
                scheduleErrorAtOffset(5_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
            }
        }
        app.play()
        val service = Host.startedService()
        // 1,200 ms covers the 100 ms preparation and the 1,000 ms offset, so buffering is under
        // way. The next 500 ms pass its end.
        later(1_200)
        assertEquals(Reception.INTERRUPTED, app.reception)
        later(500)
        assertEquals(Reception.PLAYING, app.reception)
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // The listener of the last focus request. Transient loss pauses, and gain resumes only
        // because reception is PAUSED.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(Reception.PAUSED, app.reception)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(Reception.PLAYING, app.reception)
        // The scheduled error ends in FAILED, and the service stops itself.
        later(5_000)
        assertEquals(Reception.FAILED, app.reception)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
