// Billing stand-in for the purchase server that ChannelBilling.request names (tests and the start
// command only). It answers unpaid: the product has a price, register hands out and remembers new
// codes, checkout and qr ask for a purchase, entitlement asks a registered code for a purchase and
// denies any other, lost opens a case, and pair, approve, unbind and redeem refuse. Only test code
// sets leaseSeconds to make a registered code paid.
package com.valsara.netfm.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import javax.imageio.ImageIO

object BillingServer {
    private const val PRICE = "¥18"
    private val codes = Collections.synchronizedSet(mutableSetOf<String>())

    /** Above 0, every registered code is paid for with a lease of this many seconds. */
    @Volatile
    var leaseSeconds = 0

    fun handle(exchange: HttpExchange) {
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val known = key in codes
        val paid = known && leaseSeconds > 0
        exchange.reply(when (exchange.requestURI.path.substringAfterLast('/')) {
            "product" -> JSONObject().put("available", true).put("price", PRICE)
            "register" -> decision("REGISTERED").put("code", hex(16).also { codes += it })
            "checkout" -> when {
                paid -> allow()
                known -> decision("PURCHASE_REQUIRED").put("purchaseUrl", "alipays://platformapi/startapp?order=$key")
                    .put("hasQr", true).put("price", PRICE)
                else -> decision("DENY")
            }
            "qr" -> decision("PURCHASE_REQUIRED").put("qrImage", qrImage()).put("price", PRICE)
            "entitlement" -> if (paid) allow() else decision(if (known) "PURCHASE_REQUIRED" else "DENY")
            "lost" -> decision("CASE").put("ref", hex(4))
            "pair", "approve", "unbind", "redeem" -> decision("DENY")
            else -> null
        })
    }

    private fun decision(name: String) = JSONObject().put("decision", name)

    private fun allow() = decision("ALLOW").put("leaseSeconds", leaseSeconds)

    private fun hex(bytes: Int) = ByteArray(bytes).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

    /** A plain square PNG standing for the payment QR code. */
    private fun qrImage(): String {
        val png = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(120, 120, BufferedImage.TYPE_BYTE_BINARY), "png", png)
        return Base64.getEncoder().encodeToString(png.toByteArray())
    }
}
