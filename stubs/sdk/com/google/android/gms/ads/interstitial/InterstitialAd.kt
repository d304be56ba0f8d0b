// Stand-in for Google Mobile Ads' interstitial ad (see MobileAds.kt): it always loads, on the main
// thread, and shows as a dialog.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mainThread
import com.google.android.gms.ads.present

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class InterstitialAd private constructor(private val unit: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) = present(activity, unit, fullScreenContentCallback)

    companion object {
        fun load(context: Context, unit: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            mainThread.post { callback.onAdLoaded(InterstitialAd(unit)) }
        }
    }
}
