/*
 * Holds the app's shared radio state: the station directory, the chosen group and station,
 * favourites, recent stations, reception status and a sleep deadline. onCreate restores the saved
 * choices and lists from preferences, then load reads the catalogue on a single worker thread and
 * posts each result to the main looper before it replaces directory. Screens register callbacks
 * with listen, and changed calls them after each state change. play and stop start and stop
 * RadioService, and the expire runnable stops playback once the saved deadline passes.
 */
package com.valsara.netfm

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors

class RadioApp : Application() {
    val prefs by lazy { getSharedPreferences("radio", MODE_PRIVATE) }
    val analytics by lazy { UsageAnalytics(this) }
    val main = Handler(Looper.getMainLooper())

    private val catalogue by lazy { Catalogue(this) }
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Region ids with a refresh queued or running, so the same region is not queued twice.
     */
    private val refreshing = mutableSetOf<Int>()

    var directory = Directory(emptyList(), emptyMap())
        private set
    var loadError = false
        private set
    var group = NATIONAL
        private set
    var stationId = 0
        private set
    /**
     * Station ids that step moves through, in order.
     */
    private var queue: List<Int> = emptyList()

    var program = ""
    var reception = Reception.IDLE
    var bytesReceived = 0L
    var allowCellularOnce = false

    private val observers = mutableSetOf<() -> Unit>()
    val favorites = mutableListOf<Int>()
    val recent = mutableListOf<Int>()
    var deadline = 0L
        private set

    /**
     * Runs on the main looper at the deadline; timer(0) clears the saved deadline first, so a
     * later scheduleDeadline does not post it again.
     */
    private val expire = Runnable {
        timer(0)
        stop()
    }

    /**
     * Null when stationId is not a key in the current directory.
     */
    val station: Station?
        get() = directory.stations[stationId]

    val active: Boolean
        get() = reception in setOf(
            Reception.CONNECTING,
            Reception.PLAYING,
            Reception.INTERRUPTED
        )

    override fun onCreate() {
        super.onCreate()
        analytics.prepare()
        WebsiteDevice.prefs = prefs
        group = prefs.getInt("group", NATIONAL)
        stationId = prefs.getInt("station", 0)
        // Each list is saved as comma-separated ids; parts that are not integers are dropped and
        // duplicates removed, so "5,,x,5,7" restores [5, 7] and an empty string restores nothing.
        listOf(
            "favorites" to favorites,
            "recent" to recent
        ).forEach { (key, target) ->
            target += prefs.getString(key, "")
                .orEmpty()
                .split(",")
                .mapNotNull(String::toIntOrNull)
                .distinct()
        }
        deadline = prefs.getLong("deadline", 0L)
        // A deadline that passed while the app was not running gives a delay of 0, so playback is
        // stopped at once.
        scheduleDeadline()
        load()
    }

    fun load() {
        loadError = false
        // Both catalogue reads run in this one task: the first shows the stored catalogue quickly,
        // and the second runs whether or not the first failed.
        worker.execute {
            runCatching { catalogue.read() }.onSuccess { result ->
                main.post {
                    directory = result
                    // Any saved group that is not a region id, including FAVORITES and RECENT,
                    // falls back to NATIONAL.
                    if (group !in result.regions.map { it.id }) group = NATIONAL
                    queue = stations(group).map { it.id }
                    if (stationId !in queue)
                        stationId = queue.firstOrNull() ?: 0
                    changed()
                    refresh(group)
                }
            }.onFailure { error ->
                Log.e("Catalogue", "Could not open station catalogue", error)
                main.post {
                    loadError = true
                    changed()
                }
            }

            // Fetches the regions, then reads again, so this result replaces the first one's
            // directory.
            runCatching {
                catalogue.refreshRegions()
                catalogue.read()
            }.onSuccess { result ->
                main.post {
                    directory = result
                    // After a failed first read, this read clears the error and checks the saved
                    // group and station as the first would have.
                    if (loadError) {
                        loadError = false
                        if (group !in result.regions.map { it.id }) group = NATIONAL
                        queue = stations(group).map { it.id }
                        if (stationId !in queue)
                            stationId = queue.firstOrNull() ?: 0
                        refresh(group)
                    }
                    changed()
                }
            }.onFailure {
                Log.i("Catalogue", "Using bundled region list")
            }
        }
    }

    fun refresh(id: Int) {
        // FAVORITES and RECENT are not regions, so there is nothing to refresh; an id already
        // queued is skipped too.
        if (id < NATIONAL || id in refreshing) return
        val key = "refresh_$id"
        // A region refreshed 5 hours ago returns here, and one refreshed 7 hours ago goes on; the
        // time is stored only when refreshRegion returns true, so a false result or a failure can
        // retry on the next call.
        if (System.currentTimeMillis() - prefs.getLong(key, 0L) < 6L * 60 * 60 * 1000)
            return

        refreshing += id
        worker.execute {
            runCatching {
                if (catalogue.refreshRegion(id)) {
                    val result = catalogue.read()
                    prefs.edit()
                        .putLong(key, System.currentTimeMillis())
                        .apply()
                    main.post {
                        directory = result
                        changed()
                    }
                }
            }.onFailure {
                Log.i("Catalogue", "Using cached stations for region $id")
            }
            // The id is freed whether the refresh worked or not.
            main.post { refreshing -= id }
        }
    }

    // FAVORITES lists the favourites, RECENT the recently played stations, any other id a region.
    fun stations(id: Int) = when (id) {
        FAVORITES -> favorites.mapNotNull(directory.stations::get)
        RECENT -> recent.mapNotNull(directory.stations::get)
        else -> directory.stations.values.filter { it.region == id }
    }

    fun chooseGroup(id: Int) {
        choose(id, stations(id).firstOrNull()?.id ?: 0)
        refresh(id)
    }

    fun choose(id: Int, station: Int) {
        group = id
        queue = stations(id).map { it.id }
        select(station)
    }

    fun step(offset: Int): Boolean {
        val current = stations(group).map { it.id }
        // Keeps the order of queued stations still in the group and adds new ones after them:
        // queue [3, 1] with group stations [1, 2, 3] becomes [3, 1, 2].
        queue = (queue.filter { it in current } + current).distinct()
        if (queue.isEmpty()) return false

        val index = queue.indexOf(stationId)
        // floorMod wraps in both directions: index 0 with offset -1 and 3 stations gives 2; a
        // station missing from the queue starts at the first entry.
        val next = if (index >= 0)
            Math.floorMod(index + offset, queue.size)
        else 0
        select(queue[next])
        return true
    }

    /**
     * Clears the program text of the old station and saves group and station, so onCreate restores
     * the same choice.
     */
    private fun select(station: Int) {
        stationId = station
        program = ""
        prefs.edit()
            .putInt("group", group)
            .putInt("station", station)
            .apply()
        changed()
    }

    fun remember() {
        station ?: return
        // Moves the station to the front without a duplicate; the list is not capped here.
        recent -= stationId
        recent.add(0, stationId)
        persist("recent", recent)
    }

    fun removeRecent(id: Int) {
        recent -= id
        persist("recent", recent)
        changed()
    }

    fun favorite(id: Int) {
        // Toggles: a present id is removed, and an absent one is added at the front.
        if (!favorites.remove(id)) favorites.add(0, id)
        persist("favorites", favorites)
        changed()
    }

    private fun persist(key: String, ids: List<Int>) {
        prefs.edit()
            .putString(key, ids.joinToString(","))
            .apply()
    }

    fun cellular(): Boolean {
        val manager = getSystemService(ConnectivityManager::class.java)
        // False when there is no active network or its capabilities are null.
        return manager.getNetworkCapabilities(manager.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
    }

    fun listen(observer: () -> Unit) {
        observers += observer
    }

    fun unlisten(observer: () -> Unit) {
        observers -= observer
    }

    fun changed() {
        // Iterates over a copy, so a callback may call listen or unlisten without changing the set
        // mid-loop.
        observers.toList().forEach { it() }
    }

    fun play() {
        val selected = station ?: return
        // Also refreshes the station's region, subject to the six-hour limit.
        refresh(selected.region)
        startForegroundService(
            Intent(this, RadioService::class.java)
                .setAction("radio.play")
        )
    }

    fun stop() {
        stopService(Intent(this, RadioService::class.java))
        // Reception is set to IDLE here, without waiting for the service to report it.
        reception = Reception.IDLE
        changed()
    }

    fun timer(minutes: Int) {
        deadline = if (minutes > 0)
            // The Long factor avoids Int overflow: 30 minutes gives now plus 1,800,000 ms, and
            // zero or negative minutes clear the deadline.
            System.currentTimeMillis() + minutes * 60_000L
        else 0L
        prefs.edit()
            .putLong("deadline", deadline)
            .putInt("timerMinutes", minutes)
            .apply()
        scheduleDeadline()
        changed()
    }

    fun scheduleDeadline() {
        // Removing the pending callback first keeps at most one expire posted.
        main.removeCallbacks(expire)
        if (deadline > 0) {
            main.postDelayed(
                expire,
                (deadline - System.currentTimeMillis()).coerceAtLeast(0)
            )
        }
    }
}
