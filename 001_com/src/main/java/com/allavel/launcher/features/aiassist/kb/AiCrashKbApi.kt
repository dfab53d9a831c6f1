/*
 * Implements the crash knowledge base on top of AiClient's JSON calls. fixes looks up known fixes
 * for a crash fingerprint, predict asks for warnings about mods being added to an installed set,
 * and report submits a fix. Both lookups send the server's answer through the shared parse, which
 * checks each entry against CrashFingerprint.ACTIONS and CrashFingerprint.KEY.
 */
package com.allavel.launcher.features.aiassist.kb

import com.allavel.launcher.features.modules.host.AiClient
import io.ktor.http.HttpMethod
import java.net.URLEncoder
import kotlin.text.Charsets
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** Crash knowledge base served through the AI client's API. */
class AiCrashKbApi(private val client: AiClient) : CrashKbApi {

    /**
     * Encoding each query value keeps characters such as & or = in a signature from splitting the
     * query string.
     */
    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    override suspend fun fixes(fp: Fingerprint): List<KbFix> {
        val path = "/v1/crash-kb/fixes?signature=${enc(fp.signature)}" +
            "&minecraft_version=${enc(fp.minecraftVersion)}&loader=${enc(fp.loader)}"
        // Entries are read from the "fixes" array of the answer.
        return parse(client.json(HttpMethod.Get, path), "fixes")
    }

    override suspend fun predict(
        minecraftVersion: String,
        loader: String,
        adding: List<String>,
        installed: List<String>,
    ): List<KbFix> {
        val body = buildJsonObject {
            put("minecraft_version", minecraftVersion)
            put("loader", loader)
            put("adding", JsonArray(adding.map(::JsonPrimitive)))
            // Only the first 500 installed mods are sent, while adding is sent in full.
            put("installed", JsonArray(installed.take(500).map(::JsonPrimitive)))
        }
        // Uses the same validation as fixes but reads the "warnings" array.
        return parse(client.json(HttpMethod.Post, "/v1/crash-kb/predict", body), "warnings")
    }

    /**
     * The server's answer is not read, so nothing is returned.
     */
    override suspend fun report(r: PendingReport) {
        client.json(HttpMethod.Post, "/v1/crash-kb/reports", buildJsonObject {
            put("signature", r.signature)
            put("minecraft_version", r.minecraftVersion)
            put("loader", r.loader)
            put("findings", JsonArray(r.findings.map(::JsonPrimitive)))
            put("mods", JsonArray(r.mods.map(::JsonPrimitive)))
            put("fix", buildJsonObject {
                put("action", r.action)
                put("mod", r.mod)
            })
        })
    }

    companion object {
        /** Validated parse: entries with unknown actions or malformed mod keys are dropped. */
        fun parse(answer: JsonElement?, key: String): List<KbFix> {
            // A null answer, a non-object answer, or a missing or non-array key all give an empty
            // list.
            val items = (answer as? JsonObject)?.get(key) as? JsonArray ?: return emptyList()
            return items.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // An entry is dropped when action is absent, not a JSON string, or not in ACTIONS.
                val action = o.strField("action")?.takeIf { it in CrashFingerprint.ACTIONS }
                    ?: return@mapNotNull null
                val mod = o.strField("mod")?.takeIf { CrashFingerprint.KEY.matches(it) }
                    ?: return@mapNotNull null
                KbFix(
                    action = action,
                    mod = mod,
                    mods = o.strList("mods").filter { CrashFingerprint.KEY.matches(it) },
                    findings = o.strList("findings"),
                    reports = (o["reports"] as? JsonPrimitive)?.intOrNull ?: 0,
                )
            }
        }

        private fun JsonObject.strField(k: String): String? {
            val p = this[k] as? JsonPrimitive ?: return null
            // The isString check makes numbers, booleans and JSON null count as absent.
            return if (p.isString) p.contentOrNull else null
        }

        private fun JsonObject.strList(k: String): List<String> {
            val a = this[k] as? JsonArray ?: return emptyList()
            // Non-string elements are skipped rather than converted.
            return a.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
        }
    }
}
