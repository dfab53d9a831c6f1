// Stand-in (not part of the launcher) for the game panel that features/cloud/panel's PanelAuth and PanelApi call on
// `allavel.panel.baseUrl`: the key exchange (an Allavel access token for a panel key), logout, the account's server
// list (the servers the Cloud stand-in holds for that account), a server's state, power signals and the files calls
// (list, read, write) over the server's in-memory file tree, which the Cloud stand-in's files calls share.
package com.allavel.stubs

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Panel keys (key -> Allavel user id). */
class PanelStubState {
    val keys = ConcurrentHashMap<String, String>()
}

private val panelByServer = Collections.synchronizedMap(WeakHashMap<StubServer, PanelStubState>())

val StubServer.panelState: PanelStubState get() = panelByServer.getOrPut(this) { PanelStubState() }

fun StubServer.installPanelApi() {
    val st = panelState
    val cloud = cloudState
    val p = "/panel/api"

    fun userId(call: StubServer.Call): String? =
        call.header("Authorization")?.removePrefix("Bearer ")?.let { st.keys[it] }

    fun server(call: StubServer.Call): CloudStubState.Server? {
        val user = userId(call) ?: return null
        return cloud.servers.firstOrNull { it.owner == user && (it.identifier == call.groups[0] || it.uuid == call.groups[0]) }
    }

    route("POST", "$p/launcher/v1/auth/exchange") { call ->
        val token = call.apiBody()?.apiString("clerk_oauth_token") ?: return@route call.apiError(400, "invalid_request")
        val (user, expiresAt, _) = allavelAccounts.accessTokens[token] ?: return@route call.apiError(401, "invalid_token")
        if (expiresAt < System.currentTimeMillis()) return@route call.apiError(401, "invalid_token")
        val key = "ptl_" + apiRandomId(32)
        st.keys[key] = user
        call.json(buildJsonObject { putJsonObject("data") { put("token", key); put("token_id", key.takeLast(6)) } }.toString())
    }

    route("POST", "$p/launcher/v1/auth/logout") { call ->
        call.header("Authorization")?.removePrefix("Bearer ")?.let { st.keys.remove(it) }
        call.respond(204)
    }

    route("GET", "$p/client") { call ->
        val user = userId(call) ?: return@route call.apiError(401, "unauthorized")
        call.json(buildJsonObject {
            put("data", buildJsonArray {
                cloud.servers.filter { it.owner == user }.forEach { s ->
                    add(buildJsonObject {
                        put("object", "server")
                        putJsonObject("attributes") {
                            put("identifier", s.identifier); put("uuid", s.uuid); put("name", s.name)
                            putJsonObject("limits") { put("memory", s.ramMb); put("cpu", s.cpuPercent); put("disk", s.storageMb) }
                        }
                    })
                }
            })
        }.toString())
    }

    route("GET", "$p/client/servers/([^/]+)/resources") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject { putJsonObject("attributes") { put("current_state", s.state) } }.toString())
    }

    route("POST", "$p/client/servers/([^/]+)/power") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val signal = call.apiBody()?.apiString("signal")
        if (!powerSignal(s, signal)) return@route call.apiError(422, "invalid_signal")
        call.respond(204)
    }

    route("GET", "$p/client/servers/([^/]+)/files/list") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject {
            put("data", buildJsonArray {
                serverFiles(s).list(call.query["directory"].orEmpty()).forEach { (name, isDir, size) ->
                    add(buildJsonObject {
                        putJsonObject("attributes") { put("name", name); put("is_file", !isDir); put("size", size) }
                    })
                }
            })
        }.toString())
    }

    route("GET", "$p/client/servers/([^/]+)/files/contents") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        val files = serverFiles(s)
        val bytes = files.files[files.norm(call.query["file"].orEmpty())] ?: return@route call.apiError(404, "not_found")
        call.respond(200, bytes, "text/plain")
    }

    route("POST", "$p/client/servers/([^/]+)/files/write") { call ->
        val s = server(call) ?: return@route call.apiError(404, "not_found")
        serverFiles(s).put(call.query["file"].orEmpty(), call.body)
        call.respond(204)
    }
}
