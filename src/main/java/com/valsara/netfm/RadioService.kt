/*
 * Turns a "radio.play" start into one foreground playback of RadioApp's current station, or into
 * an end state when it cannot play. Each start releases the previous player and audio focus and
 * checks the network. It then either ends with OFFLINE or CELLULAR, or prepares a MediaPlayer on
 * the chosen stream. Player, focus and worker callbacks all report through update, which sets
 * reception and calls changed so the screen redraws. end also stops the service, and onDestroy
 * releases whatever is still held.
 */
package com.valsara.netfm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.IBinder
import java.util.concurrent.Executors

/**
 * Plays the current station in the foreground on "radio.play", and drives RadioApp's reception and
 * program on the main thread.
 */
class RadioService : Service() {
    private val radio get() = application as RadioApp
    private val worker = Executors.newSingleThreadExecutor()
    private var player: MediaPlayer? = null
    private var focus: AudioFocusRequest? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val station = radio.station
        // Any other start, or one with no chosen station, stops at once without entering the
        // foreground.
        if (intent?.action != "radio.play" || station == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("playback", "播放", NotificationManager.IMPORTANCE_LOW))
        // The notification goes up before any network check. Even a start that ends in OFFLINE or
        // CELLULAR is in the foreground until stopSelf.
        startForeground(
            1,
            Notification.Builder(this, "playback")
                .setSmallIcon(R.drawable.ic_radio)
                .setContentTitle(station.name)
                .build()
        )
        // A new start replaces any stream still playing from an earlier one.
        release()
        val cellular = radio.cellular()
        when {
            getSystemService(ConnectivityManager::class.java).activeNetwork == null -> end(Reception.OFFLINE)
            // The screen asks, and a yes plays once over mobile data.
            cellular && !radio.allowCellularOnce -> end(Reception.CELLULAR)
            else -> {
                // The one-time allowance is spent here, so the next play on mobile data asks
                // again. Mobile data takes the low stream; other networks take the high one.
                if (cellular) radio.allowCellularOnce = false
                play(station, if (cellular) station.low else station.high)
            }
        }
        return START_NOT_STICKY
    }

    private fun play(station: Station, url: String) {
        update(Reception.CONNECTING)
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setOnAudioFocusChangeListener { change ->
                when (change) {
                    // Focus gain resumes only from PAUSED, the state focus loss sets. Any other
                    // state is left as it is.
                    AudioManager.AUDIOFOCUS_GAIN -> if (radio.reception == Reception.PAUSED) {
                        player?.start()
                        update(Reception.PLAYING)
                    }
                    AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        player?.pause()
                        update(Reception.PAUSED)
                    }
                }
            }
            .build()
        focus = request
        getSystemService(AudioManager::class.java).requestAudioFocus(request)
        // Preparation is asynchronous: reception stays CONNECTING until the prepared listener
        // starts the player and records the station as played.
        player = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            setOnPreparedListener {
                it.start()
                radio.remember()
                update(Reception.PLAYING)
            }
            setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> update(Reception.INTERRUPTED)
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> update(Reception.PLAYING)
                }
                // Returning false leaves the info event to the player's default handling.
                false
            }
            setOnErrorListener { _, _, _ ->
                end(Reception.FAILED)
                // Returning true marks the error as handled, so the player does not also report
                // completion.
                true
            }
            setDataSource(url)
            prepareAsync()
        }
        // The programme lookup runs on the worker thread. A failure or a null result is dropped,
        // and a name is applied and announced on the main thread.
        worker.execute {
            runCatching { Catalogue.currentProgram(station.id) }.getOrNull()?.let { name ->
                radio.main.post {
                    radio.program = name
                    radio.changed()
                }
            }
        }
    }

    private fun update(state: Reception) {
        radio.reception = state
        radio.changed()
    }

    private fun end(state: Reception) {
        update(state)
        stopSelf()
    }

    /**
     * Does nothing for a player or focus that is already null, so it can run both on every start
     * and in onDestroy.
     */
    private fun release() {
        player?.release()
        player = null
        focus?.let { getSystemService(AudioManager::class.java).abandonAudioFocusRequest(it) }
        focus = null
    }

    override fun onDestroy() {
        release()
        // Drops queued programme lookups that have not started yet.
        worker.shutdownNow()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
