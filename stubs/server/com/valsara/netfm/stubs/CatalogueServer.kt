// Stand-in for the catalogue server that Catalogue.request names (tests and the start command
// only). It computes each answer from the request and its own data file, stubs/server/catalogue.json:
// the regions, each area's stations a page at a time, and a station's current programme.
package com.valsara.netfm.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object CatalogueServer {
    /** regions: code and name; stations: rows by area (national, network or a province code). */
    val data = JSONObject(File("stubs/server/catalogue.json").readText())

    fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.query.orEmpty().split("&")
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val stations = data.getJSONObject("stations")
        exchange.reply(when (val path = exchange.requestURI.path.removePrefix("/live-web/v2/")) {
            "province" -> JSONObject().put("data", data.getJSONArray("regions"))
            "radio/national", "radio/network", "radio/province" -> {
                val area = if (path == "radio/province") query["provinceCode"] else path.removePrefix("radio/")
                val rows = stations.optJSONArray(area.orEmpty()) ?: JSONArray()
                val page = query.getValue("pageNum").toInt()
                val size = query.getValue("pageSize").toInt()
                val slice = JSONArray()
                for (index in (page - 1) * size until minOf(page * size, rows.length())) slice.put(rows.get(index))
                JSONObject().put(
                    "data",
                    JSONObject().put("data", slice).put("page", page).put("pageSize", size)
                        .put("totalSize", rows.length())
                )
            }
            "radio/program/current" -> {
                val id = query["radioId"]?.toIntOrNull()
                val row = stations.keys().asSequence().flatMap { area ->
                    stations.getJSONArray(area).let { rows -> (0 until rows.length()).map(rows::getJSONObject) }
                }.firstOrNull { it.getInt("id") == id }
                val info = row?.let { JSONObject().put("name", it.getString("programName")) }
                JSONObject().put("data", JSONObject().putOpt("programInfo", info))
            }
            else -> null
        })
    }
}
