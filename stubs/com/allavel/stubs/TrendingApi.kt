// Stand-in (not part of the launcher) for trending on the product API (`allavel.api.baseUrl`,
// features/trending/TrendingClient): install reports (counted once per ticket) and the trending list of a type,
// computed from the reports received.
package com.allavel.stubs

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class TrendingApi {
    class Install(val provider: String, val projectId: String, val type: String)

    /** The installs counted, by ticket. */
    val installs = ConcurrentHashMap<String, Install>()

    internal fun install(server: StubServer) {
        server.route("POST", "/api/v1/trending/installs") { call ->
            val items = runCatching { Json.parseToJsonElement(call.text).jsonObject["items"]!!.jsonArray }.getOrNull()
                ?: return@route call.apiError(400, "invalid_request")
            for (item in items.map { it.jsonObject }) {
                val ticket = item.apiString("ticket") ?: return@route call.apiError(400, "invalid_ticket")
                installs.putIfAbsent(ticket, Install(item.apiString("provider") ?: "", item.apiString("project_id") ?: "", item.apiString("type") ?: ""))
            }
            call.respond(204)
        }
        server.route("GET", "/api/v1/trending") { call ->
            val type = call.query["type"].orEmpty()
            val limit = call.query["limit"]?.toIntOrNull() ?: 20
            val counted = installs.values.filter { it.type == type }.groupingBy { it.provider to it.projectId }.eachCount()
                .entries.sortedByDescending { it.value }.take(limit)
            call.json(buildJsonObject {
                put("type", type); put("since", "")
                putJsonArray("items") {
                    counted.forEach { (k, n) -> addJsonObject { put("provider", k.first); put("project_id", k.second); put("installs", n) } }
                }
            }.toString())
        }
    }

    companion object {
        private val byServer = Collections.synchronizedMap(WeakHashMap<StubServer, TrendingApi>())

        /** The trending stand-in installed on [server]. */
        fun of(server: StubServer): TrendingApi = byServer.getOrPut(server) { TrendingApi() }
    }
}

fun StubServer.installTrendingApi() = TrendingApi.of(this).install(this)
