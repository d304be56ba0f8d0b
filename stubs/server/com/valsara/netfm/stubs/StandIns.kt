// The https servers that the app names, stood in for on this machine for the tests and the start
// command: one server on 127.0.0.1:443, where the surefire argLine's hosts file sends the app's
// host names and whose certificate target/stubs.p12 is trusted, with the catalogue stand-in and
// the purchase stand-in behind it. Started once per JVM.
package com.valsara.netfm.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext

object StandIns {
    /** Each request's path and query, oldest first. */
    val requests = CopyOnWriteArrayList<String>()

    val server: HttpsServer by lazy {
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
            createContext("/live-web/v2/") { CatalogueServer.handle(it) }
            createContext("/apps/netfm/pay/") { BillingServer.handle(it) }
            start()
        }
    }

    fun start() {
        server
    }
}

/** Answers 200 with the JSON, or 404 without one. */
fun HttpExchange.reply(answer: JSONObject?) {
    StandIns.requests += requestURI.toString()
    val body = answer?.toString()?.toByteArray() ?: ByteArray(0)
    sendResponseHeaders(if (answer == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.use { it.write(body) }
}
