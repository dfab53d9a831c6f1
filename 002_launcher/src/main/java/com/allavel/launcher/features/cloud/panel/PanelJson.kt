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

object PanelJson {
    /**
     * Allows 1 to 64 ASCII letters, digits or hyphens, so empty ids and ids containing '/', '.' or
     * '%' fail.
     */
    private val IDENTIFIER = Regex("^[A-Za-z0-9-]{1,64}$")

    fun requireIdentifier(id: String): String {
        // Throws IllegalArgumentException rather than returning null.
        require(IDENTIFIER.matches(id)) { "Bad server id" }
        return id
    }

    /** Unwrap attributes/data envelopes into a plain attribute map. */
    fun unwrap(e: JsonElement?): JsonObject? {
        val o = e as? JsonObject ?: return null
        // Prefers a direct attributes object, else recurses into a data object, else returns the
        // object itself. For example, {data:{attributes:{a:1}}} gives {a:1}, and a flat {a:1}
        // passes through unchanged.
        return o["attributes"] as? JsonObject ?: (o["data"] as? JsonObject)?.let { unwrap(it) } ?: o
    }

    /** Unwrap both `{data:[{attributes}]}` lists and plain arrays. */
    fun list(e: JsonElement?, vararg keys: String): List<JsonObject> {
        // Caller keys are tried before "data" and "items", and the first array found wins. Array
        // entries that are not objects are dropped.
        val arr = when (e) {
            is JsonArray -> e
            is JsonObject -> (keys.toList() + listOf("data", "items")).firstNotNullOfOrNull { k -> e[k] as? JsonArray }
            else -> null
        } ?: return emptyList()
        return arr.mapNotNull { unwrap(it) }
    }

    fun me(e: JsonElement): LauncherMe {
        val o = unwrap(e) ?: JsonObject(emptyMap())
        val user = obj(o, "user")
        // Feature flags whose values are not booleans are dropped instead of failing the parse.
        val features = (o["features"] as? JsonObject)?.mapNotNull { (k, v) ->
            (v as? JsonPrimitive)?.booleanOrNull?.let { k to it }
        }?.toMap().orEmpty()
        return LauncherMe(
            user = user?.string("username") ?: user?.string("name"),
            email = user?.string("email"),
            keyIdentifier = obj(o, "key")?.string("identifier"),
            supporterActive = obj(o, "supporter")?.bool("active") == true,
            referralLink = obj(o, "referral")?.string("launcher_link"),
            features = features,
        )
    }

    fun servers(e: JsonElement): List<PanelServer> = list(e, "servers").mapNotNull { s ->
        val id = s.string("identifier") ?: return@mapNotNull null
        val limits = obj(s, "limits")
        val relationships = obj(s, "relationships")
        val alloc = relationships?.let { obj(it, "allocations") }
        val allocations = list(alloc, "data")
        // Uses the allocation flagged is_default, otherwise the first one. A blank ip_alias falls
        // back to ip.
        val primary = allocations.firstOrNull { it.bool("is_default") == true } ?: allocations.firstOrNull()
        val host = (primary?.string("ip_alias")?.ifBlank { null }) ?: primary?.string("ip")
        // The allocation string is built only when both host and port exist, for example host "mc"
        // and port 25565 give "mc:25565". A missing server_owner counts as owner, a transferring
        // server counts as installing, and a queue position of 0 or less becomes null.
        PanelServer(
            identifier = id,
            uuid = s.string("uuid").orEmpty(),
            name = s.string("name") ?: id,
            node = s.string("node"),
            owner = s.bool("server_owner") ?: true,
            internalId = s.long("internal_id"),
            memoryMb = limits?.int("memory"),
            cpuPercent = limits?.int("cpu"),
            diskMb = limits?.int("disk"),
            allocation = if (host != null && primary?.int("port") != null) "$host:${primary.int("port")}" else null,
            suspended = s.bool("is_suspended") == true,
            installing = s.bool("is_installing") == true || s.bool("is_transferring") == true,
            sleeping = s.bool("is_sleeping") == true,
            queued = s.bool("is_queued") == true,
            queuePosition = s.int("queue_position")?.takeIf { it > 0 },
            flex = s.bool("is_flex") == true,
        )
    }

    fun state(e: JsonElement?): String? = unwrap(e)?.string("current_state")?.lowercase()

    fun resources(e: JsonElement?): PanelResources {
        val o = unwrap(e) ?: JsonObject(emptyMap())
        // Resource figures may be nested under "resources" or sit flat. current_state is always
        // read from the outer object, and missing figures become 0.
        val r = obj(o, "resources") ?: o
        return PanelResources(
            state = o.string("current_state")?.lowercase(),
            cpu = r.double("cpu_absolute") ?: 0.0,
            memory = r.long("memory_bytes") ?: 0,
            disk = r.long("disk_bytes") ?: 0,
            networkRx = r.long("network_rx_bytes") ?: 0,
            networkTx = r.long("network_tx_bytes") ?: 0,
            uptime = r.long("uptime") ?: 0,
        )
    }

    fun websocket(e: JsonElement?): Pair<String, String>? {
        val o = unwrap(e) ?: return null
        // The pair is (token, socket URL). It is null if either part is missing.
        return Pair(o.string("token") ?: return null, o.string("socket") ?: o.string("socket_url") ?: return null)
    }

    fun importTicket(e: JsonElement?): ImportTicket? {
        val o = unwrap(e) ?: return null
        // Null when no upload URL key is present, while the file name stays optional.
        return ImportTicket(
            uploadUrl = o.string("url") ?: o.string("upload_url") ?: o.string("signed_url") ?: return null,
            fileName = o.string("file") ?: o.string("file_name") ?: o.string("name"),
        )
    }

    fun importResult(e: JsonElement?): ImportResult {
        val o = unwrap(e) ?: JsonObject(emptyMap())
        return ImportResult(
            worldName = o.string("world_name") ?: o.string("level_name"),
            backupPath = o.string("backup") ?: o.string("backup_path"),
            restartRequired = o.bool("restart_required") == true,
        )
    }

    /**
     * enabled tries "enabled", then "installed", and only then the default. A missing object
     * yields null.
     */
    private fun state(o: JsonObject?, workerDefault: Boolean): IntegrationState? {
        o ?: return null
        return IntegrationState(
            enabled = o.bool("enabled") ?: o.bool("installed") ?: workerDefault,
            mode = o.string("mode"),
            address = o.string("address") ?: o.string("join_address"),
            port = o.int("port"),
            restartRequired = o.bool("restart_required") == true,
        )
    }

    fun integrations(e: JsonElement): Integrations {
        val o = unwrap(e) ?: JsonObject(emptyMap())
        val all = obj(o, "integrations") ?: o
        return Integrations(
            crossplay = state(obj(all, "crossplay"), workerDefault = false),
            voiceChat = state(obj(all, "voice_chat"), workerDefault = false),
        )
    }

    fun integration(e: JsonElement?, requested: Boolean): IntegrationState {
        val root = unwrap(e)
        val o = root?.let { obj(it, "integration") } ?: root
        // With no integration object in the reply, the requested value is reported as the enabled
        // state.
        return state(o, requested) ?: IntegrationState(requested, null, null, null, false)
    }

    /**
     * Players without a name are skipped.
     */
    private fun player(o: JsonObject): PanelPlayer? =
        PanelPlayer(o.string("name") ?: return null, o.string("uuid"), o.int("level"))

    fun players(e: JsonElement): PanelPlayers {
        val o = unwrap(e) ?: JsonObject(emptyMap())
        val whitelist = o["whitelist"]
        // The whitelist comes either as a bare array or as an object with "players". In the object
        // form its "enabled" flag backs up whitelist_enabled.
        val whArr = (whitelist as? JsonArray) ?: (whitelist as? JsonObject)?.let { array(it, "players") }
        val ops = o["ops"] as? JsonArray ?: obj(o, "ops")?.let { array(it, "players") }
        return PanelPlayers(
            whitelist = objects(whArr).mapNotNull { player(it) },
            ops = objects(ops).mapNotNull { player(it) },
            whitelistEnabled = o.bool("whitelist_enabled") ?: (whitelist as? JsonObject)?.bool("enabled"),
            onlineMode = o.bool("online_mode"),
        )
    }

    fun branding(e: JsonElement): Branding {
        val o = unwrap(e) ?: JsonObject(emptyMap())
        val icon = o["icon"]
        // The icon may come as { "url": "..." }, as a bare string (https URL or
        // PNG data-URI), or as icon_url alongside.
        val iconUrl = (icon as? JsonObject)?.string("url")
            ?: icon.str()?.takeIf { it.startsWith("https://") || it.startsWith("data:image/png;base64,") }
            ?: o.string("icon_url")
        return Branding(
            iconUrl = iconUrl,
            motd = o.string("motd").orEmpty(),
            // Has an icon even if we can't read it.
            hasIcon = iconUrl != null
                || o.bool("has_icon") == true
                || (icon as? JsonObject)?.bool("present") == true,
        )
    }

    fun directory(e: JsonElement): List<CloudDirectoryServer> = list(e, "servers").mapNotNull { s ->
        val name = s.string("name") ?: return@mapNotNull null
        val players = s["players"] as? JsonObject
        val pack = obj(s, "pack")
        // Addresses may be strings or {address} objects. An empty list falls back to the single
        // "address" field.
        val addresses = (s["join_addresses"] ?: s["addresses"]).let { arr ->
            (arr as? JsonArray)?.mapNotNull { it.str() ?: (it as? JsonObject)?.string("address") }.orEmpty()
        }.ifEmpty { listOfNotNull(s.string("address")) }
        // Name, motd and address count are capped at 64 chars, 256 chars and 4 entries, and a
        // missing state reads as "offline".
        CloudDirectoryServer(
            name = name.take(64),
            motd = s.string("motd").orEmpty().take(256),
            version = s.string("version"),
            state = s.string("state") ?: "offline",
            players = players?.int("online") ?: s.int("players") ?: 0,
            maxPlayers = players?.int("max") ?: s.int("max_players"),
            addresses = addresses.take(4),
            packUrl = pack?.string("url") ?: s.string("pack_url"),
            packName = pack?.string("name") ?: s.string("pack_name"),
        )
    }

    /**
     * A backup without uuid or id is skipped.
     */
    fun backups(e: JsonElement, auto: Boolean): List<PanelBackup> = list(e, "backups").mapNotNull { b ->
        val id = b.string("uuid") ?: b.string("id") ?: return@mapNotNull null
        // Any one of completed_at, is_successful or a "completed" status (case-insensitive) marks
        // it complete.
        PanelBackup(
            uuid = id,
            name = b.string("name") ?: id,
            bytes = b.long("bytes") ?: b.long("size") ?: 0,
            createdAt = b.string("created_at"),
            isAuto = auto,
            completed = b.string("completed_at") != null || b.bool("is_successful") == true || b.string("status")?.equals("completed", true) == true,
        )
    }

    fun url(e: JsonElement): String? {
        val o = unwrap(e) ?: return null
        // Only https URLs are returned, and any other scheme yields null.
        return (o.string("url") ?: o.string("download_url") ?: o.string("signed_url"))?.takeIf { it.startsWith("https://") }
    }

    fun flex(e: JsonElement): FlexSleep {
        val o = unwrap(e) ?: JsonObject(emptyMap())
        // Sleep counts as supported unless stated otherwise. "sleeping" falls back to a
        // case-insensitive state check, and stays null if both are absent.
        return FlexSleep(
            supported = o.bool("sleep_supported") ?: true,
            timeoutMinutes = o.int("sleep_timeout_minutes"),
            autoWakeOnJoin = o.bool("auto_wake_on_join"),
            sleeping = o.bool("sleeping") ?: o.string("state")?.equals("sleeping", true),
        )
    }
}
