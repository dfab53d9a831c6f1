package com.allavel.launcher.features.modules.host

import com.allavel.launcher.game.launch.SessionIdRedactor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Verdict of a test launch. */
data class TestLaunchResult(
    val reason: String,
    val durationMs: Long,
    val exitCode: Int?,
    val logTail: String,
    val crashReport: String?,
    val withClient: Boolean?,
) {
    /**
     * Only the exact reason "reached_menu" counts as success.
     */
    val ok: Boolean get() = reason == "reached_menu"

    /**
     * withClient is not exported.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("ok", ok)
        put("reason", reason)
        put("durationMs", durationMs)
        put("exitCode", exitCode)
        // Stored text stays raw; only the exported copies pass through the redactor.
        put("logTail", SessionIdRedactor.forExport(logTail))
        put("crashReport", crashReport?.let(SessionIdRedactor::forExport))
    }
}
