/*
 * Builds the launcher screen's view tree once, then rebuilds its changing parts from RadioApp
 * state on every change. The constructor lays out the header, a hidden menu, the group strip, the
 * station list, the dial and the control tray. Init then registers render with the radio and draws
 * once. show() is the only redraw: it recreates the group chips and station rows, refreshes the
 * dial texts and buttons, reschedules the timer tick and asks about mobile data when needed.
 * Buttons only call into RadioApp or Store and rely on the radio's change callback to redraw.
 * close() must run before the activity goes, so neither the listener nor the tick outlives it.
 */
package com.valsara.netfm

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.math.ceil

/**
 * The launcher screen's panels: the group and its menu, the groups, the stations, the dial with the
 * station and its reception, and the controls. They redraw whenever the radio changes.
 */
class Panels(private val activity: MainActivity) {
    private val radio = activity.radio
    private val ink = activity.color(R.color.button_icon)
    private val title = activity.label("", 20f, medium = true)
    /**
     * Kept as fields so entitlementChanged can hide or show them and toggleMenu can write the
     * price into the label.
     */
    private val removeAds = entry("去除广告") { activity.store.buy() }
    private val privacy = entry("隐私选项") { activity.store.privacy() }
    private val menu = activity.column().apply {
        visibility = View.GONE
        background = activity.shape(activity.color(R.color.surface))
        addView(removeAds)
        addView(entry("恢复购买") { activity.store.restore(true) })
        addView(privacy)
    }
    private val groups = activity.row().apply { pad(8, 6) }
    private val list = activity.column()
    private val station = activity.label("", 22f, medium = true)
    private val program = activity.label("", 15f, activity.color(R.color.secondary_text))
    private val state = activity.label("", 15f)
    private val timeLeft = activity.label("", 13f, activity.color(R.color.secondary_text))
    /**
     * Toggles by radio.active rather than by the icon shown. Stopping also tells the Store;
     * starting leaves the service start to radio.play.
     */
    private val play = activity.iconButton(R.drawable.ic_play, "播放", ink) {
        if (radio.active) {
            radio.stop()
            activity.store.playbackStopped()
        } else radio.play()
    }
    /**
     * Does nothing until a station is chosen, so no favourite is stored for an empty choice.
     */
    private val favorite = activity.iconButton(R.drawable.ic_heart, "收藏本台", ink) {
        if (radio.station != null) radio.favorite(radio.stationId)
    }
    /**
     * True once the mobile-data prompt has been shown for the current spell of CELLULAR. show()
     * resets it as soon as reception leaves that state, so the next spell asks again.
     */
    private var askedCellular = false
    /**
     * Held in fields so unlisten and removeCallbacks get the very instances that were registered
     * and posted. A fresh lambda or Runnable at those calls would not match them.
     */
    private val render = { show() }
    private val tick = Runnable { show() }

    val view: View = activity.column().apply {
        background = activity.shape(activity.color(R.color.canvas))
        addView(activity.row().apply {
            pad(16, 8)
            background = activity.shape(activity.color(R.color.header))
            addView(title, activity.lp(0, WRAP, 1f))
            addView(activity.iconButton(R.drawable.ic_more, "更多", ink) { toggleMenu() }, activity.lp(72, 48))
        })
        addView(menu)
        addView(HorizontalScrollView(activity).apply {
            background = activity.shape(activity.color(R.color.list_header))
            addView(groups)
        })
        // Only the list takes the spare height (weight 1), so the header, groups, dial and tray
        // keep their natural size.
        addView(ScrollView(activity).apply { addView(list) }, activity.lp(MATCH, 0, 1f))
        addView(FrameLayout(activity).apply {
            background = activity.shape(
                activity.color(R.color.dial_top), bottom = activity.color(R.color.dial_bottom)
            )
            addView(Speaker(activity).apply { pad(0, 8) }, FrameLayout.LayoutParams(MATCH, MATCH))
            addView(activity.column().apply {
                pad(20, 14)
                listOf(station, program, state, timeLeft).forEach { addView(it, activity.lp(MATCH, WRAP)) }
            })
        }, activity.lp(MATCH, 150))
        addView(activity.row().apply {
            gravity = Gravity.CENTER
            pad(8, 6)
            background = activity.shape(activity.color(R.color.tray))
            listOf(
                activity.iconButton(R.drawable.ic_prev, "上一台", ink) { step(-1) },
                play,
                activity.iconButton(R.drawable.ic_next, "下一台", ink) { step(1) },
                favorite,
                activity.iconButton(R.drawable.ic_moon, "睡眠定时", ink) { chooseTimer() },
            ).forEach { addView(it, activity.lp(0, 48, 1f)) }
        })
    }

    /**
     * Runs after every field above is built, since show() touches all of them.
     */
    init {
        radio.listen(render)
        show()
    }

    private fun entry(text: String, action: () -> Unit): TextView = activity.label(text, 17f).apply {
        pad(20, 14)
        // The menu closes before the action runs, whatever the action then does.
        tap {
            menu.visibility = View.GONE
            action()
        }
    }

    /**
     * Regions in directory order, followed by the two fixed groups FAVORITES and RECENT, which
     * always come last.
     */
    private fun groupNames() =
        radio.directory.regions.map { it.id to it.name } + listOf(FAVORITES to "收藏", RECENT to "最近播放")

    private fun show() {
        val current = radio.station
        val names = groupNames()
        // Empty when the chosen group matches no entry of this list.
        title.text = names.firstOrNull { it.first == radio.group }?.second.orEmpty()
        // Chips and rows are rebuilt from scratch on every change, so no view carries state from
        // an earlier render.
        groups.removeAllViews()
        names.forEach { (id, name) ->
            val chosen = id == radio.group
            groups.addView(activity.label(name, 15f, if (chosen) Color.WHITE else activity.color(R.color.primary_text)).apply {
                pad(14, 8)
                background = activity.shape(activity.color(if (chosen) R.color.accent else R.color.surface), 16)
                tap { radio.chooseGroup(id) }
            }, activity.lp(WRAP, WRAP).apply { marginEnd = activity.dp(6) })
        }

        list.removeAllViews()
        // The error notice and the retry entry sit above whatever stations the group still has.
        // Retry calls load again.
        if (radio.loadError) {
            list.addView(activity.label("无法读取电台目录", 16f).apply { pad(20, 16) })
            list.addView(activity.label("重试", 16f, activity.color(R.color.accent), medium = true).apply {
                pad(20, 12)
                tap { radio.load() }
            })
        }
        radio.stations(radio.group).forEach { item -> list.addView(row(item)) }

        station.text = current?.name ?: "未选择电台"
        // The live programme set by the service wins; when it is empty, the station's catalogue
        // programme is shown.
        program.text = radio.program.ifEmpty { current?.program.orEmpty() }
        state.text = when (radio.reception) {
            Reception.IDLE -> "已停止"
            Reception.CONNECTING -> "正在连接…"
            Reception.PLAYING -> "正在播放"
            Reception.INTERRUPTED -> "信号中断，正在缓冲…"
            Reception.PAUSED -> "已暂停"
            Reception.FAILED -> "播放失败，请稍后重试"
            Reception.CELLULAR -> "正在使用移动网络，等待确认"
            Reception.OFFLINE -> "没有网络连接"
        }
        play.setImageResource(if (radio.active) R.drawable.ic_power else R.drawable.ic_play)
        play.contentDescription = if (radio.active) "停止" else "播放"
        val liked = radio.stationId in radio.favorites
        favorite.setImageResource(if (liked) R.drawable.ic_liked else R.drawable.ic_heart)
        favorite.setColorFilter(if (liked) activity.color(R.color.coral) else ink)
        favorite.contentDescription = if (liked) "取消收藏" else "收藏本台"

        // Drops any pending tick first, so at most one tick is queued however often show() runs.
        radio.main.removeCallbacks(tick)
        timeLeft.text = ""
        // While a timer is set, minutes are rounded up and redrawn every 30 s. For example,
        // 870,000 ms left gives ceil(14.5) = 15, and the figure drops to 14 only once 840,000 ms
        // or less remain.
        if (radio.deadline > 0) {
            val left = radio.deadline - System.currentTimeMillis()
            timeLeft.text = "${ceil(left / 60_000.0).toInt()} 分钟后停止播放"
            radio.main.postDelayed(tick, 30_000)
        }

        // The positive button allows one play over mobile data and starts it. Cancel leaves
        // reception at CELLULAR and does not ask again until that state is left and re-entered.
        if (radio.reception != Reception.CELLULAR) askedCellular = false
        else if (!askedCellular) {
            askedCellular = true
            AlertDialog.Builder(activity)
                .setMessage("当前使用移动网络，是否用移动数据播放这一次？")
                .setPositiveButton("播放") { _, _ ->
                    radio.allowCellularOnce = true
                    radio.play()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * The current station is marked by colour and medium weight. In RECENT, each row also gets a
     * remove button.
     */
    private fun row(item: Station) = activity.row().apply {
        pad(20, 10)
        val current = item.id == radio.stationId
        background = activity.shape(activity.color(if (current) R.color.indicator else R.color.surface))
        addView(activity.column().apply {
            addView(activity.label(item.name, 17f, medium = current))
            addView(activity.label(item.program, 13f, activity.color(R.color.secondary_text)).apply { pad(0, 3) })
        }, activity.lp(0, WRAP, 1f))
        if (radio.group == RECENT) {
            addView(activity.iconButton(R.drawable.ic_close, "从最近播放中移除", ink) {
                radio.removeRecent(item.id)
            }, activity.lp(72, 48))
        }
        // Tapping a row chooses it within the shown group and plays at once, whether or not the
        // radio was active.
        tap {
            radio.choose(radio.group, item.id)
            radio.play()
        }
    }

    /**
     * Plays the stepped-to station only while already active; when step returns false, nothing is
     * played.
     */
    private fun step(offset: Int) {
        if (radio.step(offset) && radio.active) radio.play()
    }

    private fun chooseTimer() {
        // 0 stands for turning the timer off. The picked index maps straight back into this list.
        val minutes = listOf(15, 30, 60, 90, 0)
        AlertDialog.Builder(activity)
            .setTitle("睡眠定时")
            .setItems(minutes.map { if (it > 0) "$it 分钟" else "关闭定时" }.toTypedArray()) { _, index ->
                radio.timer(minutes[index])
            }
            .show()
    }

    private fun toggleMenu() {
        menu.visibility = if (menu.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        // Refreshes the entries on each toggle, so a purchase or privacy change shows the next
        // time the menu opens.
        entitlementChanged()
        // The price is requested only when opening; the callback rewrites the label whenever the
        // price arrives.
        if (menu.visibility == View.VISIBLE) activity.store.loadPrice { removeAds.text = "去除广告 · $it" }
    }

    /** Offers removing ads only while it is not owned, and privacy options while they are required. */
    fun entitlementChanged() {
        removeAds.visibility = if (activity.store.owned) View.GONE else View.VISIBLE
        privacy.visibility = if (activity.store.privacyRequired) View.VISIBLE else View.GONE
    }

    /**
     * Must run when the activity is destroyed. Otherwise the radio keeps a listener into a dead
     * view tree and the tick keeps firing.
     */
    fun close() {
        radio.unlisten(render)
        radio.main.removeCallbacks(tick)
    }
}
