/*
 * Keeps a server-checked ad-removal entitlement. It registers a random code, runs checkout,
 * payment, device pairing, unbinding and lost-order recovery through dialogs, and holds ownership
 * only for a time-limited lease. Every server call goes through request, which posts over HTTPS on
 * one worker thread and returns to the UI thread. There an ALLOW decision sets nextRenewal and
 * posts expire for the lease's remaining time, and listed negative decisions for the stored code
 * clear ownership. State is shared through the preferences file (code, pending, lease fields,
 * pairKey, caseKey, caseRef) and the checking flag, which keeps verify and refreshPending from
 * overlapping. The host calls resume on returning to the foreground and close at teardown; after
 * close no request is sent and no callback runs.
 */
package com.valsara.netfm

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle

import java.net.URL
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors

import javax.net.ssl.HttpsURLConnection

import kotlin.random.Random

import org.json.JSONObject

/**
 * ownedNow reads and setOwned writes the host's ownership flag; this class keeps no copy of that
 * flag, only the lease fields in preferences that back it.
 */
class ChannelBilling(
    private val activity: MainActivity,
    private val ownedNow: () -> Boolean,
    private val setOwned: (Boolean) -> Unit,
) {
    private val prefs = activity.getSharedPreferences("websiteBuyer", Context.MODE_PRIVATE)
    /**
     * A single thread runs requests one at a time in submission order, so responses arrive in the
     * order their requests were queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = activity.radio.main
    /**
     * Used by the refreshPending backoff; the foreground check stops a retry that fires while the
     * screen is paused, and resume removes it before checking again.
     */
    private val retry = Runnable { if (foreground()) refreshPending() }
    private val warning = "请妥善保存恢复码，切勿分享。恢复码泄露可能导致原码及设备的购买授权失效。"
    /**
     * The code is read from preferences on every access, so callbacks that compare a key with code
     * see a change made by remember or finishRecovery at once.
     */
    private val code get() = prefs.getString("code", null)
    private val pending get() = prefs.getBoolean("pending", false)
    private var dialog: AlertDialog? = null
    private var checking = false
    private var renewingDevice = false
    private var retries = 0
    private var nextRenewal = 0L
    /**
     * Leases are measured with elapsedRealtime, which restarts at each boot, so a lease is tied to
     * this boot number; -1 means the count is unavailable, and then leases are neither saved nor
     * restored.
     */
    private val bootCount = Settings.Global.getInt(activity.contentResolver, Settings.Global.BOOT_COUNT, -1)
    private val expire = Runnable { expiredOwnership() }
    /**
     * While the screen is in the foreground this reposts itself through scheduleRenewal, so
     * renewal or payment polling continues until pause or close.
     */
    private val renew = Runnable {
        if (foreground()) {
            if (pending) refreshPending() else renewIfDue()
            scheduleRenewal()
        }
    }
    /**
     * Set when the user asks for a manual restore while a background device check is in flight;
     * verify then runs once more as a manual check.
     */
    private var restoreAfterRenewal = false
    private var closed = false

    /**
     * The saved renewal time is reused only when the lease is from this boot, belongs to the
     * current code and has not ended; otherwise 0 makes the first renewIfDue check immediately.
     */
    init {
        nextRenewal = if (bootCount >= 0 &&
            prefs.getInt("leaseBoot", -1) == bootCount &&
            prefs.getString("leaseKey", null) == code &&
            prefs.getLong("leaseEnd", 0L) > SystemClock.elapsedRealtime()
        ) prefs.getLong("renewAt", 0L) else 0L
    }

    /**
     * True while a check is in flight, a dialog is showing or a payment is pending; buy refuses to
     * start in that state.
     */
    val billingScreen: Boolean
        get() = checking || dialog?.isShowing == true || pending

    /**
     * The upper bound of nextLong is exclusive, so this yields 480_000 to 720_000 ms, a renewal
     * every 8 to 12 minutes.
     */
    private fun routineDelay(): Long = Random.nextLong(480_000L, 720_001L)

    /**
     * Only the lease keys are cleared; code and pending stay, so a later renewIfDue or
     * refreshPending can still ask the server again.
     */
    private fun expiredOwnership() {
        main.removeCallbacks(expire)
        nextRenewal = 0L
        prefs.edit()
            .remove("renewAt")
            .remove("leaseKey")
            .remove("leaseEnd")
            .remove("leaseBoot")
            .apply()
        setOwned(false)
    }

    /**
     * Restores ownership without the network. For example, a leaseEnd 10 minutes ahead on the same
     * boot with the same code posts expire in 10 minutes and sets owned to true.
     */
    private fun restoreLocalLease() {
        val key = code ?: return
        val remaining = prefs.getLong("leaseEnd", 0L) - SystemClock.elapsedRealtime()
        if (bootCount < 0) return
        if (prefs.getInt("leaseBoot", -1) == bootCount &&
            prefs.getString("leaseKey", null) == key &&
            remaining > 0L
        ) {
            main.removeCallbacks(expire)
            main.postDelayed(expire, remaining)
            setOwned(true)
        } else if (ownedNow() || prefs.contains("leaseKey")) {
            expiredOwnership()
        }
    }

    private fun renewIfDue() {
        // Renewal is skipped while a check runs, while a payment is pending (refreshPending
        // handles that), or before nextRenewal is reached.
        if (checking || pending || SystemClock.elapsedRealtime() < nextRenewal) return
        val key = code ?: return
        // manual = false sends the device-check header and keeps failure messages silent.
        verify(key, manual = false)
    }

    /**
     * For example, nextRenewal 5 minutes ahead posts renew in 5 minutes; a pending payment or an
     * overdue time polls every 60 seconds instead.
     */
    private fun scheduleRenewal() {
        main.removeCallbacks(renew)
        if (closed || code == null) return
        val delay = nextRenewal - SystemClock.elapsedRealtime()
        main.postDelayed(renew, if (pending || delay <= 0L) 60_000L else delay)
    }

    /**
     * Requires RESUMED, so dialogs and polling are held back while the activity is paused or
     * finishing.
     */
    private fun foreground(): Boolean =
        !closed && !activity.isFinishing &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    /**
     * Posts to the given route with optional bearer key and extra headers. The JSON body reaches
     * callback only on HTTP 200; any other status, parse error or exception gives null.
     */
    private fun request(
        route: String,
        key: String?,
        headers: Map<String, String> = emptyMap(),
        callback: (JSONObject?) -> Unit,
    ) {
        if (closed) return
        // Taken before queueing, so the lease also counts time spent waiting for the worker and
        // the network, and the local lease never outlasts the server's.
        val requestedAt = SystemClock.elapsedRealtime()
        worker.execute {
            val result = runCatching {
                val connection = URL("https://billing.example/apps/netfm/pay/$route")
                    .openConnection() as HttpsURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.connectTimeout = 6_000
                    connection.readTimeout = 20_000
                    // Redirects are not followed, so a 3xx status counts as a failure like any
                    // other non-200 response.
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    // Only the product route is sent without the device credential header.
                    if (route != "product") {
                        connection.setRequestProperty("X-NetFM-Device", WebsiteDevice.getCredential())
                    }
                    headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                    if (key != null) {
                        connection.setRequestProperty("Authorization", "Bearer $key")
                    }
                    if (connection.responseCode != 200) {
                        null
                    } else {
                        connection.inputStream.reader().buffered().use { JSONObject(it.readText()) }
                    }
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
            activity.runOnUiThread {
                if (closed) return@runOnUiThread
                // Lease example: leaseSeconds 1800 with 2 s since requestedAt leaves remaining =
                // 1_800_000 - 2_000 = 1_798_000 ms.
                if (result?.optString("decision") == "ALLOW") {
                    // The lease counts from when the request was sent; it is only kept for the current boot.
                    val remaining = result.optInt("leaseSeconds") * 1_000L -
                        (SystemClock.elapsedRealtime() - requestedAt)
                    // A lease already used up on arrival is passed to the callback as a failed
                    // request.
                    if (remaining <= 0L) {
                        callback(null)
                        return@runOnUiThread
                    }
                    // Halving makes renewal come before the lease ends: with 600 s left, half is
                    // 300_000 ms, below the 8 to 12 minute routine delay, so it is used.
                    nextRenewal = SystemClock.elapsedRealtime() +
                        minOf(routineDelay(), remaining / 2)
                    // The lease is saved only for a keyed request on a known boot, and that lets
                    // restoreLocalLease bring it back after the app restarts.
                    if (key != null && bootCount >= 0) {
                        prefs.edit()
                            .putString("leaseKey", key)
                            .putInt("leaseBoot", bootCount)
                            .putLong("renewAt", nextRenewal)
                            .putLong("leaseEnd", requestedAt + result.getInt("leaseSeconds") * 1_000L)
                            .apply()
                    }
                    main.removeCallbacks(expire)
                    main.postDelayed(expire, remaining)
                }
                // Negative decisions revoke ownership only for the route list shown and only when
                // the key is the stored code, so pairing with a different code leaves this
                // device's ownership alone.
                if (key != null && key == code &&
                    route in setOf("entitlement", "checkout", "qr", "pair", "unbind") &&
                    result?.optString("decision") in setOf(
                        "DENY", "PURCHASE_REQUIRED", "APPROVAL_REQUIRED", "SUPPORT_REQUIRED", "WAIT", "REMOVED",
                    )
                ) {
                    expiredOwnership()
                }
                // The callback runs before scheduleRenewal, so a nextRenewal that verify sets in
                // its callback is used for the next post.
                callback(result)
                scheduleRenewal()
            }
        }
    }

    /**
     * Prices are shown only when the product is marked available; a failed request shows nothing.
     */
    fun loadPrice(display: (String) -> Unit) {
        request("product", null) { response ->
            if (response?.optBoolean("available") == true) display(response.getString("price"))
        }
    }

    /**
     * commit writes synchronously and returns false if the write fails; callers go on only when
     * the code was really saved.
     */
    private fun remember(key: String): Boolean =
        prefs.edit().putString("code", key).commit()

    /**
     * A 32-character code becomes eight groups of four joined by dashes; input strips those dashes
     * again.
     */
    private fun displayCode(key: String): String = key.chunked(4).joinToString("-")

    fun buy() {
        if (billingScreen || ownedNow()) return
        // An existing code skips registration and goes straight to the notice and checkout.
        code?.let { purchaseNotice(it); return }
        checking = true
        request("register", null) { response ->
            checking = false
            // Only a REGISTERED reply with exactly 32 lowercase hex characters that is saved
            // successfully is accepted.
            val created = response?.optString("code").orEmpty()
            if (response?.optString("decision") == "REGISTERED" &&
                created.matches(Regex("[a-f0-9]{32}")) && remember(created)
            ) {
                if (foreground()) purchaseNotice(created)
            } else activity.message("暂时无法创建购买账号，请重试")
        }
    }

    private fun purchaseNotice(key: String) {
        dialog = AlertDialog.Builder(activity)
            .setTitle("保存去广告恢复码")
            .setMessage(
                "每笔购买最多绑定两台设备。换机或重装需由已绑定设备确认。$warning" +
                    " 长按可复制。\n\n${displayCode(key)}"
            )
            .setPositiveButton("已保存，继续") { _, _ -> checkout(key) }
            .setNegativeButton("取消", null)
            .show()
        // The message is made selectable so the code can be copied with a long press.
        dialog!!.findViewById<TextView>(android.R.id.message)?.setTextIsSelectable(true)
    }

    /**
     * Routes the checkout decision: ALLOW grants ownership, APPROVAL_REQUIRED starts pairing,
     * PURCHASE_REQUIRED opens the payment dialog, and SUPPORT_REQUIRED opens the recovery menu.
     */
    private fun checkout(key: String) {
        checking = true
        request("checkout", key) { response ->
            checking = false
            when (response?.optString("decision")) {
                "ALLOW" -> { setOwned(true); activity.message("已恢复去广告权益") }
                "DENY" -> activity.message("当前恢复码已停用，请使用有效恢复码或申请找回")
                "APPROVAL_REQUIRED" -> pair(key)
                "PURCHASE_REQUIRED" -> {
                    val url = response.optString("purchaseUrl")
                    if (url.isEmpty()) activity.message("去广告商品暂不可购买")
                    else if (foreground()) confirmPayment(
                        key, url, response.optBoolean("hasQr"), response.getString("price"),
                    )
                }
                "SUPPORT_REQUIRED" -> recoveryMenu()
                else -> activity.message("暂时无法查询商品，请稍后重试")
            }
        }
    }

    private fun confirmPayment(key: String, url: String, hasQr: Boolean, price: String) {
        dialog = AlertDialog.Builder(activity)
            .setTitle("永久去广告")
            .setMessage("一次支付 $price，永久移除官网版的横幅、插屏和开屏广告。")
            .setNegativeButton("取消", null)
            .setPositiveButton("去支付宝") { _, _ ->
                if (code != key) return@setPositiveButton
                // The guard above ignores taps once the stored code has changed; only https links
                // and the payment app's own scheme are opened, and any other scheme does nothing.
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                when (uri.scheme) {
                    "https" -> Unit
                    "alipays" -> intent.setPackage("com.eg.android.AlipayGphone")
                    else -> return@setPositiveButton
                }
                // pending is committed synchronously before leaving the app, so the resume after
                // payment sees it and calls refreshPending.
                if (!prefs.edit().putBoolean("pending", true).commit()) {
                    activity.message("暂时无法保存购买状态，请重试")
                    return@setPositiveButton
                }
                // Each new payment attempt gets the full set of refreshPending retries.
                retries = 0
                try {
                    activity.startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    // With no app to handle the link, pending is cleared and a QR code is shown
                    // instead, if the server offers one.
                    prefs.edit().remove("pending").apply()
                    if (hasQr) showPaymentCode(key, price)
                    else activity.message("请安装支付宝后重试")
                }
            }.show()
    }

    /**
     * Asks the server for a QR image; an ALLOW reply means the purchase is already done, so no
     * code is shown.
     */
    private fun showPaymentCode(key: String, price: String) {
        checking = true
        request("qr", key) { response ->
            checking = false
            if (response?.optString("decision") == "ALLOW") {
                setOwned(true)
                activity.message("已永久去除广告")
                return@request
            }
            if (!foreground()) return@request
            val image = response?.optString("qrImage")
            // Both base64 and bitmap decoding failures end up as a null bitmap.
            val bitmap = runCatching {
                image.orEmpty().let { Base64.decode(it, Base64.DEFAULT) }
                    .let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }.getOrNull()
            // The QR is shown only if its price matches the one the user already confirmed.
            if (bitmap == null || response?.optString("price") != price) {
                activity.message("无法加载支付宝付款码，请稍后重试")
                return@request
            }
            val view = ImageView(activity).apply {
                setImageBitmap(bitmap)
                adjustViewBounds = true
                minimumHeight = activity.dp(200)
                maxHeight = activity.dp(280)
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = "支付宝购买二维码"
            }
            dialog = AlertDialog.Builder(activity)
                .setTitle("用手机支付宝扫一扫")
                .setMessage("一次支付 $price，永久去广告。付款后请点下方按钮查询权益。")
                .setView(view)
                .setNegativeButton("取消", null)
                .setPositiveButton("查询付款结果") { _, _ ->
                    if (code != key) return@setPositiveButton
                    // Marks the payment pending and checks at once; refreshPending then retries
                    // with backoff.
                    prefs.edit().putBoolean("pending", true).apply()
                    retries = 0
                    refreshPending()
                }.show()
        }
    }

    /**
     * Automatic calls restore the lease and renew if due; manual calls start a manual verify and
     * open the recovery menu.
     */
    fun restore(manual: Boolean) {
        if (!manual) { restoreLocalLease(); renewIfDue(); return }
        // A background device renewal may be in flight; it is not reported, and instead the manual
        // check reruns after it through restoreAfterRenewal.
        if (checking && !renewingDevice) {
            activity.message("正在查询去广告权益")
            return
        }
        if (renewingDevice) restoreAfterRenewal = true else code?.let { verify(it, manual = true) }
        recoveryMenu()
    }

    private fun recoveryMenu() {
        // Options are built for the current state and matched by label text in the click handler,
        // so the indexes stay correct whichever entries are present.
        val options = mutableListOf<String>()
        if (code != null) options.add("查看本机恢复码")
        if (ownedNow()) options += listOf("确认新设备", "解绑本机")
        options += "输入恢复码"
        if (prefs.contains("pairKey")) options.add("查看设备确认进度")
        options.add("旧设备丢失或恢复码遗失")
        dialog = AlertDialog.Builder(activity)
            .setTitle("恢复购买与设备管理")
            .setItems(options.toTypedArray()) { _, index ->
                when (options[index]) {
                "查看本机恢复码" -> code!!.let { showText("本机恢复码", "$warning\n\n${displayCode(it)}") }
                "确认新设备" -> input("确认你本人的新设备", "输入新设备显示的 12 位确认编号") { ref ->
                    if (!ref.matches(Regex("[0-9a-f]{12}"))) {
                        // Returning false keeps the input dialog open and shows the hint as an
                        // error.
                        return@input false
                    }
                    request("approve", code, mapOf("X-NetFM-Request" to ref)) { response ->
                        when (response?.optString("decision")) {
                            "APPROVED" -> activity.message("已确认。请在新设备上刷新。")
                            "LIMIT" -> showText(
                                "已绑定两台设备",
                                "请在要移除的设备上解绑，再确认新设备。旧设备丢失时可申请订单找回。",
                            )
                            else -> activity.message("确认失败，请检查编号是否有效")
                        }
                    }
                    // Returning true closes the input right after sending; the result arrives
                    // later as a message or dialog.
                    true
                }
                "输入恢复码" -> input("输入恢复码", "购买时保存的 32 位恢复码") { key ->
                    if (!key.matches(Regex("[0-9a-f]{32}"))) {
                        return@input false
                    }
                    pair(key)
                    true
                }
                "解绑本机" -> {
                    dialog = AlertDialog.Builder(activity)
                        .setTitle("解绑本机？")
                        .setMessage("此设备将恢复显示广告。以后重新绑定需要另一台设备确认。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("解绑") { _, _ ->
                            request("unbind", code) { response ->
                                if (response?.optString("decision") == "REMOVED") {
                                    // Clearing ownership is also done by request, since REMOVED on
                                    // the unbind route for the stored code calls expiredOwnership.
                                    setOwned(false); activity.message("已解绑本机")
                                } else activity.message("请保留至少一台已绑定设备")
                            }
                        }.show()
                }
                "查看设备确认进度" -> prefs.getString("pairKey", null)?.let(::pair)
                else -> lostMenu()
                }
            }.setNegativeButton("关闭", null).show()
    }

    /**
     * The positive button listener is replaced after show, so invalid input keeps the dialog open.
     * Input is trimmed, has dashes removed and is lowercased, so "ABCD-EF01" is checked as
     * "abcdef01".
     */
    private fun input(title: String, hint: String, submit: (String) -> Boolean) {
        val field = EditText(activity).apply {
            this.hint = hint
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setSingleLine()
        }
        val customDialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(field)
            .setPositiveButton("确认", null)
            .setNegativeButton("取消", null)
            .show()
        customDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val input = field.text.toString().trim().replace("-", "").lowercase(Locale.ROOT)
            if (submit(input)) customDialog.dismiss() else field.error = hint
        }
        dialog = customDialog
    }

    private fun showText(title: String, text: String) {
        dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton("关闭", null)
            .show()
        dialog!!.findViewById<TextView>(android.R.id.message)?.setTextIsSelectable(true)
    }

    /**
     * ALLOW saves the code and clears pairKey; PENDING keeps the key in pairKey so the menu can
     * check progress later; WAIT means another device still holds a valid offline lease.
     */
    private fun pair(key: String) {
        request("pair", key) { response ->
            when (response?.optString("decision")) {
                "ALLOW" -> if (remember(key)) {
                    prefs.edit().remove("pairKey").apply()
                    setOwned(true); activity.message("已恢复去广告权益")
                }
                "PENDING" -> {
                    prefs.edit().putString("pairKey", key).apply()
                    val ref = response.getString("ref")
                    dialog = AlertDialog.Builder(activity)
                        .setTitle("等待旧设备确认")
                        .setMessage(
                            "请在已绑定设备的「更多 → 恢复购买 → 确认新设备」输入编号。编号 10 分钟有效。\n\n$ref"
                        )
                        .setPositiveButton("已确认，刷新") { _, _ -> pair(key) }
                        .setNeutralButton("旧设备丢失") { _, _ -> lostMenu() }
                        .setNegativeButton("稍后", null)
                        .show()
                }
                "WAIT" -> activity.message("旧设备的离线授权仍有效，请稍后再试，最长等待约 30 分钟，无需重新购买")
                "SUPPORT_REQUIRED" -> lostMenu()
                else -> activity.message("暂未恢复购买，请核对恢复码及网络")
            }
        }
    }

    /**
     * With a case already open, entitlement for the case key is checked first, and the case dialog
     * shows only if it is not yet recovered.
     */
    private fun lostMenu() {
        prefs.getString("caseRef", null)?.let { ref ->
            val key = prefs.getString("caseKey", null) ?: return showCase(ref)
            checkRecovered(key) { showCase(ref) }
            return
        }
        input("凭支付宝订单找回", "输入支付宝账单中的交易订单号") { order ->
            if (!order.matches(Regex("[0-9]{16,64}"))) return@input false
            // The case key is reused across attempts; a new one is 16 random bytes written as 32
            // lowercase hex characters.
            val key = prefs.getString("caseKey", null) ?: ByteArray(16).also(
                SecureRandom()::nextBytes,
            ).joinToString("") { "%02x".format(it) }
            // If the case key can't be saved, the dialog closes without sending a request.
            if (!prefs.edit().putString("caseKey", key).commit()) return@input true
            request("lost", key, mapOf("X-NetFM-Order" to order)) { response ->
                if (response?.optString("decision") == "CASE") {
                    val ref = response.getString("ref")
                    prefs.edit().putString("caseRef", ref).apply(); showCase(ref)
                } else activity.message("暂时无法创建找回申请")
            }
            true
        }
    }

    /**
     * Shows the case reference and lets the user redeem a one-time proof; redeeming goes through
     * the case key, not the stored code.
     */
    private fun showCase(ref: String) {
        dialog = AlertDialog.Builder(activity)
            .setTitle("核验原付款人")
            .setMessage(
                "申请编号：$ref\n请联系 support@service.example，提供申请编号和支付宝账单订单号。客服将在商家侧核对原订单并独立验证原付款人。核验后可领取一次性找回凭证，原设备及旧恢复码将停用。"
            )
            .setPositiveButton("输入找回凭证") { _, _ ->
                input("输入一次性找回凭证", "输入核验后收到的 32 位凭证") { response ->
                    if (!response.matches(Regex("[0-9a-f]{32}"))) return@input false
                    val key = prefs.getString("caseKey", null)!!
                    request("redeem", key,
                        mapOf("X-NetFM-Request" to ref, "X-NetFM-Proof" to response)) { result ->
                        if (result?.optString("decision") == "RECOVERED") finishRecovery(key)
                        else checkRecovered(key) { activity.message("凭证无效、已过期或尚未完成付款人核验") }
                    }
                    true
                }
            }
            .setNeutralButton("重新申请") { _, _ -> prefs.edit().remove("caseRef").apply(); lostMenu() }
            .setNegativeButton("关闭", null)
            .show()
    }

    /**
     * ALLOW or WAIT both count as recovered, since WAIT means the entitlement exists but is held
     * by a lease elsewhere.
     */
    private fun checkRecovered(key: String, otherwise: () -> Unit) {
        request("entitlement", key) { response ->
            if (response?.optString("decision") in setOf("ALLOW", "WAIT"))
                finishRecovery(key) else otherwise()
        }
    }

    /**
     * Switching to the new code and clearing the case and pairing keys happens in one commit, so a
     * failed write leaves the old state whole.
     */
    private fun finishRecovery(key: String) {
        if (!prefs.edit().putString("code", key).remove("caseKey").remove("caseRef")
                .remove("pairKey").commit()) {
            activity.message("恢复码保存失败，请重试")
            return
        }
        verify(key, manual = true)
        showText("请保存新恢复码", "$warning\n\n${displayCode(key)}")
    }

    /**
     * At most one check runs at a time; renewingDevice marks a background check so restore can
     * queue a manual one after it.
     */
    private fun verify(key: String, manual: Boolean) {
        if (checking) return
        checking = true; renewingDevice = !manual
        val headers = if (manual) emptyMap<String, String>() else mapOf("X-NetFM-Check" to "device")
        request("entitlement", key, headers) { response ->
            checking = false
            renewingDevice = false
            val reverify = restoreAfterRenewal
            restoreAfterRenewal = false
            // A response for a code that has since been replaced is dropped.
            if (this.code != key) return@request
            val decision = response?.optString("decision")
            when (decision) {
                "ALLOW" -> if (remember(key)) {
                    prefs.edit().remove("pending").apply(); setOwned(true)
                    if (manual) activity.message("已恢复去广告权益")
                } else if (manual) activity.message("恢复码保存失败，请重试")
                "DENY", "PURCHASE_REQUIRED", "APPROVAL_REQUIRED",
                "SUPPORT_REQUIRED", "WAIT" -> {
                    // WAIT retries after 60 seconds; the other negative decisions wait the routine
                    // 8 to 12 minutes.
                    nextRenewal = SystemClock.elapsedRealtime() +
                        if (decision == "WAIT") 60_000L else routineDelay()
                    if (key == code) setOwned(false)
                    if (manual) activity.message("该恢复码当前没有已确认的去广告权益")
                }
                else -> { nextRenewal = SystemClock.elapsedRealtime() + Random.nextLong(45_000L, 75_001L)
                    if (manual) activity.message("权益查询暂不可用，请稍后重试") }
            }
            if (reverify) verify(key, manual = true)
        }
    }
    /**
     * Backoff example: the first failure sets retries to 1 and retries after 1.8 s, the second
     * sets 2 and waits 3.6 s, and the third reaches the final branch.
     */
    private fun refreshPending() {
        val key = code ?: return
        if (!pending || checking) return
        checking = true
        request("entitlement", key) { response ->
            checking = false
            val decision = response?.optString("decision")
            when {
                decision == "ALLOW" -> { prefs.edit().remove("pending").apply(); setOwned(true); activity.message("已永久去除广告") }
                retries < 2 && decision != "DENY" -> {
                    retries++
                    main.removeCallbacks(retry)
                    main.postDelayed(retry, 1_800L * retries)
                }
                else -> {
                    // A network failure (null decision) keeps pending, so the next resume checks
                    // again.
                    if (decision != null) prefs.edit().remove("pending").apply()
                    if (decision == "DENY" || decision == "PURCHASE_REQUIRED") {
                        setOwned(false)
                    }
                    // The message is shown for a server answer or for the third network failure;
                    // retries then passes 2, so later failures stay silent until a new payment
                    // resets it.
                    if (decision != null || retries == 2) activity.message("尚未确认购买，可稍后在「更多」中恢复购买")
                    retries++
                }
            }
        }
    }

    /**
     * Pending callbacks are removed before checking so that renew and retry are not posted twice.
     */
    fun resume() {
        main.removeCallbacks(retry)
        main.removeCallbacks(renew)
        restoreLocalLease()
        if (pending) refreshPending() else renewIfDue()
        scheduleRenewal()
    }

    /**
     * closed makes request and its UI callback return early; shutdownNow interrupts any request
     * still running.
     */
    fun close() {
        closed = true
        main.removeCallbacks(renew)
        main.removeCallbacks(expire)
        main.removeCallbacks(retry)
        dialog?.dismiss()
        worker.shutdownNow()
    }
}
