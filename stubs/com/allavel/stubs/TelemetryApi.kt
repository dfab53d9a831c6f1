// Stand-in (not part of the launcher) for usage telemetry on the product API (`allavel.api.baseUrl`,
// features/telemetry/UsageTelemetry): `POST /v1/telemetry/usage` stores each report it is sent, so a run can read
// them back; a body that is not a JSON object is refused.
package com.allavel.stubs

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject

class TelemetryApi {
    /** The usage reports received, oldest first. */
    val reports = CopyOnWriteArrayList<JsonObject>()

    internal fun install(server: StubServer) {
        server.route("POST", "/api/v1/telemetry/usage") { call ->
            val report = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
            reports += report
            call.respond(204)
        }
    }

    companion object {
        private val byServer = Collections.synchronizedMap(WeakHashMap<StubServer, TelemetryApi>())

        /** The telemetry stand-in installed on [server]. */
        fun of(server: StubServer): TelemetryApi = byServer.getOrPut(server) { TelemetryApi() }
    }
}

fun StubServer.installTelemetryApi() = TelemetryApi.of(this).install(this)
