// Stand-in for Google Mobile Ads' app open ad (see MobileAds.kt): it always loads, on the main
// thread, and shows as a dialog.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mainThread
import com.google.android.gms.ads.present

class AppOpenAd private constructor(private val unit: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) = present(activity, unit, fullScreenContentCallback)

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(error: LoadAdError) {}
    }

    companion object {
        fun load(context: Context, unit: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            mainThread.post { callback.onAdLoaded(AppOpenAd(unit)) }
        }
    }
}
