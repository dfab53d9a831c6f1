package com.allavel.launcher.features.importer.sources

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.features.importer.AccountKind
import com.allavel.launcher.features.importer.FoundAccount
import com.allavel.launcher.features.importer.obj
import com.allavel.launcher.features.importer.readJsonObject
import com.allavel.launcher.features.importer.str
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Best-effort readers that pull Minecraft *usernames* out of the per-launcher "who is signed in" files each importable
 * launcher keeps. Only the username/profile name is read — **never** an access token, refresh token, client token, or
 * any other credential.
 *
 * Every reader folds its raw shape into a `List<FoundAccount>` of (name, kind) tuples and is defensive about the schema.
 * A reader returns whatever it can read cleanly and an empty list on any failure.
 *
 * Each reader routes its values through here, so the username allow-list regex and the kind tags below are the single
 * chokepoint for what is returned.
 */
internal object AccountFiles {

    private val log: Logger = LoggerFactory.getLogger(AccountFiles::class.java)

    /**
     * Two to sixteen letters, digits or underscores, e.g. "Steve_01" passes, while "a", a
     * 17-character name, or one with a space, hyphen or "@" is dropped.
     */
    private val NAME: Regex = Regex("^[A-Za-z0-9_]{2,16}$")

    /** Builds a [FoundAccount] from a raw username, or null when it isn't a plausible Minecraft name (defence in depth). */
    private fun account(name: String?, kind: AccountKind): FoundAccount? {
        // Surrounding whitespace is trimmed first, so " Steve " is kept as "Steve". A missing name
        // yields null.
        val clean = name?.trim() ?: return null
        // Any value that doesn't match the pattern is rejected here for every reader, so only
        // name-shaped strings come back.
        if (!NAME.matches(clean)) return null
        return FoundAccount(name = clean, kind = kind)
    }

    /** Reads [file] as a JSON object and maps it through [parse], returning an empty list on any failure. */
    private fun read(file: Path, parse: (json: JsonObject) -> List<FoundAccount?>): List<FoundAccount> {
        // The limit is 4 * 1024 * 1024 = 4,194,304 bytes. A file that fails this check yields an
        // empty list without being parsed.
        if (!readableFile(file, 4L * 1024 * 1024)) return emptyList()
        // Rejected names are dropped and equal entries collapse to one. Any exception from reading
        // or from [parse] becomes a warning and an empty list.
        return runCatching { parse(readJsonObject(file)).filterNotNull().distinct() }
            .onFailure { log.warn("Could not read account names in {}: {}", file, it.javaClass.simpleName) }
            .getOrElse { emptyList() }
    }

    /** Maps a launcher's account-type string onto our [AccountKind] tag; anything unknown leans to [AccountKind.OTHER]. */
    private fun kindOf(type: String?): AccountKind = when (type?.lowercase()?.filter { it.isLetter() }) {
        "msa", "microsoft", "xbox" -> AccountKind.MICROSOFT
        "offline", "legacy", "cracked", "free" -> AccountKind.OFFLINE
        else -> AccountKind.OTHER
    }

    /** @param file `<dataRoot>/accounts.json`. Schema: `accounts:[{ profile:{ name }, type:"msa"|… }]`. */
    fun prism(file: Path): List<FoundAccount> = read(file) { json ->
        (json["accounts"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().map { a ->
            account(a.obj("profile")?.str("name"), kindOf(a.str("type")))
        }
    }

    /** @param file `<dataRoot>/launcher_accounts.json`. Schema: `accounts:{ id:{ minecraftProfile:{ name }, type } }`. */
    fun official(file: Path): List<FoundAccount> = read(file) { json ->
        (json["accounts"] as? JsonObject).orEmpty().values.filterIsInstance<JsonObject>().map { a ->
            account(
                a.obj("minecraftProfile")?.str("name"),
                kindOf(a.str("type")).let { if (it == AccountKind.OTHER) AccountKind.MICROSOFT else it }
            )
        }
    }

    /** @param file `<dataRoot>/launcher_profiles.json`. Schema: `accounts:{ id:{ displayName|username, type } }`. */
    fun tlauncher(file: Path): List<FoundAccount> = read(file) { json ->
        (json["accounts"] as? JsonObject).orEmpty().values.filterIsInstance<JsonObject>().map { a ->
            account(a.str("displayName") ?: a.str("username"), kindOf(a.str("type")))
        }
    }

    /** @param file `<dataRoot>/accounts.json`. ATLauncher stores a list (or `{accounts:[…]}`) of `{ minecraftUsername, type }`. */
    fun atlauncher(file: Path): List<FoundAccount> {
        // This reader doesn't go through [read], because the root may be a bare array, not an
        // object.
        if (!readableFile(file, 4L * 1024 * 1024)) return emptyList()
        return runCatching {
            // A leading byte-order mark is stripped before parsing.
            val raw = launcherJson
                .parseToJsonElement(Files.readString(file).removePrefix("\uFEFF"))
            // This accepts either a bare array or an object with an "accounts" array. Any other
            // shape yields no entries.
            val array = when (raw) {
                is JsonArray -> raw
                is JsonObject -> raw["accounts"] as? JsonArray ?: JsonArray(emptyList())
                else -> JsonArray(emptyList())
            }
            // Every entry is tagged MICROSOFT, since no type field is read here.
            array.filterIsInstance<JsonObject>().mapNotNull { a ->
                account(a.str("minecraftUsername") ?: a.str("username"), AccountKind.MICROSOFT)
            }.distinct()
        }
            .onFailure { log.warn("Could not read account names in {}: {}", file, it.javaClass.simpleName) }
            .getOrElse { emptyList() }
    }

    /** @param file `<dataRoot>/launcher.json`. Schema: `savedUsers:{ uuid:{ displayName, … } }`. Usernames only. */
    fun technic(file: Path): List<FoundAccount> = read(file) { json ->
        (json["savedUsers"] as? JsonObject).orEmpty().values.filterIsInstance<JsonObject>().map { a ->
            account(a.str("displayName"), AccountKind.MICROSOFT)
        }
    }

    /**
     * Best-guess reader for an unknown launcher's account store: tries several well-known shapes (`accounts`/`profiles`,
     * keyed or listed, with a `minecraftProfile.name`/`name`/`displayName`/`username`). Returns empty when nothing is found.
     */
    fun generic(file: Path): List<FoundAccount> = read(file) { json ->
        (listOf("accounts", "profiles")).flatMap { key ->
            when (val node = json[key]) {
                is JsonArray -> node.filterIsInstance<JsonObject>()
                is JsonObject -> node.values.filterIsInstance<JsonObject>()
                else -> emptyList<JsonObject>()
            }
        }.map { a ->
            val kind = kindOf(a.str("type") ?: a.str("accountType")).let { if (it == AccountKind.OTHER) AccountKind.OFFLINE else it }
            // The name lookup order is minecraftProfile.name, then name, then displayName, then
            // username. The first one present wins, even if it fails the name check.
            account(a.obj("minecraftProfile")?.str("name") ?: a.str("name") ?: a.str("displayName") ?: a.str("username"), kind)
        }
    }
}
