/*
 * Turns panel API responses into the launcher's model objects (account, servers, live stats,
 * console socket, imports, integrations, players, branding, directory, backups, sleep). Each
 * reader passes its input through unwrap to reach the payload object. Readers that return a list
 * first go through list, which finds the array and unwraps each entry. Every reader builds its
 * result only from the element it is given. The object keeps no mutable state; its only stored
 * value is the identifier pattern.
 */
package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.features.cloud.api.array
import com.allavel.launcher.features.cloud.api.bool
import com.allavel.launcher.features.cloud.api.double
import com.allavel.launcher.features.cloud.api.int
import com.allavel.launcher.features.cloud.api.long
import com.allavel.launcher.features.cloud.api.obj
import com.allavel.launcher.features.cloud.api.objects
import com.allavel.launcher.features.cloud.api.str
import com.allavel.launcher.features.cloud.api.string
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Tolerant readers for panel JSON responses: `attributes`/`data` envelopes
 * are unwrapped first, then known keys are looked up in several spellings.
 * Fields that are missing or of an unexpected shape become null or a
 * default rather than throwing.
 */
internal object PanelJson {

    /** Accepts only ids of 1–64 letters, digits or '-', else throws. */
    fun requireIdentifier(id: String): String {
        // A failed check throws IllegalArgumentException. For example, "abc-123" passes, while
        // "abc_123", an empty string and a 65-character id all fail.
        require(IDENTIFIER.matches(id)) { "Bad server id" }
        return id
    }

    /**
     * Kotlin initializes this during object initialization, so it is already set before
     * requireIdentifier can be called from outside, even though it is declared below that method.
     */
    private val IDENTIFIER = Regex("^[A-Za-z0-9-]{1,64}$")

    /** The object carrying the payload: `.attributes`, else `.data`, else itself. */
    fun unwrap(e: JsonElement?): JsonObject? {
        // Arrays, primitives and null give null. `attributes` wins over `data` when both are
        // present. `data` is unwrapped again, so {"data":{"attributes":{..}}} yields the inner
        // attributes object.
        val o = e as? JsonObject ?: return null
        (o["attributes"] as? JsonObject)?.let { return it }
        (o["data"] as? JsonObject)?.let { return unwrap(it) }
        return o
    }

    /** Array candidates: the element itself, else the first of [keys]/`data`/`items`. */
    fun list(e: JsonElement?, vararg keys: String): List<JsonObject> {
        // An array passed directly is used as is. For an object, the caller's keys are tried
        // first, then "data", then "items", and the first key holding an array wins. For example,
        // list(e, "servers") on {"servers":{}, "data":[..]} uses `data`.
        val arr = e as? JsonArray ?: (e as? JsonObject)?.let { o ->
            (listOf(*keys) + listOf("data", "items")).firstNotNullOfOrNull { o[it] as? JsonArray }
        } ?: return emptyList()
        // Entries that are not objects are dropped. Each remaining entry is unwrapped, so entries
        // that wrap their fields in `attributes` yield those fields.
        return arr.mapNotNull { unwrap(it) }
    }

    // ── Identity ────────────────────────────────────────────────
    fun me(e: JsonElement): LauncherMe {
        // A response that is not an object is read as an empty one, so every field comes out null,
        // false or empty. In `features`, entries whose value cannot be read as a boolean are left
        // out of the map.
        val o = unwrap(e) ?: JsonObject(emptyMap())
        val user = o.obj("user")
        return LauncherMe(
            userName = user?.string("username") ?: user?.string("name"),
            email = user?.string("email"),
            keyIdentifier = o.obj("key")?.string("identifier"),
            supporterActive = o.obj("supporter")?.bool("active") == true,
            referralLink = o.obj("referral")?.string("launcher_link"),
            features = (o["features"] as? JsonObject)
                ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.booleanOrNull?.let { k to it } }
                ?.toMap().orEmpty(),
        )
    }

    // ── Server list ─────────────────────────────────────────────
    fun servers(e: JsonElement): List<PanelServer> = list(e, "servers").mapNotNull { s ->
        val id = s.string("identifier") ?: return@mapNotNull null
        // Entries without an identifier were skipped above. When `limits` is absent, memory, CPU
        // and disk all stay null.
        val limits = s.obj("limits")
        // The address comes from the allocations relationship: the default
        // allocation, else the first one listed.
        val allocs = s.obj("relationships")?.obj("allocations")?.let { list(it, "data") }.orEmpty()
        val primary = allocs.firstOrNull { it.bool("is_default") == true } ?: allocs.firstOrNull()
        val address = primary?.let { a ->
            val host = a.string("ip_alias")?.takeIf(String::isNotBlank) ?: a.string("ip")
            // The address is built only when both host and port are known, and a blank ip_alias
            // falls back to `ip`. For example, ip_alias "" with ip "h" and port 25565 gives
            // "h:25565".
            val port = a.int("port")
            if (host != null && port != null) "$host:$port" else null
        }
        // Defaults: the name falls back to the identifier, uuid to "", and ownership to true when
        // the flag is missing. A transfer also counts as installing. A queue position of zero or
        // below becomes null.
        PanelServer(
            identifier = id,
            uuid = s.string("uuid").orEmpty(),
            name = s.string("name") ?: id,
            node = s.string("node"),
            isOwner = s.bool("server_owner") ?: true,
            internalId = s.long("internal_id"),
            memoryMb = limits?.int("memory"),
            cpuPercent = limits?.int("cpu"),
            diskMb = limits?.int("disk"),
            address = address,
            suspended = s.bool("is_suspended") == true,
            installing = s.bool("is_installing") == true || s.bool("is_transferring") == true,
            sleeping = s.bool("is_sleeping") == true,
            queued = s.bool("is_queued") == true,
            queuePosition = s.int("queue_position")?.takeIf { it > 0 },
            flex = s.bool("is_flex") == true,
        )
    }

    /**
     * The state is lowercased, so "Running" becomes "running". It is null when the payload has no
     * current_state.
     */
    fun state(e: JsonElement?) = unwrap(e)?.string("current_state")?.lowercase()

    // ── Resources ───────────────────────────────────────────────
    fun resources(e: JsonElement?): PanelResources {
        val o = unwrap(e) ?: JsonObject(emptyMap())
        // Stats may sit under `resources` or directly on the payload, but current_state is always
        // read from the payload itself. For example,
        // {"current_state":"RUNNING","resources":{"cpu_absolute":12.5}} gives state "running", CPU
        // 12.5 and every counter 0.
        val r = o.obj("resources") ?: o
        return PanelResources(
            state = o.string("current_state")?.lowercase(),
            cpuPercent = r.double("cpu_absolute") ?: 0.0,
            memoryBytes = r.long("memory_bytes") ?: 0,
            diskBytes = r.long("disk_bytes") ?: 0,
            rxBytes = r.long("network_rx_bytes") ?: 0,
            txBytes = r.long("network_tx_bytes") ?: 0,
            uptimeMs = r.long("uptime") ?: 0,
        )
    }

    // ── Live console websocket ───────────────────────────────────
    /** (token, socket URL), or null when either is missing. */
    fun websocket(e: JsonElement?): Pair<String, String>? {
        val o = unwrap(e) ?: return null
        val token = o.string("token") ?: return null
        // `socket` is preferred over socket_url. Without a token or either URL key, the caller
        // gets null rather than a partial pair.
        val socket = o.string("socket") ?: o.string("socket_url") ?: return null
        return token to socket
    }

    // ── Import ───────────────────────────────────────────────────
    fun importTicket(e: JsonElement?): ImportTicket? {
        val o = unwrap(e) ?: return null
        // The URL is tried as url, then upload_url, then signed_url. The file name is optional and
        // may stay null.
        val url = o.string("url") ?: o.string("upload_url") ?: o.string("signed_url") ?: return null
        return ImportTicket(url, o.string("file") ?: o.string("file_name") ?: o.string("name"))
    }

    fun importResult(e: JsonElement?): ImportResult {
        // This never returns null. restart_required counts only when it is explicitly true.
        val o = unwrap(e) ?: JsonObject(emptyMap())
        return ImportResult(
            o.string("world_name") ?: o.string("level_name"),
            o.string("backup") ?: o.string("backup_path"),
            o.bool("restart_required") == true,
        )
    }

    // ── Crossplay / voice ────────────────────────────────────────
    private fun JsonObject?.integrationState(installedDefault: Boolean) = this?.let {
        // A null receiver gives null. `enabled` takes `enabled`, then `installed`, then the
        // caller's default, so {"installed":true} reads as enabled.
        IntegrationState(
            enabled = it.bool("enabled") ?: it.bool("installed") ?: installedDefault,
            mode = it.string("mode"),
            address = it.string("address") ?: it.string("join_address"),
            port = it.int("port"),
            restartRequired = it.bool("restart_required") == true,
        )
    }

    fun integrations(e: JsonElement): Integrations {
        val root = unwrap(e) ?: JsonObject(emptyMap())
        // Integrations may be nested under `integrations` or flat. A missing section gives a null
        // state for that integration.
        val i = root.obj("integrations") ?: root
        return Integrations(
            crossplay = i.obj("crossplay").integrationState(false),
            voiceChat = i.obj("voice_chat").integrationState(false),
        )
    }

    fun integration(e: JsonElement?, requested: Boolean): IntegrationState {
        val root = unwrap(e)
        // This looks under `integration` first, else at the payload. When nothing usable comes
        // back, the result echoes `requested` as the enabled flag, with no mode, address or port.
        return (root?.obj("integration") ?: root).integrationState(requested)
            ?: IntegrationState(requested, null, null, null, false)
    }

    // ── Players / branding ───────────────────────────────────────
    private fun JsonObject.player() =
        string("name")?.let { PanelPlayer(it, string("uuid"), int("level")) }

    fun players(e: JsonElement): PanelPlayers {
        val o = unwrap(e) ?: JsonObject(emptyMap())
        // The whitelist is either an array or an object with `players`.
        val wl = o["whitelist"]
        // wlObj is used only for the `enabled` flag, and a top-level whitelist_enabled overrides
        // it.
        val whitelistArr = wl as? JsonArray ?: (wl as? JsonObject)?.array("players")
        val wlObj = wl as? JsonObject
        // Players without a name are dropped by player(). `ops` accepts the same two shapes as the
        // whitelist.
        return PanelPlayers(
            whitelist = whitelistArr.objects().mapNotNull { it.player() },
            ops = (o["ops"] as? JsonArray ?: o.obj("ops")?.array("players")).objects()
                .mapNotNull { it.player() },
            whitelistEnabled = o.bool("whitelist_enabled") ?: wlObj?.bool("enabled"),
            onlineMode = o.bool("online_mode"),
        )
    }

    fun branding(e: JsonElement): Branding {
        val o = unwrap(e) ?: JsonObject(emptyMap())
        // The icon is an object with `url`, a bare string (https or PNG data URI
        // only), or a flat "icon_url".
        val icon = o["icon"]
        val iconUrl = ((icon as? JsonObject)?.string("url")
            ?: icon.str()?.takeIf { it.startsWith("https://") || it.startsWith("data:image/png;base64,") }
            ?: o.string("icon_url"))
        // hasIcon is true when any URL was found, or when has_icon or icon.present is true. A
        // server can therefore report an icon while iconUrl is null.
        return Branding(
            motd = o.string("motd") ?: "",
            iconUrl = iconUrl,
            hasIcon = iconUrl != null || o.bool("has_icon") == true || (icon as? JsonObject)?.bool("present") == true,
        )
    }

    // ── Cloud directory ───────────────────────────────────────
    fun directory(e: JsonElement): List<CloudDirectoryServer> = list(e, "servers").mapNotNull { s ->
        val name = s.string("name") ?: return@mapNotNull null
        val players = s["players"]
        // Entries without a name were skipped above. The pack URL and name may come from a `pack`
        // object or from flat pack_url and pack_name.
        val packObj = s.obj("pack")
        // Join addresses come as "join_addresses" or "addresses", each a bare
        // string or an object with `address`.
        val rawAddrs = (s["join_addresses"] ?: s["addresses"]) as? JsonArray
        val addresses = rawAddrs.orEmpty().mapNotNull { el ->
            el.str() ?: (el as? JsonObject)?.string("address")
        }.ifEmpty { listOfNotNull(s.string("address")) } // falls back to a single `address`
        // Output is capped at 64 characters of name, 256 of motd and 4 addresses, and the state
        // defaults to "offline". Players may be {"online":3,"max":20}, giving 3 and 20, or flat
        // `players` and max_players, with the online count defaulting to 0.
        CloudDirectoryServer(
            name = name.take(64),
            motd = (s.string("motd") ?: "").take(256),
            version = s.string("version"),
            state = s.string("state") ?: "offline",
            players = ((players as? JsonObject)?.int("online") ?: s.int("players") ?: 0),
            maxPlayers = ((players as? JsonObject)?.int("max") ?: s.int("max_players")),
            addresses = addresses.take(4),
            packUrl = packObj?.string("url") ?: s.string("pack_url"),
            packName = packObj?.string("name") ?: s.string("pack_name"),
        )
    }

    // ── Backups ──────────────────────────────────────────────────
    fun backups(e: JsonElement, auto: Boolean): List<PanelBackup> = list(e, "backups").mapNotNull { b ->
        val id = b.string("uuid") ?: b.string("id") ?: return@mapNotNull null
        // The id comes from uuid, else id, and entries with neither are dropped. Size comes from
        // bytes, else size, else 0. `auto` is taken from the caller, not the JSON. Any one of
        // completed_at, is_successful or a "completed" status marks the backup as completed.
        PanelBackup(
            id = id,
            name = b.string("name") ?: id,
            bytes = b.long("bytes") ?: b.long("size") ?: 0,
            createdAt = b.string("created_at"),
            auto = auto,
            completed = b.string("completed_at") != null || b.bool("is_successful") == true ||
                b.string("status").equals("completed", ignoreCase = true),
        )
    }

    /** A download URL — https only, or no URL at all. */
    fun url(e: JsonElement): String? {
        val o = unwrap(e) ?: return null
        val url = o.string("url") ?: o.string("download_url") ?: o.string("signed_url")
        // Only the first key found is checked. A non-https value gives null even if a later key
        // holds an https link.
        return url?.takeIf { it.startsWith("https://") }
    }

    // ── Flex sleep facts ─────────────────────────────────────────
    fun flex(e: JsonElement): FlexSleep {
        val o = unwrap(e) ?: JsonObject(emptyMap())
        // Without a `sleeping` flag, a `state` of "sleeping" counts instead.
        val sleepState = o.string("state")
        // Support defaults to true when sleep_supported is absent. `sleeping` is null only when
        // both the flag and `state` are missing. A state of "Sleeping" gives true, and "running"
        // gives false.
        return FlexSleep(
            supported = o.bool("sleep_supported") ?: true,
            sleepTimeoutMinutes = o.int("sleep_timeout_minutes"),
            autoWakeOnJoin = o.bool("auto_wake_on_join"),
            sleeping = o.bool("sleeping")
                ?: sleepState?.equals("sleeping", ignoreCase = true),
        )
    }
}
