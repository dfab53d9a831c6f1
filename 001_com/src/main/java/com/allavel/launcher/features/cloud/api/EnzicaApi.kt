/*
 * Talks to the v6 enzica cloud routes through the shared CloudClient. Each call trims its chat
 * history or logs to fixed limits, builds a JSON body and posts it with a long timeout. It then
 * turns the loosely typed JSON reply into a typed result, so that missing fields become defaults.
 * A rate limit during chat and a 403 during auto-fix come back as ordinary results. All other
 * client exceptions reach the caller.
 */
package com.allavel.launcher.features.cloud.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** /v6/enzica — AI chat, plan assistant, crash diagnosis, auto-fix. */
class EnzicaApi(private val client: CloudClient) {

    private fun route(name: String) = apiPath("v6", "enzica", name)

    /** Server-aware chat. A rate limit is reported as a daily-limit reply. */
    suspend fun chat(history: List<ChatTurn>, serverUuid: String?): EnzicaReply = try {
        val body = buildJsonObject {
            putJsonArray("messages") {
                // Only the newest MAX_TURNS turns are sent, each cut to MAX_MESSAGE chars. For
                // example, a 25-turn history sends turns 6 through 25.
                for (turn in history.takeLast(MAX_TURNS)) {
                    addJsonObject {
                        put("role", if (turn.fromUser) "user" else "assistant")
                        put("content", turn.text.take(MAX_MESSAGE))
                    }
                }
            }
            // When no server is given, the key is left out rather than sent as a JSON null.
            if (serverUuid != null) put("serverUuid", serverUuid)
        }
        val o = client.post(route("chat"), body, 120_000L) as JsonObject
        // If error is ENZICA_DAILY_LIMIT, only limitReached is set. Any other reply with ok
        // explicitly false sets disabled, while a reply with no ok field leaves both flags false.
        EnzicaReply(
            text = o.string("reply").orEmpty(),
            limitReached = o.string("error") == "ENZICA_DAILY_LIMIT",
            disabled = o.bool("ok") == false && o.string("error") != "ENZICA_DAILY_LIMIT",
        )
    } catch (e: CloudRateLimitedException) {
        // A rate-limited call gives the server's message as the reply text and never sets
        // disabled.
        EnzicaReply(e.serverMessage, limitReached = true, disabled = false)
    }

    /** Plan-picking assistant; returns the reply text. */
    suspend fun planAssistant(history: List<ChatTurn>): String {
        // The body is built the same way as in chat but has no server field.
        val body = buildJsonObject {
            putJsonArray("messages") {
                for (t in history.takeLast(MAX_TURNS)) {
                    addJsonObject {
                        put("role", if (t.fromUser) "user" else "assistant")
                        put("content", t.text.take(MAX_MESSAGE))
                    }
                }
            }
        }
        val o = client.post(route("plan-assistant"), body, 120_000L) as JsonObject
        return o.string("reply").orEmpty()
    }

    /** Crash diagnosis with an optional proposed fix from FIX_TYPES. */
    suspend fun diagnose(serverUuid: String, logs: List<String>): Diagnosis {
        val body = buildJsonObject {
            put("serverUuid", serverUuid)
            // Sends at most the last 50 log lines, each cut to 2000 chars.
            putJsonArray("logs") { logs.takeLast(50).forEach { add(JsonPrimitive(it.take(2_000))) } }
        }
        val o = client.post(route("diagnose"), body, 120_000L) as JsonObject
        // If diagnostic is missing, an empty object is used, so the result falls back to crashed
        // false with an empty root cause and explanation.
        val d = o.obj("diagnostic") ?: buildJsonObject {}
        val fixObj = d.obj("proposed_fix")
        val fix = fixObj?.let { f ->
            val type = f.string("action_type")?.takeIf { it in FIX_TYPES }
            // If action_type is missing or not in FIX_TYPES, the whole fix becomes null. Values
            // are filtered by their original keys before the keys are cut, so two keys sharing
            // their first 40 chars collapse into one, and the later entry wins.
            type?.let {
                // Keep only short scalar values, with keys capped at 40 chars.
                val patch = f.obj("patch_data")
                    ?.filterValues { v -> v is JsonPrimitive && v.content.length <= 200 }
                    ?.mapValues { it.value as JsonPrimitive }
                    ?.mapKeys { it.key.take(40) }
                    .orEmpty()
                ProposedFix(
                    actionType = it,
                    title = f.string("title").orEmpty(),
                    description = f.string("description"),
                    patch = patch,
                )
            }
        }
        return Diagnosis(
            crashed = d.bool("crashed") == true,
            rootCause = d.string("root_cause").orEmpty(),
            severity = d.string("severity"),
            explanation = d.string("explanation").orEmpty(),
            fix = fix,
        )
    }

    /**
     * Applies one fix from FIX_TYPES via /auto-fix.
     * A 403 surfaces as a requiresPro result.
     */
    suspend fun autoFix(serverUuid: String, fix: ProposedFix, logs: List<String>): AutoFixResult {
        // Rejects an unknown action type with IllegalArgumentException before any request is made,
        // including for a fix built elsewhere than diagnose.
        require(fix.actionType in FIX_TYPES)
        val body = buildJsonObject {
            put("serverUuid", serverUuid)
            put("confirmed_fix", buildJsonObject {
                put("action_type", fix.actionType)
                put("patch_data", JsonObject(fix.patch))
            })
            // Sends up to 60 log lines here, compared with 50 in diagnose.
            putJsonArray("logs") { logs.takeLast(60).forEach { add(JsonPrimitive(it.take(2_000))) } }
        }
        val o = try {
            // This call allows up to 300 seconds, the longest timeout here.
            client.post(route("auto-fix"), body, 300_000L) as JsonObject
        } catch (e: CloudApiException) {
            // A 403 is reported as a requiresPro result instead of an error.
            if (e.status == 403) return AutoFixResult(
                fixed = false, title = null, rootCause = e.serverMessage,
                backupName = null, rebooted = false, requiresPro = true,
            )
            // Any status other than 403 is rethrown unchanged.
            throw e
        }
        // Each flag is true only when the server sends a literal true, so a missing field reads as
        // false.
        return AutoFixResult(
            fixed = o.bool("fixed") == true,
            title = o.string("fixTitle"),
            rootCause = o.string("rootCause"),
            backupName = o.obj("backup")?.string("name"),
            rebooted = o.bool("rebooted") == true,
            requiresPro = o.bool("requiresPro") == true,
        )
    }

    /** Plugin install: /install-plugin. Returns the server's message. */
    suspend fun installPlugin(serverUuid: String, plugin: String): String? {
        // The name is trimmed before it is checked, and the same trimmed value is sent. For
        // example, " Essentials X " becomes "Essentials X", which is 12 allowed chars and passes.
        require(PLUGIN_NAME.matches(plugin.trim())) { "Bad plugin name" }
        val body = buildJsonObject {
            put("serverUuid", serverUuid)
            put("plugin", plugin.trim())
        }
        return client.postMessage(route("install-plugin"), body, 180_000L)
    }

    companion object {
        // Fix action types the app accepts.
        val FIX_TYPES = setOf(
            "switch_java", "fix_eula", "fix_port", "fix_jar",
            "fix_flags", "fix_world", "restart_clean",
        )
        /**
         * The pattern is anchored at both ends and allows 2 to 60 chars drawn from letters,
         * digits, space, dot, underscore, plus and hyphen.
         */
        val PLUGIN_NAME = Regex("^[A-Za-z0-9 ._+-]{2,60}$")
        const val MAX_TURNS = 20
        const val MAX_MESSAGE = 4000
    }
}
