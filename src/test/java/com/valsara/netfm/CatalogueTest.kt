package com.valsara.netfm

import com.valsara.netfm.Host.app
import com.valsara.netfm.Host.await
import com.valsara.netfm.stubs.CatalogueServer
import com.valsara.netfm.stubs.StandIns
import com.valsara.netfm.stubs.reply
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bundled catalogue and its refreshes from the catalogue server (jobs 1, 2 and 4). */
@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    private lateinit var catalogue: Catalogue

    @Before
    fun launch() {
        Host.launch()
        // The start's refreshes of the regions and of the national group are done.
        await { 330000 in app.directory.regions.map { it.id } && 1004 in app.directory.stations }
        catalogue = Catalogue(app)
    }

    @Test
    fun readsTheBundledStationsByPlayCountThenIdWithRepairs() {
        val beijing = app.stations(110000)
        // Station 3002 leads the group by play count.
        assertEquals(listOf(3002, 3001, 3003), beijing.map { it.id })
        // The low column holds the 24 stream and the high column holds the 64 stream.
        assertEquals("http://live.fm.example/24/3002.aac", beijing[0].low)
        assertEquals("http://live.fm.example/64/3002.aac", beijing[0].high)
    }

    @Test
    fun aFailedFirstReadIsClearedWhenTheRefreshedReadWorks() {
        val db = SQLiteDatabase.openDatabase(app.getDatabasePath("radio.db").path, null, SQLiteDatabase.OPEN_READWRITE)
        val gone = app.stationId
        // The first read fails; the table is back by the time the server lists the regions.
        db.execSQL("ALTER TABLE grps RENAME TO saved")
        // Deleting the current station's row makes the successful read visible: that station
        // leaves the directory only when a read succeeds.
        db.execSQL("DELETE FROM Channel WHERE pid=?", arrayOf(gone))
        StandIns.server.createContext("/live-web/v2/province") { exchange ->
            db.execSQL("ALTER TABLE saved RENAME TO grps")
            CatalogueServer.handle(exchange)
        }
        try {
            app.load()
            await { gone !in app.directory.stations }
        } finally {
            StandIns.server.removeContext("/live-web/v2/province")
            db.close()
        }
        // The successful read clears loadError, and a current station is still chosen even though
        // the old one is gone.
        assertFalse(app.loadError)
        assertNotNull(app.station)
    }

    @Test
    fun refreshRegionsSkipsBadEntriesAndKeepsStoredNames() {
        assertEquals(
            listOf(NATIONAL to "中央台", NETWORK to "网络台", 110000 to "北京", 310000 to "上海", 330000 to "浙江", 440000 to "广东"),
            app.directory.regions.map { it.id to it.name }
        )
    }

    @Test
    fun refreshRegionUpdatesKnownStationsAndAddsNewOnesToTheGroup() {
        // Known station 3002 takes the server's programme and region. Station 3001, which the
        // server does not list, keeps its stored values.
        assertTrue(catalogue.refreshRegion(110000))
        val stations = catalogue.read().stations
        assertEquals("交通早高峰", stations.getValue(3002).program)
        assertEquals(110000, stations.getValue(3002).region)
        // Only an aac64 stream: it fills both columns.
        val added = stations.getValue(3004)
        assertEquals(110000 to "http://live.fm.example/64/3004.aac", added.region to added.low)
        assertEquals(added.low, added.high)
        // Unknown to the server, so unchanged
        assertEquals("北京新闻", stations.getValue(3001).program)
    }

    @Test
    fun refreshRegionPagesUntilTotalSizeAndAWrongPageChangesNothing() {
        val rows = JSONArray()
        repeat(35) { rows.put(row(9000 + it)) }
        CatalogueServer.data.getJSONObject("stations").put("990000", rows)
        try {
            StandIns.requests.clear()
            assertTrue(catalogue.refreshRegion(990000))
            assertEquals(listOf(1, 2), StandIns.requests.map { Regex("pageNum=(\\d+)").find(it)!!.groupValues[1].toInt() })
            assertEquals(35, catalogue.read().stations.values.count { it.region == 990000 })
        } finally {
            CatalogueServer.data.getJSONObject("stations").remove("990000")
        }

        // Page 2 comes back numbered 1: nothing of page 1 is written either.
        StandIns.server.createContext("/live-web/v2/radio/province") { exchange ->
            val page = JSONArray().put(row(if ("pageNum=1" in exchange.requestURI.query) 9100 else 9101))
            exchange.reply(JSONObject().put("data",
                JSONObject().put("data", page).put("page", 1).put("pageSize", 1).put("totalSize", 2)))
        }
        try {
            assertFalse(catalogue.refreshRegion(880000))
        } finally {
            StandIns.server.removeContext("/live-web/v2/radio/province")
        }
        assertFalse(catalogue.read().stations.keys.any { it == 9100 || it == 9101 })
    }

    /**
     * Each row has an aac24 stream and an empty aac64.
     */
    private fun row(id: Int) = JSONObject().put("id", id).put("name", "电台$id").put("playCount", 1)
        .put("playUrl", JSONObject().put("aac24", "http://live.fm.example/24/$id.aac").put("aac64", ""))

    @Test
    fun currentProgramComesFromTheServer() {
        assertEquals("交通早高峰", Catalogue.currentProgram(3002))
        // Station 1 is unknown to the server, so the result is null.
        assertNull(Catalogue.currentProgram(1))
    }

    @Test
    fun refreshesAGroupAtMostOncePerSixHours() {
        // Counts the requests for region 330000 sent so far.
        val asked = { StandIns.requests.count { "provinceCode=330000" in it } }
        val before = asked()
        app.refresh(330000)
        await { 6001 in app.directory.stations }
        // The refresh has finished on the worker.
        Thread.sleep(200)
        await { true }
        // Within six hours, neither refresh nor chooseGroup sends another request.
        app.refresh(330000)
        app.chooseGroup(330000)
        Thread.sleep(200)
        assertEquals(before + 1, asked())
        // Backdating the stored time by 6 × 3,600,000 + 1 = 21,600,001 ms puts it just past six
        // hours, so the next refresh asks the server again.
        app.prefs.edit().putLong("refresh_330000", System.currentTimeMillis() - 6 * 3_600_000L - 1).commit()
        app.refresh(330000)
        await { asked() == before + 2 }
    }
}
