package com.allavel.launcher.features.modules.host

import com.allavel.launcher.game.launch.SessionIdRedactor
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Resultado del test-run de un mod. Al exportar a JSON, la tail del log y el
 *  crash-report pasan por el redactor de sesión. */
data class TestLaunchResult(
    /** "reached_menu" indica éxito. */
    val reason: String,
    val durationMs: Long,
    val exitCode: Int?,
    /** Cola del log; se redacta en [toJson]. */
    val logTail: String,
    /** Contenido del crash-report si lo hubo; se redacta en [toJson]. */
    val crashReport: String?,
    val withClient: Boolean?,
) {
    /**
     * Exact, case-sensitive match; any other reason, even an empty one, counts as failure.
     */
    val ok: Boolean get() = reason == "reached_menu"

    fun toJson(): JsonObject = buildJsonObject {
        put("ok", ok)
        put("reason", reason)
        put("durationMs", durationMs)
        // A missing exit code becomes explicit JSON null, so the key is always present.
        put("exitCode", exitCode?.let { JsonPrimitive(it) } ?: JsonNull)
        put("logTail", SessionIdRedactor.forExport(logTail))
        // Redaction runs only when a crash report exists; otherwise the key holds null.
        put("crashReport", crashReport?.let { JsonPrimitive(SessionIdRedactor.forExport(it)) } ?: JsonNull)
    }
}
