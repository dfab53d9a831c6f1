package com.allavel.launcher.features.cloud.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Enzica — the connected-server AI assistant (chat, diagnosis and auto-fix).
 * This client only sends chat history + logs. Auto-fix is destructive
 * server-side — callers MUST get explicit user consent before invoking it,
 * and only action types in [FIX_TYPES] are ever sent.
 */
class EnzicaApi(private val client: CloudClient) {

    private fun route(name: String) =
        apiPath("v6", "enzica", name)

    suspend fun chat(history: List<ChatTurn>, serverUuid: String?): EnzicaReply = try {
        val res = client.post(route("chat"), buildJsonObject {
            putJsonArray("messages") {
                // Only the newest 20 turns go out, each capped at 4000 characters; with 30 turns,
                // turns 11 to 30 are sent.
                history.takeLast(MAX_TURNS).forEach { t ->
                    addJsonObject {
                        put("role", if (t.fromUser) "user" else "assistant")
                        put("content", t.text.take(MAX_MESSAGE))
                    }
                }
            }
            if (serverUuid != null) put("serverUuid", serverUuid)
        }, 120_000L)
        // A missing "ok" does not count as a failure; only an explicit false that is not the
        // daily-limit error sets the failure flag, so the limit and failure flags are never both
        // true.
        EnzicaReply(string(res, "reply") ?: "",
            string(res, "error") == "ENZICA_DAILY_LIMIT",
            bool(res, "ok") == false && string(res, "error") != "ENZICA_DAILY_LIMIT")
    } catch (e: CloudRateLimitedException) {
        // A rate-limited call becomes a limited reply whose text is the server's message, not an
        // exception.
        EnzicaReply(e.serverMessage, true, false)
    }

    /** Plan-only assistant (no server). */
    suspend fun planAssistant(history: List<ChatTurn>): String {
        val res = client.post(route("plan-assistant"), buildJsonObject {
            putJsonArray("messages") {
                history.takeLast(MAX_TURNS).forEach { t ->
                    addJsonObject {
                        put("role", if (t.fromUser) "user" else "assistant")
                        put("content", t.text.take(MAX_MESSAGE))
                    }
                }
            }
        }, 120_000L)
        return string(res, "reply") ?: ""
    }

    /** Read-only diagnosis of recent console logs. */
    suspend fun diagnose(serverUuid: String, logs: List<String>): Diagnosis {
        val res = client.post(route("diagnose"), buildJsonObject {
            put("serverUuid", serverUuid)
            putJsonArray("logs") { logs.takeLast(50).forEach { line -> add(JsonPrimitive(line.take(2000))) } }
        }, 120_000L)
        // A missing diagnostic yields crashed false and an empty root cause.
        val diag = obj(res, "diagnostic") ?: JsonObject(emptyMap())
        val fix = obj(diag, "proposed_fix")?.let { f ->
            val type = string(f, "action_type")?.takeIf { it in FIX_TYPES }
            type?.let {
                // The patch keeps only primitive values of at most 200 characters, with keys cut
                // to 40; nested objects and arrays are dropped.
                val patch = obj(f, "patch_data")?.mapNotNull { (k, v) ->
                    (v as? JsonPrimitive)?.takeIf { p -> p.content.length <= 200 }?.let { k.take(40) to it }
                }?.toMap() ?: emptyMap()
                ProposedFix(it, string(f, "title") ?: "", string(f, "description"), patch)
            }
        }
        return Diagnosis(bool(diag, "crashed") == true, string(diag, "root_cause") ?: "",
            string(diag, "severity"), string(diag, "explanation") ?: "", fix)
    }

    /**
     * Optional auto-fix. ONLY action types in [FIX_TYPES]. Destructive —
     * the caller must have explicit user consent first. A 403 is NOT
     * thrown but returned as a `requiresPro` result.
     */
    suspend fun autoFix(serverUuid: String, fix: ProposedFix, logs: List<String>): AutoFixResult {
        // Throws IllegalArgumentException before any request is sent.
        require(fix.actionType in FIX_TYPES)
        val res = try {
            client.post(route("auto-fix"), buildJsonObject {
                put("serverUuid", serverUuid)
                put("confirmed_fix", buildJsonObject {
                    put("action_type", fix.actionType)
                    put("patch_data", JsonObject(fix.patch))
                })
                putJsonArray("logs") { logs.takeLast(60).forEach { line -> add(JsonPrimitive(line.take(2000))) } }
            }, 300_000L)
        } catch (e: CloudApiException) {
            // Only 403 becomes a requiresPro result; every other status is rethrown to the caller.
            if (e.status == 403) {
                return AutoFixResult(
                    fixed = false,
                    fixTitle = null,
                    rootCause = e.serverMessage,
                    backupName = null,
                    rebooted = false,
                    requiresPro = true,
                )
            }
            throw e
        }
        return AutoFixResult(
            fixed = bool(res, "fixed") == true,
            fixTitle = string(res, "fixTitle"),
            rootCause = string(res, "rootCause"),
            backupName = obj(res, "backup")?.let { string(it, "name") },
            rebooted = bool(res, "rebooted") == true,
            requiresPro = bool(res, "requiresPro") == true,
        )
    }

    /** Installs a plugin by name on the server. */
    suspend fun installPlugin(serverUuid: String, plugin: String): String {
        // The trimmed name is both checked and sent: 2 to 60 letters, digits, spaces or ". _ + -".
        require(PLUGIN_NAME.matches(plugin.trim())) { "Bad plugin name" }
        return client.postMessage(route("install-plugin"), buildJsonObject {
            put("serverUuid", serverUuid)
            put("plugin", plugin.trim())
        }, 180_000L)
    }

    companion object {
        const val MAX_TURNS = 20
        const val MAX_MESSAGE = 4000
        val FIX_TYPES = setOf("switch_java", "fix_eula", "fix_port", "fix_jar",
            "fix_flags", "fix_world", "restart_clean")
        val PLUGIN_NAME = Regex("^[A-Za-z0-9 ._+-]{2,60}\$")
    }
}
