package com.valsara.netfm

import android.content.SharedPreferences
import java.util.UUID

/**
 * This install's device credential for the purchase server: made once at random and kept in the
 * app's preferences, which RadioApp hands over when it starts.
 */
object WebsiteDevice {
    lateinit var prefs: SharedPreferences

    @Synchronized
    fun getCredential(): String = prefs.getString("device", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device", it).apply() }
}
