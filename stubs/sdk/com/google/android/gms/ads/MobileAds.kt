// Stand-in for Google Mobile Ads, which no registry here serves: a plain ad service with only the
// members that Store calls. Every load succeeds through its callback on the main thread, an AdView
// is a plain view that says it is an ad, and a full-screen ad is a dialog that reports its
// dismissal. Nothing is fetched or sent.
package com.google.android.gms.ads

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView

internal val mainThread = Handler(Looper.getMainLooper())

open class AdError(val code: Int)

class LoadAdError(code: Int) : AdError(code)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

open class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        mainThread.post { listener.onInitializationComplete() }
    }
}

class AdView(context: Context) : TextView(context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    private var size = AdSize.BANNER

    fun setAdSize(size: AdSize) {
        this.size = size
    }

    fun loadAd(request: AdRequest) {
        text = "广告 · $adUnitId"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.BLACK)
        minimumWidth = (size.width * resources.displayMetrics.density).toInt()
        minimumHeight = (size.height * resources.displayMetrics.density).toInt()
        mainThread.post { adListener?.onAdLoaded() }
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {
        adListener = null
    }
}

/** Shows a full-screen ad of the given unit as a dialog, and reports its dismissal. */
internal fun present(activity: Activity, unit: String, callback: FullScreenContentCallback?) {
    AlertDialog.Builder(activity)
        .setMessage("全屏广告 · $unit")
        .setPositiveButton("关闭", null)
        .setOnDismissListener { callback?.onAdDismissedFullScreenContent() }
        .show()
}
