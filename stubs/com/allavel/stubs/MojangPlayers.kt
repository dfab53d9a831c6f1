// Stand-in (not part of the launcher) for the Mojang player lookups that features/skins' PlayerLookup and SkinFetcher
// call: name -> UUID (`allavel.mojangApi.baseUrl`, `/users/profiles/minecraft/<name>`), the session profile with its
// base64 `textures` property (`allavel.mojangSession.baseUrl`, `/session/minecraft/profile/<uuid>`) and the texture
// server (`allavel.textures.baseUrl`, `/texture/<hash>`). Players are added through the stand-in's own
// [MojangPlayers.add] call; the texture URLs it announces are the real host's form, named by the sha-256 of the PNG.
package com.allavel.stubs

import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class MojangPlayers {
    class Player(val name: String, val uuid: String, val skin: ByteArray?, val slim: Boolean, val cape: ByteArray?)

    private val players = ConcurrentHashMap<String, Player>()
    private val textures = ConcurrentHashMap<String, ByteArray>()

    /** The calls received, as "METHOD /prefix/path", in order. */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun add(name: String, skin: ByteArray?, slim: Boolean = false, cape: ByteArray? = null): Player {
        val player = Player(name, UUID.randomUUID().toString().replace("-", ""), skin, slim, cape)
        players[player.uuid] = player
        skin?.let { textures[hash(it)] = it }
        cape?.let { textures[hash(it)] = it }
        return player
    }

    /** The player named [name] (in any case), as the name lookup finds it. */
    fun byName(name: String): Player? = players.values.firstOrNull { it.name.equals(name, ignoreCase = true) }

    internal fun install(server: StubServer, prefix: String) {
        when (prefix) {
            "mojangApi" -> server.route("GET", "/mojangApi/users/profiles/minecraft/([^/]+)") { call ->
                calls += "GET /mojangApi/users/profiles/minecraft/${call.groups[0]}"
                val player = byName(call.groups[0])
                    ?: return@route call.json("""{"path":"/users/profiles/minecraft/${call.groups[0]}","errorMessage":"Couldn't find any profile with name ${call.groups[0]}"}""", 404)
                call.json(buildJsonObject { put("id", player.uuid); put("name", player.name) }.toString())
            }
            "mojangSession" -> server.route("GET", "/mojangSession/session/minecraft/profile/([^/]+)") { call ->
                calls += "GET /mojangSession/session/minecraft/profile/${call.groups[0]}"
                val player = players[call.groups[0].replace("-", "").lowercase()] ?: return@route call.respond(204)
                val payload = buildJsonObject {
                    put("timestamp", System.currentTimeMillis())
                    put("profileId", player.uuid)
                    put("profileName", player.name)
                    putJsonObject("textures") {
                        player.skin?.let { skin ->
                            putJsonObject("SKIN") {
                                // The URL is https here, whereas the real session server gives
                                // skin and cape URLs in the textures payload as plain http on the
                                // same host.
                                put("url", "https://textures.minecraft.net/texture/${hash(skin)}")
                                if (player.slim) putJsonObject("metadata") { put("model", "slim") }
                            }
                        }
                        player.cape?.let { cape -> putJsonObject("CAPE") { put("url", "https://textures.minecraft.net/texture/${hash(cape)}") } }
                    }
                }.toString()
                call.json(buildJsonObject {
                    put("id", player.uuid)
                    put("name", player.name)
                    // This property never carries a signature, whatever query the call sends; the
                    // real session server adds a signature when called with unsigned=false.
                    putJsonArray("properties") {
                        add(buildJsonObject {
                            put("name", "textures")
                            put("value", Base64.getEncoder().encodeToString(payload.toByteArray()))
                        })
                    }
                }.toString())
            }
            "textures" -> server.route("GET", "/textures/texture/([0-9a-fA-F]+)") { call ->
                calls += "GET /textures/texture/${call.groups[0]}"
                val bytes = textures[call.groups[0].lowercase()] ?: return@route call.respond(404)
                call.respond(200, bytes, "image/png")
            }
        }
    }

    companion object {
        private val stubs: MutableMap<StubServer, MojangPlayers> = Collections.synchronizedMap(WeakHashMap())

        /** The player stand-in that [server] serves (made on first use). */
        fun of(server: StubServer): MojangPlayers = stubs.getOrPut(server) { MojangPlayers() }

        fun hash(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

fun StubServer.installMojangApi() = MojangPlayers.of(this).install(this, "mojangApi")
fun StubServer.installMojangSession() = MojangPlayers.of(this).install(this, "mojangSession")
fun StubServer.installTextures() = MojangPlayers.of(this).install(this, "textures")
