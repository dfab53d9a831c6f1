package com.allavel.launcher.features.servers

import com.allavel.launcher.core.modrinth.ProjectV3
import com.allavel.launcher.core.modrinth.SearchHit
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.servers.api.AnyServerEntry
import com.allavel.launcher.features.servers.api.ModrinthServers
import com.allavel.launcher.features.servers.protocol.MinecraftText
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.game.loaders.LoaderType
import java.time.OffsetDateTime

/**
 * One line in the server list, flattened from whichever source it came from
 * so the browser screen never cares where it originated.
 *
 * [requirement] decides what joining does: install a modpack instance, join
 * a game version, or explain why the server can't be joined.
 */
data class ServerListing(
    val key: String,
    val source: ServerSource,
    /** The source's own identifier (project id, anyserver id, or favorite id). */
    val sourceId: String,
    val name: String,
    val summary: String,
    val iconUrl: String?,
    val bannerUrl: String?,
    val address: ServerAddress?,
    val playersOnline: Int?,
    val playersMax: Int?,
    val versionLabel: String?,
    val country: String?,
    val region: String?,
    val latencyMs: Long?,
    val online: Boolean?,
    val categories: List<String>,
    val requirement: JoinRequirement,
    val pageUrl: String?,
    val votes: Int? = null,
    val followers: Long? = null,
    /** anyserver's edition. */
    val edition: String? = null,
    /** anyserver's reported software (`Paper`, `Fabric`…). */
    val modloader: String? = null,
    val discordUrl: String? = null,
    val websiteUrl: String? = null,
    // Detail-page extras.
    val description: String? = null,
    val screenshots: List<String> = emptyList(),
    val modpackName: String? = null,
    val modpackUrl: String? = null,
    /** Creation time in epoch milliseconds, when the source gives one. */
    val createdAt: Long? = null,
    /** The loaders the server runs, lowercased. */
    val loaders: List<String> = emptyList(),
    /**
     * Only [fromModrinth]: the project declared what it runs (a modpack
     * or a vanilla pin).
     */
    val contentDeclared: Boolean = false,
    /** Other sources that carry this same server. */
    val linked: List<ServerListing> = emptyList(),
    /** Lowercased two- or three-letter language codes the listing declares. */
    val languages: List<String> = emptyList(),
    /** The Minecraft versions the server lists. Empty when the source didn't say. */
    val gameVersions: List<String> = emptyList(),
    /** anyserver's own modpack version, distinct from the Minecraft version in [versionLabel]. */
    val modpackVersion: String? = null,
    /** anyserver's storefront link. */
    val storeUrl: String? = null,
    /** anyserver's `auth_type`. */
    val authType: String? = null,
    /** anyserver's `is_verified == 1`. */
    val verified: Boolean = false,
    /**
     * anyserver's secondary address (`address2` / `port2`), with the port
     * only when it isn't the default one.
     */
    val secondaryAddress: String? = null,
) {
    /** Every source carrying this server — the primary one, then its links. */
    val sources: List<ServerSource> get() = listOf(source) + linked.map { it.source }

    /** This server as one particular source listed it, or null when that
     *  source doesn't carry it. */
    fun listingFrom(source: ServerSource): ServerListing? = when (source) {
        // The primary source is checked first, so a link repeating the primary's source is never
        // returned.
        this.source -> this
        else -> linked.firstOrNull { it.source == source }
    }

    companion object {

        /** Modrinth categories that name a loader rather than gameplay. */
        private val LOADER_CATEGORIES =
            setOf("fabric", "forge", "neoforge", "quilt", "vanilla", "mrpack")

        /**
         * Needs an ISO-8601 timestamp with an offset. Null, blank or unparsable text gives null
         * instead of throwing.
         */
        fun parseTime(text: String?): Long? =
            text?.takeIf(String::isNotBlank)?.let {
                runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
            }

        /**
         * Merges a Modrinth search hit with its project (the Minecraft
         * endpoint and, for a modpack, the content pin). Either alone is
         * enough to render something.
         */
        fun fromModrinth(
            hit: SearchHit?,
            project: ProjectV3?,
        ): ServerListing {
            // At least one of hit or project must be non-null, otherwise this throws
            // IllegalStateException.
            val id = project?.id ?: checkNotNull(hit).projectId
            val hint = project?.javaServer
            val content = hint?.content
            // With a ping record but no data, the listing reads as offline; with no ping record at
            // all, online stays null.
            val ping = hint?.ping?.data
            // A blank address is treated as absent, which makes the server unsupported below.
            val address = hint?.address?.takeIf(String::isNotBlank)?.let { ServerAddress.parse(it) }

            // Order matters: a missing address makes the server unjoinable even when a modpack or
            // vanilla pin is present, and a modpack pin wins over a vanilla one.
            val requirement: JoinRequirement = when {
                address == null -> JoinRequirement.Unsupported(
                    ServersStrings.noAddress,
                )
                // A modpack pin without a version id throws here rather than producing a listing.
                content?.isModpack == true -> JoinRequirement.Modpack(
                    projectId = content.projectId ?: id,
                    versionId = checkNotNull(content.versionId),
                    projectName = content.projectName ?: project?.name ?: hit?.title.orEmpty(),
                    iconUrl = content.projectIcon ?: project?.iconUrl,
                )
                content?.kind == "vanilla" -> {
                    // The recommended version goes first and is not repeated: recommended "1.21"
                    // with supported ["1.20", "1.21"] gives ["1.21", "1.20"].
                    val versions = listOfNotNull(content.recommendedGameVersion) +
                        content.supportedGameVersions
                            .filter { it != content.recommendedGameVersion }
                    // Only a recommended version counts as a declared pin; supported versions
                    // alone do not.
                    JoinRequirement.Game(
                        versions = versions,
                        preferFirst = content.recommendedGameVersion != null,
                    )
                }
                else -> JoinRequirement.Game(
                    versions = project?.gameVersions ?: hit?.versions ?: emptyList(),
                )
            }

            // A vanilla pin names the exact version to run; otherwise the
            // first listed game version, then the pinged version name.
            val versionLabel = when {
                content?.kind == "vanilla" ->
                    content.recommendedGameVersion ?: content.supportedGameVersions.firstOrNull()
                else -> (project?.gameVersions ?: hit?.versions)?.firstOrNull()
            } ?: ping?.versionName

            return ServerListing(
                key = "modrinth:$id",
                source = ServerSource.MODRINTH,
                sourceId = id,
                name = project?.name?.takeIf(String::isNotBlank) ?: hit?.title.orEmpty(),
                summary = project?.summary?.takeIf(String::isNotBlank) ?: hit?.description.orEmpty(),
                iconUrl = project?.iconUrl ?: hit?.iconUrl,
                bannerUrl = hit?.featuredGallery
                    ?: project?.gallery?.let { it.firstOrNull { g -> g.featured } ?: it.firstOrNull() }?.url,
                address = address,
                playersOnline = ping?.playersOnline,
                playersMax = ping?.playersMax ?: project?.server?.maxPlayers,
                versionLabel = versionLabel,
                country = project?.server?.country,
                region = project?.server?.region,
                latencyMs = ping?.latency?.millis,
                online = hint?.ping?.let { ping != null },
                // Loader names are kept in [loaders], not among the categories.
                categories = (hit?.displayCategories?.takeIf { it.isNotEmpty() }
                    ?: project?.categories
                    ?: hit?.categories
                    ?: emptyList())
                    .filter { it !in LOADER_CATEGORIES },
                requirement = requirement,
                pageUrl = ModrinthServers.projectPage(project?.slug ?: hit?.slug ?: id),
                followers = project?.followers ?: hit?.follows,
                description = project?.description,
                screenshots = project?.gallery?.map { it.url }.orEmpty(),
                modpackName = (requirement as? JoinRequirement.Modpack)?.projectName,
                discordUrl = DesktopIntegration.webUrlOrNull(project?.linkUrls?.get("discord")?.url),
                websiteUrl = DesktopIntegration.webUrlOrNull(
                    project?.linkUrls?.get("site")?.url ?: project?.linkUrls?.get("website")?.url,
                ),
                // `date_created` on the search hit; the published date is the fallback.
                createdAt = parseTime(hit?.dateCreated) ?: parseTime(project?.published),
                // The loaders this listing serves (the search row's categories
                // plus the project's), deduped; a pinned vanilla version counts
                // as "vanilla".
                loaders = ((hit?.categories.orEmpty() + project?.categories.orEmpty())
                    .filter { it in LOADER_CATEGORIES && it != "mrpack" } +
                    listOfNotNull("vanilla".takeIf { content?.kind == "vanilla" }))
                    .distinct(),
                contentDeclared = content?.isModpack == true || content?.kind == "vanilla",
                languages = project?.server?.languages.orEmpty()
                    .map { it.lowercase() }.filter { it.length in 2..3 },
                // A non-empty vanilla pin's supported versions, otherwise the
                // project's or the search hit's game versions.
                gameVersions = (content?.supportedGameVersions
                    ?.takeIf { content.kind == "vanilla" && it.isNotEmpty() }
                    ?: project?.gameVersions ?: hit?.versions).orEmpty().distinct(),
            )
        }

        /**
         * Matches a "1." version with one or two digits per part, or a two-digit major from 20 to
         * 99, after stripping formatting. The lookbehind and lookahead stop matches inside longer
         * numbers: "Runs 1.20.1 and 1.21" gives ["1.20.1", "1.21"], while "11.2" and "1.20.123"
         * give nothing. Results keep first-seen order with duplicates removed.
         */
        fun versionsIn(text: String): List<String> =
            Regex("""(?<![\d.])(1\.\d{1,2}(?:\.\d{1,2})?|[2-9]\d\.\d{1,2}(?:\.\d{1,2})?)(?!\d|\.\d)""")
                .findAll(MinecraftText.plain(text)).map { it.value }.distinct().toList()

        /**
         * An anyserver listing. Bedrock-only entries and entries without an
         * address are listed but can't be joined.
         */
        fun fromAnyServer(entry: AnyServerEntry): ServerListing {
            // A blank address counts as none; the port is passed along as given.
            val address = entry.address?.takeIf(String::isNotBlank)?.let { ServerAddress.of(it, entry.port) }
            val loader = LoaderType.forServerSoftware(entry.modloader)
            val requirement: JoinRequirement = when {
                // Bedrock-only is checked before the address, so such entries report that reason
                // even when they also lack an address.
                entry.isBedrockOnly -> JoinRequirement.Unsupported(
                    ServersStrings.bedrockOnly,
                )
                address == null -> JoinRequirement.Unsupported(
                    ServersStrings.noAddress,
                )
                // A recognised server software pins that loader; unrecognised or missing software
                // falls back to a plain game join.
                loader != null -> JoinRequirement.Game(entry.versions, loader = loader, modded = true)
                else -> JoinRequirement.Game(entry.versions)
            }

            return ServerListing(
                key = "anyserver:${entry.id}",
                source = ServerSource.ANYSERVER,
                sourceId = entry.id.toString(),
                name = entry.name,
                summary = entry.serverSummary?.takeIf(String::isNotBlank)
                    ?: entry.serverDescription.orEmpty().lineSequence().firstOrNull { it.isNotBlank() }
                    .orEmpty(),
                iconUrl = entry.thumbnailUrl,
                bannerUrl = entry.screenshots?.firstNotNullOfOrNull { it.url },
                address = address,
                playersOnline = entry.playerCount,
                playersMax = entry.maxPlayers,
                versionLabel = entry.versions.firstOrNull(),
                country = entry.detectedCountry,
                region = entry.region,
                latencyMs = null,
                online = entry.isOnline?.let { it == 1 },
                categories = entry.categories,
                requirement = requirement,
                pageUrl = entry.pageUrl,
                votes = entry.votes,
                edition = entry.edition,
                modloader = entry.modloader,
                discordUrl = entry.discordUrl?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    DesktopIntegration.webUrlOrNull(if ("://" in it) it else "https://$it")
                },
                websiteUrl = DesktopIntegration.webUrlOrNull(entry.websiteUrl),
                description = entry.serverDescription,
                screenshots = entry.screenshots.orEmpty().mapNotNull { it.url },
                modpackName = entry.modpackName,
                // Only absolute URLs are kept.
                modpackUrl = entry.modpackUrl?.takeIf { it.startsWith("http") },
                createdAt = parseTime(entry.createdAt),
                loaders = listOfNotNull(
                    entry.modloader?.lowercase()?.takeIf(String::isNotBlank),
                ),
                // anyserver declares no content pin.
                contentDeclared = false,
                gameVersions = entry.versions,
                modpackVersion = entry.modpackVersion?.trim()?.takeIf(String::isNotEmpty),
                storeUrl = DesktopIntegration.webUrlOrNull(
                    entry.storeUrl?.trim()?.takeIf(String::isNotEmpty)?.let {
                        // Same scheme completion as the Discord link, so a bare storefront host is
                        // still accepted.
                        if ("://" in it) it else "https://$it"
                    },
                ),
                authType = entry.authType?.trim()?.takeIf(String::isNotEmpty),
                // 1 means verified.
                verified = entry.isVerified == 1,
                // The port is appended only when it isn't the default 25565.
                secondaryAddress = entry.address2?.trim()?.takeIf(String::isNotEmpty)?.let { host ->
                    entry.port2?.takeIf { p -> p > 0 && p != 25565 }
                        ?.let { "$host:$it" } ?: host
                },
            )
        }

        /** A server the user added by hand: only its address is known. */
        fun fromFavorite(favorite: FavoriteServer): ServerListing {
            // An address that doesn't parse leaves the favorite listed but unjoinable.
            val address = ServerAddress.parse(favorite.address)
            return ServerListing(
                key = "favorite:${favorite.id}",
                source = ServerSource.FAVORITE,
                sourceId = favorite.id,
                name = favorite.name,
                summary = "",
                iconUrl = null,
                bannerUrl = null,
                address = address,
                playersOnline = null,
                playersMax = null,
                versionLabel = null,
                country = null,
                region = null,
                latencyMs = null,
                online = null,
                categories = emptyList(),
                requirement = if (address == null) {
                    JoinRequirement.Unsupported(ServersStrings.noAddress)
                } else {
                    // A favorite carries no version information, so the version list is empty.
                    JoinRequirement.Game(emptyList())
                },
                pageUrl = null,
            )
        }
    }
}
