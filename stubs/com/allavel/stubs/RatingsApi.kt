// Stand-in (not part of the launcher) for the community ratings on the product API (`allavel.api.baseUrl`,
// features/ratings/RatingsClient): a project's summary and tips, the caller's own rating, saving (one rating per
// signed-in user and project), deleting and reporting tips. Ratings live in memory; summaries are computed from them.
package com.allavel.stubs

import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Serves the ratings routes from one map keyed by ("provider/project", user id), so a second POST
 * by the same user replaces that rating but keeps its id, and the /mine and DELETE routes find it
 * by the same key. Tips are the ratings that carry a tip, newest first, paged by offset and limit
 * (0 and 5 when absent or not numbers). Each StubServer gets one instance through the companion's
 * weak map, so installRatingsApi and of(server) share the ratings and reports a test reads. Every
 * route except the summary and tips reads answers 401 without a signed-in user.
 */
class RatingsApi {
    class Rating(
        val id: String, val user: AllavelStubUser, val provider: String, val projectId: String, val stars: Int,
        val mcVersion: String?, val loader: String?, val tip: String?, val installed: Boolean, val updatedAt: Instant,
    )

    /** The ratings held, by (provider/project, user id). */
    val ratings = ConcurrentHashMap<Pair<String, String>, Rating>()

    /** Tip reports received: (tip id, reason). */
    val reports: MutableList<Pair<String, String>> = CopyOnWriteArrayList()

    private fun of(provider: String, projectId: String) = ratings.values.filter { it.provider == provider && it.projectId == projectId }

    private fun summary(provider: String, projectId: String): JsonObject = buildJsonObject {
        val all = of(provider, projectId)
        put("provider", provider); put("project_id", projectId); put("count", all.size)
        put("average", if (all.isEmpty()) JsonNull else JsonPrimitive(all.map { it.stars }.average()))
        put("histogram", JsonArray((1..5).map { s -> JsonPrimitive(all.count { it.stars == s }) }))
        put("reported_installed", all.count { it.installed })
        putJsonArray("works_on") {
            all.filter { it.mcVersion != null && it.loader != null }.groupBy { it.mcVersion!! to it.loader!! }.forEach { (k, list) ->
                addJsonObject { put("mc_version", k.first); put("loader", k.second); put("count", list.size); put("average", list.map { it.stars }.average()) }
            }
        }
    }

    private fun Rating.mine(): JsonObject = buildJsonObject {
        put("id", id); put("stars", stars); put("mc_version", mcVersion); put("loader", loader); put("tip", tip)
        put("reported_installed", installed); put("hidden", false); put("updated_at", updatedAt.toString())
    }

    internal fun install(server: StubServer) {
        val project = "/api/v1/ratings/(modrinth|curseforge)/([A-Za-z0-9]+)"
        server.route("GET", project) { call -> call.json(summary(call.groups[0], call.groups[1]).toString()) }
        server.route("GET", "$project/tips") { call ->
            val offset = call.query["offset"]?.toIntOrNull() ?: 0
            val limit = call.query["limit"]?.toIntOrNull() ?: 5
            val tips = of(call.groups[0], call.groups[1]).filter { it.tip != null }.sortedByDescending { it.updatedAt }
            call.json(buildJsonObject {
                putJsonArray("tips") {
                    tips.drop(offset).take(limit).forEach { r ->
                        addJsonObject {
                            put("id", r.id); put("author", r.user.name); put("stars", r.stars); put("mc_version", r.mcVersion)
                            put("loader", r.loader); put("tip", r.tip); put("reported_installed", r.installed); put("updated_at", r.updatedAt.toString())
                        }
                    }
                }
                put("total", tips.size); put("offset", offset); put("limit", limit)
            }.toString())
        }
        server.route("GET", "$project/mine") { call ->
            val user = server.allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
            val mine = ratings["${call.groups[0]}/${call.groups[1]}" to user.id]
            call.json(buildJsonObject { put("rating", mine?.mine() ?: JsonNull) }.toString())
        }
        server.route("POST", project) { call ->
            val user = server.allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
            val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
            val stars = (body["stars"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1..5 } ?: return@route call.apiError(400, "invalid_stars")
            val tip = (body["tip"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            if (tip != null && Regex("(?i)https?://|www\\.").containsMatchIn(tip)) return@route call.apiError(400, "tip_contains_link")
            if (tip != null && tip.codePointCount(0, tip.length) > 280) return@route call.apiError(400, "tip_too_long")
            val key = "${call.groups[0]}/${call.groups[1]}" to user.id
            val rating = Rating(
                ratings[key]?.id ?: UUID.randomUUID().toString(), user, call.groups[0], call.groups[1], stars,
                body.apiString("mc_version"), body.apiString("loader"), tip,
                body.containsKey("sha1") || body.containsKey("fingerprint"), Instant.now(),
            )
            ratings[key] = rating
            call.json(buildJsonObject { put("rating", rating.mine()); put("summary", summary(rating.provider, rating.projectId)) }.toString())
        }
        server.route("DELETE", project) { call ->
            val user = server.allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
            ratings.remove("${call.groups[0]}/${call.groups[1]}" to user.id) ?: return@route call.apiError(404, "not_found")
            call.respond(204)
        }
        server.route("POST", "/api/v1/ratings/tips/([0-9a-f-]+)/report") { call ->
            server.allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
            if (ratings.values.none { it.id == call.groups[0] }) return@route call.apiError(404, "not_found")
            reports += call.groups[0] to (call.apiBody()?.apiString("reason") ?: "")
            call.respond(204)
        }
    }

    companion object {
        private val byServer = Collections.synchronizedMap(WeakHashMap<StubServer, RatingsApi>())

        /** The ratings stand-in installed on [server]. */
        fun of(server: StubServer): RatingsApi = byServer.getOrPut(server) { RatingsApi() }
    }
}

fun StubServer.installRatingsApi() = RatingsApi.of(this).install(this)
