/*
 * Fixed set of reception states, from idle through playing to offline.
 */
package com.valsara.netfm

enum class Reception { IDLE, CONNECTING, PLAYING, INTERRUPTED, PAUSED, FAILED, CELLULAR, OFFLINE }
