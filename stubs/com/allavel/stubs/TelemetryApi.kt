// Stand-in (not part of the launcher) for usage telemetry and anonymous crash reports on the product API
// (`allavel.api.baseUrl`, features/telemetry/UsageTelemetry and features/safety/CrashReports): `POST
// /v1/telemetry/usage` stores each report it is sent, `POST /v1/telemetry/crashes` each crash report of the body's
// `reports` list (counted by fingerprint), so a run can read them back; a body that is not a JSON object, or a crash
// upload without a reports list, is refused.
package com.allavel.stubs

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class TelemetryApi {
    /** The usage reports received, oldest first. */
    val reports = CopyOnWriteArrayList<JsonObject>()

    /** The crash reports received, each with the upload's app version, os and Java, oldest first. */
    val crashes = CopyOnWriteArrayList<JsonObject>()

    internal fun install(server: StubServer) {
        server.route("POST", "/api/v1/telemetry/usage") { call ->
            val report = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
            reports += report
            call.respond(204)
        }
        server.route("POST", "/api/v1/telemetry/crashes") { call ->
            val upload = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
            val list = (upload["reports"] as? JsonArray)?.map { it as? JsonObject ?: return@route call.apiError(422, "invalid_report") }
                ?: return@route call.apiError(422, "invalid_request")
            list.forEach { r -> crashes += JsonObject(r + upload.filterKeys { it != "reports" }) }
            call.json(buildJsonObject { put("accepted", list.size) }.toString())
        }
    }

    companion object {
        private val byServer = Collections.synchronizedMap(WeakHashMap<StubServer, TelemetryApi>())

        /** The telemetry stand-in installed on [server]. */
        fun of(server: StubServer): TelemetryApi = byServer.getOrPut(server) { TelemetryApi() }
    }
}

fun StubServer.installTelemetryApi() = TelemetryApi.of(this).install(this)
