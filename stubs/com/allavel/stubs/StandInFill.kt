// Stand-ins' own routes for a run by hand (not part of the launcher, and no service of its): `main` installs them
// under `/standin/`, and each calls the function a test calls to put content into a stand-in (Modrinth projects and
// releases, Modrinth users and collections, CurseForge mods and files, Modules Market packages, AnyServer servers,
// Hangar plugins, news posts, patch notes, Mojang players). The body is a JSON object of that function's arguments by
// name, bytes in base64 (a module package is sent as its zip bytes), plus the lists a test adds to what it made (a
// project's categories and gallery, a mod's screenshots); the answer names what was made. Content only: ownership
// and payment stay a test's own call.
package com.allavel.stubs

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

fun StubServer.installStandInFill() {
    fun fill(path: String, make: (JsonObject, StubServer.Call) -> JsonObject) = route("POST", "/standin/$path") { call ->
        val body = if (call.header("Content-Type") == "application/zip") JsonObject(emptyMap()) else Json.parseToJsonElement(call.text).jsonObject
        call.json(make(body, call).toString())
    }
    fun JsonObject.s(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull
    fun JsonObject.list(key: String) = (get(key) as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }
    fun JsonObject.int(key: String) = (get(key) as? JsonPrimitive)?.intOrNull
    fun JsonObject.flag(key: String) = (get(key) as? JsonPrimitive)?.booleanOrNull
    fun JsonObject.bytes(key: String) = s(key)?.let { Base64.getDecoder().decode(it) }

    val modrinth = ModrinthApi.of(this)
    fill("modrinth/project") { b, _ ->
        val p = modrinth.publish(b.s("slug")!!, b.s("title")!!, b.s("type") ?: "mod", b.s("description") ?: "${b.s("title")} for Minecraft.", b.s("id"))
        p.categories += b.list("categories"); p.gallery += b.list("gallery")
        buildJsonObject { put("id", p.id) }
    }
    fill("modrinth/release") { b, _ ->
        val v = modrinth.release(b.s("slug")!!, b.s("number")!!, b.list("gameVersions"), b.list("loaders"), b.list("requires"), b.bytes("pack"), b.s("changelog").orEmpty())
        buildJsonObject { put("id", v.id); put("file", v.fileName) }
    }
    val collections = ModrinthCollectionsApi.of(this)
    fill("modrinth/user") { b, _ ->
        val u = collections.addUser(b.s("username")!!)
        buildJsonObject { put("id", u.id); put("token", u.token) }
    }
    fill("modrinth/collection") { b, _ ->
        val c = collections.addCollection(collections.user(b.s("owner")!!)!!, b.s("name")!!, b.list("projects"), b.flag("private") ?: false)
        buildJsonObject { put("id", c.id) }
    }
    val curseforge = CurseForgeProxy.of(this)
    fill("curseforge/mod") { b, _ ->
        val m = curseforge.addMod(b.s("slug")!!, b.s("name")!!, b.int("classId") ?: 6, b.s("summary") ?: "${b.s("name")} for Minecraft.")
        m.screenshots += b.list("screenshots")
        buildJsonObject { put("id", m.id) }
    }
    fill("curseforge/file") { b, _ ->
        val f = curseforge.addFile(b.s("slug")!!, b.s("version")!!, b.list("gameVersions"), b.list("requires"), zip = b.bytes("zip"), changelog = b.s("changelog").orEmpty())
        buildJsonObject { put("id", f.id); put("url", f.url) }
    }
    fill("modules") { _, call ->
        buildJsonObject { put("slug", ModulesMarket.of(this@installStandInFill).publish(call.body, call.query["category"] ?: "utility")) }
    }
    fill("anyserver") { b, _ ->
        val e = AnyServer.of(this).add(b.s("name")!!, b.s("address")!!, b.int("port"), b.list("versions"), b.list("tags"),
            b.flag("online") ?: true, b.int("players") ?: 0, b.int("maxPlayers") ?: 20, b.int("votes") ?: 0, b.s("description").orEmpty())
        buildJsonObject { put("id", e.id) }
    }
    val hangar = Hangar.of(this)
    fill("hangar/project") { b, _ ->
        val p = hangar.publish(b.s("slug")!!, b.s("name")!!, description = b.s("description") ?: "${b.s("name")} plugin",
            platform = b.s("platform") ?: "PAPER", downloads = (b["downloads"] as? JsonPrimitive)?.longOrNull ?: 0)
        buildJsonObject { put("slug", p.slug) }
    }
    fill("hangar/release") { b, _ ->
        val v = hangar.release(b.s("slug")!!, b.s("name")!!, b.list("gameVersions"), b.s("channel") ?: "Release")
        buildJsonObject { put("id", v.id); put("file", v.fileName) }
    }
    fill("news") { b, _ -> Site.of(this).publish(b); buildJsonObject { put("id", b.s("id")) } }
    fill("patchnote") { b, _ ->
        MojangContent.of(this).publish(b["entry"]!!.jsonObject, b.s("body").orEmpty())
        buildJsonObject { put("id", b["entry"]!!.jsonObject.s("id")) }
    }
    fill("player") { b, _ ->
        val p = MojangPlayers.of(this).add(b.s("name")!!, b.bytes("skin"), b.flag("slim") ?: false, b.bytes("cape"))
        buildJsonObject { put("uuid", p.uuid) }
    }
}
