// Stand-in for mclo.gs, the log paste service (not part of the launcher), the `allavel.mclogs.baseUrl` host: the Logs
// tab's share button posts a log as the form field `content` to `/1/log`; the log is kept in memory under a new id and
// the answer names it as mclo.gs does (`url` the page to share, `raw` where the stored text is read back).
package com.allavel.stubs

import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun StubServer.installMclogs() {
    val logs = ConcurrentHashMap<String, String>()
    route("POST", "/mclogs/1/log") { call ->
        val content = call.text.split('&').firstOrNull { it.substringBefore('=') == "content" }
            ?.let { URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        if (content.isNullOrBlank()) return@route call.json("""{"success":false,"error":"Required field 'content' not found."}""", 400)
        val id = UUID.randomUUID().toString().take(7)
        logs[id] = content
        call.json(buildJsonObject {
            put("success", true)
            put("id", id)
            put("url", "https://mclo.gs/$id")
            put("raw", "${url("mclogs")}/1/raw/$id")
        }.toString())
    }
    route("GET", "/mclogs/1/raw/([0-9a-f]+)") { call ->
        val text = logs[call.groups[0]]
        if (text == null) call.json("""{"success":false,"error":"Log not found."}""", 404) else call.respond(200, text.toByteArray(), "text/plain")
    }
}
