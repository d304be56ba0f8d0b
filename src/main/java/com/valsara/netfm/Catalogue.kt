/*
 * Keeps a local SQLite catalogue of radio regions and stations and reads it into a Directory, with
 * stream URLs passed through a bundled table of replacements. The database is built from a bundled
 * asset the first time it is opened. The refresh methods page through a remote JSON service and
 * write the results into the same tables inside transactions. Both the database and the
 * replacement map are built lazily on first access. Network calls block the calling thread, and
 * any IO or JSON error propagates to the caller.
 */
package com.valsara.netfm

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * These negative sentinels sit beside positive region codes. refreshRegion sends NETWORK and
 * NATIONAL to their own endpoints and passes any other value as a province code.
 */
const val NETWORK = -1

const val NATIONAL = -2

const val FAVORITES = -3

const val RECENT = -4

class Catalogue(private val context: Context) {

    // Seeds the database from the bundled asset on first use.
    private val installed by lazy {
        val file = context.getDatabasePath("radio.db")
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            // Copying to a side file and then renaming it means an interrupted copy never leaves a
            // partial radio.db, so the next start copies again; check throws if the rename fails.
            val seed = File(file.parentFile, "radio.seed")
            context.assets.open("fm.db").use { input -> seed.outputStream().use { output -> input.copyTo(output) } }
            check(seed.renameTo(file))
        }
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE)
    }

    // Maps (station id, original stream URL) to a replacement URL.
    private val overrides by lazy {
        val text = context.assets.open("RadioStreamRepairs.json").bufferedReader().use(BufferedReader::readText)
        val json = JSONArray(text)
        buildMap {
            repeat(json.length()) { index ->
                val item = json.getJSONObject(index)
                // Each original URL becomes its own key, so one replacement can cover several old
                // URLs, and a later duplicate key overwrites an earlier one.
                val urls = item.getJSONArray("originalURLs")
                repeat(urls.length()) { offset ->
                    put(item.getInt("stationID") to urls.getString(offset), item.getString("replacementURL"))
                }
            }
        }
    }

    fun read(): Directory {
        val regions = buildList {
            installed.rawQuery("SELECT gid,name FROM grps ORDER BY gid", null).use { cursor ->
                while (cursor.moveToNext()) {
                    add(Region(cursor.getInt(0), cursor.getString(1)))
                }
            }
        }

        // Rows arrive most played first, with ties broken by pid, and buildMap keeps insertion
        // order, so iterating stations follows popularity.
        val stations = buildMap {
            installed.rawQuery(
                "SELECT pid,inGid,name,programName,sourceAAC24,sourceAAC64,playCount FROM Channel ORDER BY playCount DESC,pid",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getInt(0)
                    put(
                        id,
                        Station(
                            id = id,
                            region = cursor.getInt(1),
                            name = cursor.getString(2),
                            program = cursor.getString(3).orEmpty(),
                            low = cursor.aacUrl(id, 4),
                            high = cursor.aacUrl(id, 5),
                            popularity = cursor.getLong(6)
                        )
                    )
                }
            }
        }

        return Directory(regions, stations)
    }

    fun refreshRegions() {
        // If the data array is missing, the method returns without touching the database.
        val list = request("province?device=android").optJSONArray("data") ?: return
        installed.transaction {
            repeat(list.length()) { index ->
                val item = list.optJSONObject(index) ?: return@repeat
                val id = item.optInt("code")
                val name = item.optString("name")
                if (id <= 0 || name.isBlank()) return@repeat
                // INSERT OR IGNORE keeps existing rows, so a region already stored keeps its old
                // name.
                execSQL("INSERT OR IGNORE INTO grps(gid,name) VALUES(?,?)", arrayOf(id, name))
            }
        }
    }

    fun refreshRegion(group: Int): Boolean {
        val area = when (group) {
            NETWORK -> "network"
            NATIONAL -> "national"
            else -> "province"
        }

        // Keyed by id, so a station repeated across pages keeps its last version.
        val items = mutableMapOf<Int, ContentValues>()
        var page = 1
        while (true) {
            val data = request("radio/$area?device=android&pageNum=$page&pageSize=30&provinceCode=$group")
                .getJSONObject("data")
            val rows = data.getJSONArray("data")
            val size = data.getInt("pageSize")
            // Rows are only saved after every page is read, so a page mismatch, a non-positive
            // size or an empty page abandons the whole refresh with nothing written.
            if (data.getInt("page") != page || size <= 0 || rows.length() == 0) return false

            repeat(rows.length()) { index ->
                val row = rows.getJSONObject(index)
                val id = row.getInt("id")
                val name = row.getString("name")
                val sources = row.optJSONObject("playUrl") ?: return@repeat
                val aac24 = sources.optString("aac24").takeIf { it.startsWith("http") }
                val aac64 = sources.optString("aac64").takeIf { it.startsWith("http") }
                if (id <= 0 || name.isBlank() || aac24 == null && aac64 == null) return@repeat
                items[id] = ContentValues().apply {
                    put("pid", id)
                    put("name", name)
                    // optString returns the text "null" for a JSON null, so that literal is
                    // treated as absent.
                    put("programName", row.optString("programName").takeIf { it != "null" }.orEmpty())
                    // A station with only one valid source stores it in both columns; an
                    // aac64-only station gets its aac64 URL as sourceAAC24 too.
                    put("sourceAAC24", aac24 ?: aac64)
                    put("sourceAAC64", aac64 ?: aac24)
                    put("playCount", row.optLong("playCount"))
                }
            }

            // With pageSize 30 and totalSize 65, the loop stops after page 3, since 3 × 30 = 90 ≥
            // 65.
            if (page.toLong() * size >= data.getLong("totalSize")) break
            // The comparison runs before the increment, so reaching page 100 without finishing
            // returns false after at most 100 requests.
            if (page++ >= 100) return false
        }

        installed.transaction {
            items.forEach { (id, values) ->
                if (update("Channel", values, "pid=?", arrayOf(id.toString())) == 0) {
                    values.put("inGid", group)
                    insertOrThrow("Channel", null, values)
                }
            }
        }
        return items.isNotEmpty()
    }

    private fun Cursor.aacUrl(radioId: Int, column: Int): String {
        val original = getString(column).orEmpty()
        // The lookup uses the URL as stored, so a repair applies only while the stored URL still
        // matches one of the listed originals.
        return overrides[radioId to original] ?: original
    }

    private fun SQLiteDatabase.transaction(work: SQLiteDatabase.() -> Unit) {
        // If work throws, setTransactionSuccessful is skipped, so endTransaction rolls back every
        // change.
        beginTransaction()
        try {
            work()
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    companion object {
        /**
         * Returns null when data, programInfo or name is missing, blank or the literal "null".
         */
        fun currentProgram(id: Int): String? {
            return request("radio/program/current?radioId=$id")
                .optJSONObject("data")
                ?.optJSONObject("programInfo")
                ?.optString("name")
                ?.takeIf { it.isNotBlank() && it != "null" }
        }

        private fun request(path: String): JSONObject {
            val connection = URL("https://live.ximalaya.com/live-web/v2/$path").openConnection() as HttpURLConnection
            try {
                // Values are in milliseconds, and a slow server raises a timeout exception to the
                // caller.
                connection.connectTimeout = 5_000
                connection.readTimeout = 6_000
                val text = connection.inputStream.bufferedReader().use(BufferedReader::readText)
                return JSONObject(text)
            } finally {
                connection.disconnect()
            }
        }
    }
}
