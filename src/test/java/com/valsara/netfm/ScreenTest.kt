/*
 * Exercises the launcher screen end to end. Each test launches the activity on Wi-Fi with the
 * bundled catalogue, then presses shown labels and reads shown texts through Host. A press runs
 * the main looper, so the radio's changes have already redrawn the screen when texts are read.
 * Changes from the catalogue server's refreshes arrive later and are awaited. Some tests also call
 * RadioApp directly, open its database or read its preferences to check what is stored.
 */
package com.valsara.netfm

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.valsara.netfm.Host.app
import com.valsara.netfm.Host.await
import com.valsara.netfm.Host.choose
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
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Jobs 1 to 3 and 7 to 9, from the launcher screen. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private lateinit var activity: MainActivity
    private val screen get() = activity.window.decorView

    @Before
    fun launch() {
        activity = Host.launch().get()
    }

    @Test
    fun opensWithTheBundledStationsAndRetriesAnUnreadableCatalogue() {
        assertTrue(screen.texts().containsAll(listOf("中央台", "中国之声", "经济之声", "音乐之声")))
        val db = SQLiteDatabase.openDatabase(app.getDatabasePath("radio.db").path, null, SQLiteDatabase.OPEN_READWRITE)
        // Hiding the Channel table makes the next load fail, which the screen shows as an error
        // with a retry.
        db.execSQL("ALTER TABLE Channel RENAME TO Hidden")
        app.load()
        await { app.loadError }
        assertTrue("无法读取电台目录" in screen.texts())
        db.execSQL("ALTER TABLE Hidden RENAME TO Channel")
        // Retry reloads after the table is restored, and the error notice goes away.
        screen.press("重试")
        await { "无法读取电台目录" !in screen.texts() }
        assertFalse(app.loadError)
        db.close()
    }

    @Test
    fun browsesEveryGroupAndWhatTheServerAdds() {
        screen.press("北京")
        assertEquals(110000, app.group)
        assertTrue(screen.texts().containsAll(listOf("北京交通广播", "北京新闻广播", "北京音乐广播")))
        // This station is not bundled; it appears once the server's refresh of the group arrives.
        await { "北京文艺广播" in screen.texts() }
        await { "浙江" in screen.texts() }
        screen.press("浙江")
        await { "浙江之声" in screen.texts() }
        screen.press("收藏")
        assertEquals(FAVORITES, app.group)
        // The favourites group starts empty, so the region's stations leave the list.
        assertFalse("浙江之声" in screen.texts())
    }

    @Test
    fun choosesStepsWrapsAndPlaysTheNextStationWhileActive() {
        screen.press("北京")
        await { "北京文艺广播" in screen.texts() }
        screen.press("北京新闻广播")
        assertEquals(3001, app.stationId)
        // Pressing a row plays at once, so a start is queued and run here.
        Host.startedService()
        Host.later(100)
        assertTrue(app.active)
        // Stepping follows the group's order 3002, 3001, 3003, 3004 and wraps. The path is 3001 →
        // 3003 → 3004 → 3002, then back to 3004.
        screen.press("下一台")
        assertEquals(3003, app.stationId)
        // Played, as the radio was active
        Host.startedService()
        screen.press("下一台")
        screen.press("下一台")
        assertEquals(3002, app.stationId)
        screen.press("上一台")
        assertEquals(3004, app.stationId)
        // Each choice is written to the preferences.
        assertEquals(3004, app.prefs.getInt("station", 0))
        assertEquals(110000, app.prefs.getInt("group", 0))
    }

    @Test
    fun restartRestoresTheChoiceFavouritesRecentAndTimer() {
        app.choose(NETWORK, 2002)
        app.favorite(2002)
        app.remember()
        app.timer(30)
        // A second RadioApp on the same base context reads the same preferences and database, as a
        // restart would.
        val again = RadioApp()
        ReflectionHelpers.callInstanceMethod<Unit>(
            again, "attachBaseContext", ClassParameter.from(Context::class.java, app.baseContext)
        )
        again.onCreate()
        await { again.directory.stations.isNotEmpty() }
        assertEquals(NETWORK to 2002, again.group to again.stationId)
        assertEquals(listOf(2002), again.favorites)
        assertEquals(2002, again.recent.first())
        // The timer is restored as the same deadline instant, not restarted for another 30
        // minutes.
        assertEquals(app.deadline, again.deadline)
    }

    @Test
    fun favouritesTheCurrentStation() {
        screen.press("收藏本台")
        assertEquals(listOf(1001), app.favorites)
        screen.press("收藏")
        // The list's row and the dial
        assertEquals(2, screen.texts().count { it == "中国之声" })
        screen.press("取消收藏")
        assertTrue(app.favorites.isEmpty())
        assertEquals(1, screen.texts().count { it == "中国之声" })
    }

    @Test
    fun listsAndRemovesRecentStations() {
        app.choose(NATIONAL, 1002)
        app.remember()
        app.choose(NATIONAL, 1003)
        app.remember()
        screen.press("最近播放")
        assertTrue("经济之声" in screen.texts())
        // The list's row and the dial
        assertEquals(2, screen.texts().count { it == "音乐之声" })
        // Only station 1003's entry goes, leaving 1002; the station's name then appears only on
        // the dial.
        screen.press("从最近播放中移除")
        assertEquals(listOf(1002), app.recent)
        assertEquals(1, screen.texts().count { it == "音乐之声" })
    }

    @Test
    fun sleepTimerShowsItsTimeStopsPlaybackAndCanBeCancelled() {
        screen.press("播放")
        Host.startedService()
        screen.press("睡眠定时")
        dialog!!.choose("15 分钟")
        // 15 minutes is 900,000 ms, shown as ceil(15.0) = 15.
        assertTrue("15 分钟后停止播放" in screen.texts())
        // When the deadline passes, it is cleared, reception returns to IDLE and the service is
        // stopped.
        later(15 * 60_000L)
        assertEquals(0L, app.deadline)
        assertEquals(Reception.IDLE, app.reception)
        assertEquals(RadioService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        screen.press("睡眠定时")
        dialog!!.choose("30 分钟")
        assertTrue(app.deadline > 0)
        screen.press("睡眠定时")
        // The off entry passes 0 minutes, which clears the deadline and removes the shown time.
        dialog!!.choose("关闭定时")
        assertEquals(0L, app.deadline)
        assertFalse("30 分钟后停止播放" in screen.texts())
    }
}
