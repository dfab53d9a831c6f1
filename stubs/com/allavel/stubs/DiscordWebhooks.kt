// Stand-in (not part of the launcher) for Discord's incoming webhooks under `allavel.discord.baseUrl`: a POST to
// `/api/webhooks/<id>/<token>` with a JSON message is kept, in order, as it was sent, and answered 204 as Discord
// does; a body without `content` is refused with 400. A test reads what arrived from [DiscordWebhooks.received].
package com.allavel.stubs

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject

class DiscordWebhooks {
    /** One message: the webhook it was posted to and the body sent. */
    class Message(val webhookId: String, val token: String, val body: JsonObject) {
        val content: String? get() = body.apiString("content")
    }

    val received: MutableList<Message> = CopyOnWriteArrayList()

    internal fun install(server: StubServer) {
        server.route("POST", "/discord/api/webhooks/(\\d+)/([A-Za-z0-9_-]+)/?") { call ->
            val body = call.apiBody()?.takeIf { it.apiString("content") != null }
                ?: return@route call.json("""{"message":"Cannot send an empty message","code":50006}""", 400)
            received += Message(call.groups[0], call.groups[1], body)
            call.respond(204)
        }
    }

    companion object {
        private val all: MutableMap<StubServer, DiscordWebhooks> = Collections.synchronizedMap(WeakHashMap())

        fun of(server: StubServer): DiscordWebhooks = all.getOrPut(server) { DiscordWebhooks() }
    }
}

/** Discord: `POST /discord/api/webhooks/<id>/<token>`. */
fun StubServer.installDiscordWebhooks() = DiscordWebhooks.of(this).install(this)
