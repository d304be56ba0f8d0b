package com.valsara.netfm

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.android.gms.ads.AdView
import com.valsara.netfm.Host.app
import com.valsara.netfm.Host.await
import com.valsara.netfm.Host.choose
import com.valsara.netfm.Host.dialog
import com.valsara.netfm.Host.later
import com.valsara.netfm.Host.press
import com.valsara.netfm.Host.texts
import com.valsara.netfm.stubs.BillingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Jobs 10 to 14: ads, consent and the remove-ads purchase, from the launcher screen's menu. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val screen get() = activity.window.decorView
    private val appOpenAd = "全屏广告 · netfm-website-app-open"

    @Before
    fun coldLaunch() {
        controller = Host.launch()
        await { dialog?.texts()?.contains(appOpenAd) == true }
        dialog!!.press("关闭")
    }

    @After
    fun unpaid() {
        BillingServer.leaseSeconds = 0
    }

    /**
     * This matches a substring of any text and is false when no dialog is open.
     */
    private fun dialogSays(text: String) = dialog?.texts()?.any { text in it } == true

    /**
     * This takes the restore dialog's input as the first child of its custom panel.
     */
    private fun field() = dialog!!.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText

    private fun removeAds() {
        screen.press("更多")
        await { "去除广告 · ¥18" in screen.texts() }
        screen.press("去除广告 · ¥18")
        await { dialogSays("保存去广告恢复码") }
    }

    @Test
    fun showsTheBannerAnInterstitialAfterAStopAndTheAppOpenAdAtAWarmReturn() {
        assertEquals(View.VISIBLE, activity.adSlot.visibility)
        assertTrue(activity.adSlot.getChildAt(0) is AdView)
        // The clock moves on two minutes before playing and again while paused, and the test
        // expects the interstitial at stop and the app-open ad at resume after these gaps.
        later(120_000)
        screen.press("播放")
        Host.startedService()
        later(100)
        screen.press("停止")
        assertTrue(dialog!!.texts().contains("全屏广告 · netfm-website-interstitial"))
        dialog!!.press("关闭")
        controller.pause()
        later(120_000)
        controller.resume()
        await { dialog?.texts()?.contains(appOpenAd) == true }
    }

    @Test
    fun privacyOptionsRunTheConsentFormAndReloadTheAds() {
        val banner = activity.adSlot.getChildAt(0)
        screen.press("更多")
        screen.press("隐私选项")
        assertTrue(dialogSays("广告个性化与数据使用"))
        dialog!!.press("确定")
        // A reload is proven by identity: a different AdView instance must replace the old banner.
        await { activity.adSlot.getChildAt(0).let { it is AdView && it !== banner } }
        assertEquals(View.VISIBLE, activity.adSlot.visibility)
    }

    @Test
    fun buyingShowsTheCodeThePaymentAndWithoutAlipayTheQrCode() {
        // This device has no Alipay.
        shadowOf(app).checkActivities(true)
        removeAds()
        // Eight groups of four lowercase hex digits make 32 digits, which matches the 16 random
        // bytes that register hands out.
        assertTrue(dialog!!.texts().any { Regex("([0-9a-f]{4}-){7}[0-9a-f]{4}").containsMatchIn(it) })
        dialog!!.press("已保存，继续")
        await { dialogSays("一次支付 ¥18") }
        dialog!!.press("去支付宝")
        await { dialogSays("用手机支付宝扫一扫") }
        dialog!!.press("查询付款结果")
        // With `leaseSeconds` at 0, the registered code is known but unpaid, so no purchase is
        // confirmed.
        await(tick = 100) { ShadowToast.getTextOfLatestToast() == "尚未确认购买，可稍后在「更多」中恢复购买" }
        assertFalse(activity.store.owned)
    }

    @Test
    fun restoreRejectsMalformedCodesRefusesUnknownOnesAndOpensALostDeviceCase() {
        screen.press("更多")
        screen.press("恢复购买")
        dialog!!.choose("输入恢复码")
        dialog!!.press("确认")
        assertEquals("购买时保存的 32 位恢复码", field().error)
        field().setText("abcd-1234")
        dialog!!.press("确认")
        assertEquals("购买时保存的 32 位恢复码", field().error)
        field().setText(" 0123-4567-89AB-CDEF-0123-4567-89ab-cdef ")
        dialog!!.press("确认")
        await { ShadowToast.getTextOfLatestToast() == "暂未恢复购买，请核对恢复码及网络" }

        screen.press("更多")
        screen.press("恢复购买")
        dialog!!.choose("旧设备丢失或恢复码遗失")
        field().setText("2026121622001412345678901234")
        dialog!!.press("确认")
        await { dialogSays("申请编号：") }
    }

    @Test
    fun aPaidEntitlementClearsEveryAdUntilTheLeaseRunsOutOrIsDenied() {
        // A 600-second lease makes every registered code paid, so checkout allows at once.
        BillingServer.leaseSeconds = 600
        removeAds()
        dialog!!.press("已保存，继续")
        await { activity.store.owned }
        assertEquals(View.GONE, activity.adSlot.visibility)
        assertEquals(0, activity.adSlot.childCount)
        screen.press("更多")
        assertFalse(screen.texts().any { "去除广告" in it || "隐私选项" in it })

        // The lease runs out in the background.
        controller.pause()
        // 600,000 ms equals the 600-second lease, so the entitlement lapses while paused.
        later(600_000)
        assertFalse(activity.store.owned)
        assertTrue(screen.texts().containsAll(listOf("去除广告 · ¥18", "隐私选项")))
        await { activity.adSlot.visibility == View.VISIBLE }

        // Back in front the lease is renewed, until the server denies the stored code.
        controller.resume()
        await { activity.store.owned }
        BillingServer.leaseSeconds = 0
        screen.press("恢复购买")
        await { !activity.store.owned && activity.adSlot.visibility == View.VISIBLE }
        assertEquals("该恢复码当前没有已确认的去广告权益", ShadowToast.getTextOfLatestToast())
    }
}
