/*
 * Coordinates consent, entitlement and three kinds of ads for the activity. On a cold launch it
 * can hold the first frame with a pre-draw listener until an app open ad loads, fails, or two
 * seconds pass. It then asks for consent, and ads are loaded only after that check finishes.
 * Entitlement changes from ChannelBilling come back through setOwned, which either tears ads down
 * or starts loading again. The activity drives it through resume, pause, playbackStopped,
 * onForegroundReady and close, and adGeneration lets load callbacks that arrive after clearAds be
 * ignored.
 */
package com.valsara.netfm

import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/** Owns billing, consent, prices and every advertising surface. */
class Store(private val activity: MainActivity) {
    private val prefs: SharedPreferences = activity.radio.prefs
    private val bannerId = activity.getString(R.string.banner_unit)
    private val videoId = activity.getString(R.string.video_unit)
    private val openId = activity.getString(R.string.app_open_unit)
    private val consent = UserMessagingPlatform.getConsentInformation(activity)
    private var banner: AdView? = null
    private var video: InterstitialAd? = null
    private var videoLoading = false
    private var openAd: AppOpenAd? = null
    private var openLoading = false
    private var openLoadedAt = 0L
    private var consentChecked = false
    private var initializingAds = false
    private var initializedAds = false
    private var presenting = false
    private var started = false
    private var warmReturn = false
    private var closed = false
    private var backgroundAt = 0L
    private var lastFullScreen = 0L
    private var verifiedWebsitePurchase = false
    /**
     * A single Runnable instance, so releaseLaunchScreen can cancel exactly the callback that
     * start posted.
     */
    private val launchTimeout = Runnable { releaseLaunchScreen() }
    /**
     * Non-null only while the first frame is held, and loadOpenAd and onForegroundReady also read
     * it as the sign that a launch ad is wanted.
     */
    private var launchGate: ViewTreeObserver.OnPreDrawListener? = null
    /**
     * Incremented by clearAds, and each interstitial or app open load captures it and drops its
     * result if the value has changed since.
     */
    private var adGeneration = 0
    /**
     * Billing reads ownership through the lambda and reports changes through setOwned.
     */
    private val billing = ChannelBilling(activity, { owned }, ::setOwned)

    val adsConfigured get() = bannerId.isNotBlank() || videoId.isNotBlank() || openId.isNotBlank()
    val owned get() = verifiedWebsitePurchase
    val privacyRequired get() = adsConfigured && !owned &&
            consent.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    private val billingScreen get() = billing.billingScreen

    fun start(coldLaunch: Boolean) {
        // With no ad units and no purchase there is nothing to restore or gate.
        if (!adsConfigured && !owned) return
        restore(false)
        if (owned || !adsConfigured) return
        // The gate applies only to a cold launch with an app open unit, consent that already
        // allows ads and no radio playing.
        if (coldLaunch && openId.isNotBlank() && consent.canRequestAds() && !activity.radio.active) {
            // Returning false from onPreDraw cancels every draw, so the window keeps its launch
            // appearance until the listener is removed.
            val gate = ViewTreeObserver.OnPreDrawListener { false }
            activity.window.decorView.viewTreeObserver.addOnPreDrawListener(gate)
            launchGate = gate
            // Caps the hold at 2000 ms. If the ad takes 3 s, the timeout releases at 2 s,
            // launchGate becomes null, and the later load does not show it on this launch.
            activity.radio.main.postDelayed(launchTimeout, 2000)
        }
        checkConsent()
    }

    private fun releaseLaunchScreen() {
        // A second call returns here, so every caller may release without checking.
        val gate = launchGate ?: return
        launchGate = null
        activity.radio.main.removeCallbacks(launchTimeout)
        val decor = activity.window.decorView
        // Removing a listener from an observer that is no longer alive would throw.
        if (decor.viewTreeObserver.isAlive) decor.viewTreeObserver.removeOnPreDrawListener(gate)
        // Requests the draw that the gate suppressed.
        decor.invalidate()
    }

    private fun checkConsent() {
        val parameters = ConsentRequestParameters.Builder().build()
        // Both the success and the failure paths end in finishConsentCheck, so a failed update
        // still unblocks the launch screen.
        consent.requestConsentInfoUpdate(activity, parameters, {
            // The update can complete after close or after a purchase.
            if (closed || owned) return@requestConsentInfoUpdate
            // Stops holding the screen so that a consent form can be seen.
            if (!consent.canRequestAds()) releaseLaunchScreen()
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { finishConsentCheck() }
        }, { finishConsentCheck() })
    }

    private fun finishConsentCheck() {
        if (closed) return
        consentChecked = true
        if (canLoadAds) loadAds() else releaseLaunchScreen()
    }

    private val canLoadAds get() = !closed && !owned && adsConfigured &&
        consentChecked && consent.canRequestAds()

    fun loadPrice(display: (String) -> Unit) = billing.loadPrice(display)
    fun buy() = billing.buy()
    fun restore(manual: Boolean) = billing.restore(manual)

    private fun setOwned(value: Boolean) {
        // Repeated reports of the same state are ignored, so panels hear only real changes.
        if (owned == value) return
        verifiedWebsitePurchase = value
        if (value) {
            releaseLaunchScreen()
            clearAds()
        } else if (consentChecked) {
            loadAds()
        } else {
            checkConsent()
        }
        activity.panels.entitlementChanged()
    }

    private fun clearAds() {
        // Invalidates any interstitial or app open load still in flight.
        adGeneration++
        banner?.destroy()
        banner = null
        video = null
        openAd = null
        videoLoading = false
        openLoading = false
        activity.adSlot.removeAllViews()
        activity.adSlot.visibility = View.GONE
    }

    private fun loadAds() {
        // A repeated call while MobileAds is initializing returns here. The init callback
        // re-enters once it is done.
        if (!canLoadAds || initializingAds) return
        if (!initializedAds) {
            initializingAds = true
            MobileAds.initialize(activity.applicationContext) {
                // Updates state on the UI thread, then re-enters loadAds, which now skips this
                // branch.
                activity.runOnUiThread { initializingAds = false; initializedAds = true; loadAds() }
            }
            return
        }
        loadOpenAd()
        // The banner is created once and reused until it fails or clearAds destroys it.
        if (banner == null && bannerId.isNotBlank()) {
            val ad = AdView(activity)
            banner = ad
            ad.adUnitId = bannerId
            ad.setAdSize(AdSize.BANNER)
            ad.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // The slot is shown only on screens at least 540 dp tall. A landscape phone at
                    // 360 dp keeps the banner loaded but hidden.
                    if (canLoadAds && banner === ad && activity.resources.configuration.screenHeightDp >= 540) {
                        activity.adSlot.visibility = View.VISIBLE
                    }
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    // The identity check ignores failures from a banner that has already been
                    // replaced or cleared.
                    if (banner === ad) {
                        banner = null
                        activity.adSlot.removeView(ad)
                        activity.adSlot.visibility = View.GONE
                        ad.destroy()
                    }
                }
            }
            activity.adSlot.addView(ad, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ))
            ad.loadAd(AdRequest.Builder().build())
        }
        if (video == null && !videoLoading && videoId.isNotBlank()) {
            videoLoading = true
            val generation = adGeneration
            InterstitialAd.load(activity, videoId, AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        // A stale result is dropped without touching videoLoading, which clearAds
                        // reset and a newer load may own.
                        if (generation != adGeneration) return
                        videoLoading = false
                        // If ads became disallowed without a clear, the loaded ad is discarded.
                        if (canLoadAds) video = ad
                    }
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        if (generation == adGeneration) videoLoading = false
                    }
                })
        }
    }

    private fun freshOpenAd(): AppOpenAd? {
        // Ads loaded 4 hours (14,400,000 ms) ago or earlier are dropped, which forces a new load.
        if (SystemClock.elapsedRealtime() - openLoadedAt >= 4 * 60 * 60_000L) openAd = null
        return openAd
    }

    private fun loadOpenAd() {
        if (openId.isBlank() || openLoading || freshOpenAd() != null) return
        openLoading = true
        val generation = adGeneration
        AppOpenAd.load(activity, openId, AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    if (generation != adGeneration) return
                    openLoading = false
                    if (canLoadAds) {
                        openLoadedAt = SystemClock.elapsedRealtime()
                        openAd = ad
                        Log.d("NetFMAds", "App open ad ready")
                        // A cold launch is still waiting, so the ad is offered immediately.
                        if (launchGate != null) onForegroundReady()
                    }
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (generation != adGeneration) return
                    openLoading = false
                    Log.d("NetFMAds", "App open ad unavailable: ${error.code}")
                    // Failure frees a held launch screen at once instead of waiting for the
                    // timeout.
                    releaseLaunchScreen()
                }
            })
    }

    /**
     * Full-screen ads are spaced at least 120 s apart. An interstitial at t=0 blocks an app open
     * ad at t=90 s but allows one at t=120 s.
     */
    private val canShowFullScreen get() = canLoadAds && started && !presenting &&
        !billingScreen && !activity.isFinishing &&
        activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
        (lastFullScreen == 0L || SystemClock.elapsedRealtime() - lastFullScreen >= 120_000L)

    /**
     * Building the callback marks presentation as started and releases the gate, so it must be
     * built right before show.
     */
    private fun fullScreenCallback() = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() { presenting = false; loadAds() }
        override fun onAdFailedToShowFullScreenContent(error: AdError) { presenting = false; loadAds() }
    }.also { presenting = true; lastFullScreen = SystemClock.elapsedRealtime(); releaseLaunchScreen() }

    fun playbackStopped() {
        // The interstitial is taken out before showing so it cannot be shown twice. A replacement
        // loads after dismissal.
        val ad = video ?: return
        if (!canShowFullScreen) return
        video = null
        ad.fullScreenContentCallback = fullScreenCallback()
        ad.show(activity)
    }

    fun onForegroundReady() {
        if (!started || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            billingScreen || (launchGate == null && !warmReturn)) return
        // Consumed here, so each return offers at most one app open ad.
        warmReturn = false
        val ad = freshOpenAd() ?: return
        // When radio is playing or showing is blocked, only the held screen is released and the ad
        // stays cached.
        if (activity.radio.active || !canShowFullScreen) { releaseLaunchScreen(); return }
        openAd = null
        ad.fullScreenContentCallback = fullScreenCallback()
        Log.d("NetFMAds", "Showing app open ad")
        ad.show(activity)
    }

    fun privacy() {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { error ->
            if (closed) return@showPrivacyOptionsForm
            error?.message?.let(activity::message)
            // Ads are torn down and consent is re-evaluated against the user's new choice.
            clearAds()
            finishConsentCheck()
        }
    }

    fun resume() {
        started = true
        banner?.resume()
        // For example, backgrounded at t=0 and resumed at 45 s is not warm, but resumed at 75 s
        // is.
        warmReturn = !billingScreen && backgroundAt > 0 &&
            SystemClock.elapsedRealtime() - backgroundAt >= 60_000L
        if (warmReturn) { restore(false); loadAds() }
        backgroundAt = 0L
        billing.resume()
    }

    fun pause() {
        started = false
        releaseLaunchScreen()
        // No time is recorded when leaving for a full-screen ad, the billing screen or a
        // configuration change, so those returns never count as warm.
        backgroundAt = if (presenting || billingScreen || activity.isChangingConfigurations) 0L
        else SystemClock.elapsedRealtime()
        warmReturn = false
        banner?.pause()
    }

    fun close() {
        // Consent and privacy callbacks check this flag and stop after close.
        closed = true
        releaseLaunchScreen()
        billing.close()
        clearAds()
    }
}
