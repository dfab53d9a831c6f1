/*
 * Reads and rewrites a server directory's JSON player lists (operators, whitelist, banned players,
 * banned IPs) and builds the equivalent console commands. add and remove read the whole list,
 * filter it in memory, and pass the full result to write, which replaces the file in one move.
 * newEntry shapes the raw JSON object each list kind stores. The name and IP checks gate the
 * command, skin and profile helpers.
 */
package com.allavel.launcher.features.hosting.local

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads/writes the vanilla player-list JSON files (ops, whitelist, banned-players/ips)
 * directly on disk. Pure data ops.
 */
object PlayerLists {

    private val json = Json { prettyPrint = true; prettyPrintIndent = "  " }
    /**
     * Accepts 1 to 16 ASCII letters, digits or underscores. "Steve_01" passes, while "a-b" or a
     * 17-character name fails.
     */
    private val nameRegex = Regex("^[A-Za-z0-9_]{1,16}$")
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z")

    fun isValidName(name: String) = nameRegex.matches(name)

    fun isValidIp(ip: String): Boolean =
        ip.split('.').let { it.size == 4 && it.all { p -> p.isNotEmpty() && p.length <= 3 && p.all(Char::isDigit) && p.toInt() in 0..255 } } ||
            (ip.contains(':') && ip.length <= 45 && ip.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == ':' || it == '.' })

    /** Vanilla offline-mode UUID: nameUUIDFromBytes("OfflinePlayer:" + name). */
    fun offlineUuid(name: String): UUID =
        UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(Charsets.UTF_8))

    /**
     * Only a 32-character string with no dashes is split 8-4-4-4-12. Anything else is returned
     * unchanged.
     */
    fun dashed(id: String): String = if (id.length == 32 && '-' !in id)
        "${id.substring(0, 8)}-${id.substring(8, 12)}-${id.substring(12, 16)}-${id.substring(16, 20)}-${id.substring(20)}"
    else id

    fun read(serverDir: Path, kind: PlayerListKind): List<PlayerEntry> {
        val file = serverDir.resolve(kind.file)
        // A missing or blank file reads as an empty list. A top level that is not an array throws,
        // and elements that are not objects are dropped.
        if (!Files.exists(file)) return emptyList()
        val text = Files.readString(file).trim()
        if (text.isEmpty()) return emptyList()
        val arr = Json.parseToJsonElement(text) as? JsonArray
            ?: error("${kind.file} is not a JSON list")
        return arr.mapNotNull { (it as? JsonObject)?.let(::PlayerEntry) }
    }

    fun write(serverDir: Path, kind: PlayerListKind, entries: List<PlayerEntry>) {
        val file = serverDir.resolve(kind.file)
        // The list is written to a sibling .tmp file and then moved over the original with
        // ATOMIC_MOVE, so readers never see a half-written list.
        val tmp = file.resolveSibling(kind.file + ".tmp")
        Files.writeString(tmp, json.encodeToString(JsonArray.serializer(), JsonArray(entries.map { it.raw })) + "\n")
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    fun newEntry(
        kind: PlayerListKind,
        name: String?,
        uuid: String?,
        ip: String? = null,
        reason: String? = null,
        now: ZonedDateTime = ZonedDateTime.now(),
    ): PlayerEntry = PlayerEntry(buildJsonObject {
        // Operators get level 4 and bypassesPlayerLimit false. A null name, uuid or ip passed to
        // JsonPrimitive is stored as JSON null.
        when (kind) {
            PlayerListKind.WHITELIST -> {
                put("uuid", JsonPrimitive(uuid)); put("name", JsonPrimitive(name))
            }
            PlayerListKind.OPS -> {
                put("uuid", JsonPrimitive(uuid)); put("name", JsonPrimitive(name)); put("level", JsonPrimitive(4)); put("bypassesPlayerLimit", JsonPrimitive(false))
            }
            PlayerListKind.BANNED_PLAYERS, PlayerListKind.BANNED_IPS -> {
                if (kind == PlayerListKind.BANNED_IPS) put("ip", JsonPrimitive(ip)) else { put("uuid", JsonPrimitive(uuid)); put("name", JsonPrimitive(name)) }
                put("created", JsonPrimitive(now.format(stamp)))
                put("source", JsonPrimitive("Allavel Launcher"))
                put("expires", JsonPrimitive("forever"))
                // A null or blank reason falls back to the default text.
                put("reason", JsonPrimitive(reason?.takeIf { it.isNotBlank() } ?: "Banned by an operator."))
            }
        }
    })

    /** Replace any existing entry matching the new one's key (or its uuid, if it has one). */
    fun add(serverDir: Path, kind: PlayerListKind, entry: PlayerEntry) {
        val current = read(serverDir, kind)
        // An entry is dropped if its key matches ignoring case, or if the new entry has a uuid
        // equal to its own. The new entry is then appended at the end.
        val kept = current.filterNot {
            it.key.equals(entry.key, ignoreCase = true) || (entry.uuid != null && it.uuid == entry.uuid)
        }
        write(serverDir, kind, kept + entry)
    }

    fun remove(serverDir: Path, kind: PlayerListKind, key: String): Boolean {
        val current = read(serverDir, kind)
        val kept = current.filterNot { it.key.equals(key, ignoreCase = true) }
        // Returns false without touching the file when no key matched.
        if (kept.size == current.size) return false
        write(serverDir, kind, kept)
        return true
    }

    /**
     * The server console command with the same effect as editing the file.
     * The target is validated first; line breaks in the reason become spaces.
     */
    fun command(kind: PlayerListKind, add: Boolean, target: String, reason: String? = null): String {
        // kind.byIp chooses an IP or a name check. A failing target throws
        // IllegalArgumentException before it is placed into the command text.
        val ok = if (kind.byIp) isValidIp(target) else isValidName(target)
        require(ok) { "Bad player name or IP: $target" }
        // Line breaks become spaces and the result is trimmed and prefixed with a space. For
        // example, "griefing\n" becomes " griefing", and null or blank gives "". Only the ban
        // commands use it.
        val tail = reason?.replace('\n', ' ')?.replace('\r', ' ')?.trim().orEmpty().let { if (it.isEmpty()) "" else " $it" }
        return when (kind) {
            PlayerListKind.WHITELIST -> if (add) "whitelist add $target" else "whitelist remove $target"
            PlayerListKind.OPS -> if (add) "op $target" else "deop $target"
            PlayerListKind.BANNED_PLAYERS -> if (add) "ban $target$tail" else "pardon $target"
            PlayerListKind.BANNED_IPS -> if (add) "ban-ip $target$tail" else "pardon-ip $target"
        }
    }

    /** Skin URL by valid name, else by undashed uuid, else the default Steve skin. */
    fun skinUrl(name: String, uuid: String?): String {
        val target = when {
            isValidName(name) -> name
            // A uuid qualifies only if it is 32 characters once dashes are removed. Otherwise the
            // fixed fallback name is used.
            uuid != null && uuid.replace("-", "").length == 32 -> uuid.replace("-", "")
            else -> "MHF_Steve"
        }
        return "https://mc-heads.net/skin/$target"
    }

    /** Parse a Mojang profile JSON body into (name, dashed-uuid), or null. */
    fun parseProfile(body: String): Pair<String, String>? = runCatching {
        // Malformed JSON, a non-object body, or a missing or non-primitive id or name throws
        // inside runCatching and yields null. Success also requires a 32-character id and a valid
        // name.
        val o = Json.parseToJsonElement(body) as JsonObject
        val id = o["id"]!!.jsonPrimitive.content
        val name = o["name"]!!.jsonPrimitive.content
        if (id.length == 32 && isValidName(name)) name to dashed(id) else null
    }.getOrNull()
}
