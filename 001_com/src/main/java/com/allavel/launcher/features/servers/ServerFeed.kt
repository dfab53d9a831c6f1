package com.allavel.launcher.features.servers

/**
 * Merges the per-source browse feeds into one ordered stream.
 *
 * Each source's accepted listings form a stream. Under a real sort the merge
 * repeatedly emits the stream head with the highest sort key; under relevance
 * it takes turns between the sources. Listings from different sources that
 * share one `host:port` collapse into a single combined card.
 */
object ServerFeed {
    /**
     * The cross-source identity the de-dup relies on: lowercased `host:port`
     * without a trailing dot, or null when the listing has no address.
     */
    fun addressKey(listing: ServerListing): String? {
        val address = listing.address ?: return null
        // For example, "Play.Example.com." on port 25565 gives "play.example.com:25565".
        return "${address.host.lowercase().trimEnd('.')}:${address.port}"
    }

    /**
     * Sources that cannot satisfy the active filters, so their streams stay
     * empty: Modrinth only lists Java servers and knows only its own loaders,
     * and a category hides every source it has no mapping for.
     */
    fun hiddenSources(query: BrowseQuery, filters: LocalFilters): Set<ServerSource> = buildSet {
        val edition = filters.edition
        val software = filters.software?.lowercase()
        // Any edition other than Java hides Modrinth.
        if (edition != null && !edition.equals("Java", ignoreCase = true)) add(ServerSource.MODRINTH)
        // The software value is lowercased before the MODRINTH_LOADERS check.
        if (software != null && software !in MODRINTH_LOADERS) add(ServerSource.MODRINTH)
        query.category?.let { category ->
            if (category.modrinth == null) add(ServerSource.MODRINTH)
            if (category.anyServer == null) add(ServerSource.ANYSERVER)
        }
    }

    /**
     * Normalizes a free-form region to one of [REGION_GROUPS], or null when
     * it matches none.
     */
    fun regionGroup(region: String?): String? =
        when (region?.trim()?.lowercase()?.replace(' ', '_')?.replace('-', '_')) {
            // Spaces and hyphens are already underscores here, so "US-East" and "us east" both
            // reach "us_east". A blank region gives null.
            null, "" -> null
            "na", "north_america", "us", "usa", "canada",
            "us_east", "us_west", "us_central" -> "north_america"
            "sa", "south_america", "latin_america", "brazil" -> "south_america"
            "eu", "europe" -> "europe"
            "asia", "east_asia", "southeast_asia", "india" -> "asia"
            "oce", "oceania", "australia", "au" -> "oceania"
            "africa" -> "africa"
            "middle_east" -> "middle_east"
            "ru", "russia", "cis" -> "russia"
            else -> null
        }

    /**
     * A listing speaks a language when one of its declared languages has the
     * same base language; without declared languages, the dominant language
     * of its country decides.
     */
    fun speaks(listing: ServerListing, language: String): Boolean {
        // Only the base language is compared, e.g. "en-US" becomes "en".
        val wanted = language.lowercase().substringBefore('-')
        if (listing.languages.isNotEmpty()) {
            return listing.languages.any { it.substringBefore('-') == wanted }
        }
        // A country missing from COUNTRY_LANGUAGES never matches.
        val country = listing.country?.uppercase() ?: return false
        return COUNTRY_LANGUAGES[country] == wanted
    }

    /** Whether joining a listing needs a modpack (what the "Modpacks" filter keeps). */
    fun needsModpack(listing: ServerListing): Boolean {
        val requirement = listing.requirement
        return when (requirement) {
            is JoinRequirement.Modpack -> true
            is JoinRequirement.Game -> requirement.modded || listing.modpackName != null
            is JoinRequirement.Unsupported -> listing.modpackName != null
        }
    }

    /**
     * Whether a listing survives the locally applied filters. Edition and
     * software are checked against each source's own vocabulary; favorites
     * always pass them.
     */
    fun accepts(listing: ServerListing, query: BrowseQuery, filters: LocalFilters): Boolean {
        // Only an explicit offline is rejected; an unknown status passes.
        if (query.onlineOnly && listing.online == false) return false
        when (filters.modpack) {
            ModpackFilter.MODPACK -> if (!needsModpack(listing)) return false
            // Vanilla also rejects listings whose join requirement is unsupported.
            ModpackFilter.VANILLA -> if (needsModpack(listing) || listing.requirement is JoinRequirement.Unsupported) {
                return false
            }
            else -> Unit
        }
        filters.language?.let { if (!speaks(listing, it)) return false }
        filters.region?.let { if (regionGroup(listing.region) != it) return false }
        // An unknown player count counts as -1, so it fails every minimum of 0 or more.
        filters.minPlayers?.let { if ((listing.playersOnline ?: -1) < it) return false }
        val edition = filters.edition
        val software = filters.software
        return when (listing.source) {
            // An AnyServer listing with no modloader counts as "Vanilla".
            ServerSource.ANYSERVER -> (edition == null || listing.edition.equals(edition, ignoreCase = true)) &&
                (software == null || (listing.modloader ?: "Vanilla").equals(software, ignoreCase = true))
            ServerSource.MODRINTH -> (edition == null || edition.equals("Java", ignoreCase = true)) &&
                (software == null || software.lowercase() in listing.loaders)
            // Favorites skip the edition and software checks but not the ones above.
            ServerSource.FAVORITE -> true
        }
    }

    /**
     * A listing's comparable sort-key under the active sort, or null when
     * the listing doesn't carry it or the sort is relevance.
     */
    fun sortKey(listing: ServerListing, sort: UnifiedSort): Long? = when (sort) {
        UnifiedSort.PLAYERS -> listing.playersOnline?.toLong()
        // The larger of votes and followers, e.g. 40 votes and 120 followers give 120. If both are
        // null, the key is null.
        UnifiedSort.VOTES -> listOfNotNull(listing.votes?.toLong(), listing.followers).maxOrNull()
        UnifiedSort.NEWEST -> listing.createdAt
        UnifiedSort.RELEVANCE -> null
    }

    /**
     * Orders a page for display: relevance keeps the source's own order;
     * otherwise sort-key descending, key-less listings last.
     */
    fun orderPage(items: List<ServerListing>, sort: UnifiedSort): List<ServerListing> {
        if (sort == UnifiedSort.RELEVANCE) return items
        // Nulls sort lowest, so descending puts them last. The sort is stable, so equal keys keep
        // the source order.
        return items.sortedByDescending { sortKey(it, sort) }
    }

    /**
     * Folds a Modrinth listing and its AnyServer twin for the same server into
     * one card. The Modrinth side's fields win where present; the twin rides
     * along in the card.
     */
    fun combine(a: ServerListing, b: ServerListing): ServerListing {
        val modrinth = if (a.source == ServerSource.MODRINTH) a else b
        val anyServer = if (modrinth === a) b else a
        // A declared Modrinth requirement wins. Otherwise AnyServer's wins when
        // Modrinth's is unsupported and AnyServer's is not, or when it names a loader.
        val requirement = when {
            modrinth.contentDeclared -> modrinth.requirement
            modrinth.requirement is JoinRequirement.Unsupported &&
                anyServer.requirement !is JoinRequirement.Unsupported -> anyServer.requirement
            (anyServer.requirement as? JoinRequirement.Game)?.loader != null -> anyServer.requirement
            else -> modrinth.requirement
        }
        val incoming = anyServer
        // Identity check. When AnyServer's requirement was chosen, its modloader goes with it so
        // the loader stays consistent with the requirement.
        val wins = requirement === incoming.requirement
        // votes and edition always come from the AnyServer side, even when null. playersOnline
        // takes the larger count and createdAt the earlier time.
        return modrinth.copy(
            summary = modrinth.summary.ifBlank { incoming.summary },
            iconUrl = modrinth.iconUrl ?: incoming.iconUrl,
            bannerUrl = modrinth.bannerUrl ?: incoming.bannerUrl,
            address = modrinth.address ?: incoming.address,
            playersOnline = listOfNotNull(modrinth.playersOnline, incoming.playersOnline).maxOrNull(),
            playersMax = modrinth.playersMax ?: incoming.playersMax,
            versionLabel = modrinth.versionLabel ?: incoming.versionLabel,
            country = modrinth.country ?: incoming.country,
            region = modrinth.region ?: incoming.region,
            online = modrinth.online ?: incoming.online,
            requirement = requirement,
            votes = incoming.votes,
            edition = incoming.edition,
            modloader = if (wins) incoming.modloader else (modrinth.modloader ?: incoming.modloader),
            discordUrl = modrinth.discordUrl ?: incoming.discordUrl,
            websiteUrl = modrinth.websiteUrl ?: incoming.websiteUrl,
            description = modrinth.description?.ifBlank { null } ?: incoming.description,
            screenshots = modrinth.screenshots.ifEmpty { incoming.screenshots },
            modpackName = modrinth.modpackName ?: incoming.modpackName,
            modpackUrl = modrinth.modpackUrl ?: incoming.modpackUrl,
            createdAt = listOfNotNull(modrinth.createdAt, incoming.createdAt).minOrNull(),
            loaders = (modrinth.loaders + incoming.loaders).distinct(),
            linked = listOf(incoming.copy(linked = emptyList())),
            // Union in order, deduped — sides may carry different spellings of
            // one language ("en" vs "en-US"); match logic normalizes at use.
            languages = (modrinth.languages + incoming.languages).distinct(),
            gameVersions = modrinth.gameVersions.ifEmpty { incoming.gameVersions },
            modpackVersion = modrinth.modpackVersion ?: incoming.modpackVersion,
            storeUrl = modrinth.storeUrl ?: incoming.storeUrl,
            authType = modrinth.authType ?: incoming.authType,
            verified = modrinth.verified || incoming.verified,
            secondaryAddress = modrinth.secondaryAddress ?: incoming.secondaryAddress,
        )
    }

    /**
     * Merges the per-source streams into at most [limit] listings. [feeds]
     * holds the latest fetched snapshot per source; listings sharing an
     * address key are combined, unkeyed ones pass through unmerged. The
     * result also names the enabled sources whose stream ran out but which
     * still claim more pages — the merge stops until those are fetched.
     */
    fun merge(
        feeds: Map<ServerSource, SourceFeed>,
        query: BrowseQuery,
        filters: LocalFilters,
        sourceFilter: SourceFilter,
        limit: Int,
    ): MergeResult {
        val hidden = hiddenSources(query, filters)
        val enabled = DIRECTORY_SOURCES.filter { it in sourceFilter.sources && it !in hidden }
        val streams = enabled.associateWith { source ->
            (feeds[source]?.items.orEmpty()).filter { accepts(it, query, filters) }
        }
        // Built from the unfiltered items, so a twin is found and combined even if it fails the
        // local filters itself. Within one source a repeated address keeps the last listing.
        val byKey = enabled.associateWith { source ->
            feeds[source]?.items.orEmpty().mapNotNull { listing -> addressKey(listing)?.let { it to listing } }.toMap()
        }
        val cursor = enabled.associateWithTo(mutableMapOf()) { 0 }
        val emitted = enabled.associateWithTo(mutableMapOf()) { 0 }
        // Consumption is keyed by listing key: a combined pair consumes both
        // sides, so a later record of either side is skipped instead of
        // emitting a second card.
        val consumed = HashSet<String>()
        val items = ArrayList<ServerListing>()
        var needs = emptySet<ServerSource>()
        // Ends at the limit, on a block, or when every stream is exhausted. needs is set only when
        // blocked.
        while (items.size < limit) {
            enabled.forEach { source ->
                val stream = streams.getValue(source)
                var index = cursor.getValue(source)
                // Skip heads already consumed as the twin of an earlier card. The cursor is stored
                // back so later rounds don't rescan them.
                while (index < stream.size && stream[index].key in consumed) index += 1
                cursor[source] = index
            }
            val candidates = enabled.filter { cursor.getValue(it) < streams.getValue(it).size }
            // A source that has run dry but still has pages stops the whole merge, even when other
            // sources have candidates. Its next page could hold keys higher than any current head,
            // so emitting now could break the global order.
            val blocked = enabled.filter { source ->
                cursor.getValue(source) >= streams.getValue(source).size &&
                    (feeds[source] ?: SourceFeed(source)).hasMore
            }
            if (blocked.isNotEmpty()) {
                needs = blocked.toSet()
                break
            }
            // Reached only when no source is blocked, so every enabled stream is fully drained.
            if (candidates.isEmpty()) break
            // compareBy puts a null sort key below every value, so key-less heads lose to keyed
            // ones and lead only when every head lacks a key.
            val frontier = if (query.sort == UnifiedSort.RELEVANCE) {
                // Take turns: the source with the fewest emitted listings goes next.
                candidates.minBy { emitted.getValue(it) }
            } else {
                // Highest sort key leads; ties go to the source further behind,
                // then to the earlier source.
                candidates.maxWith(
                    compareBy<ServerSource> { sortKey(streams.getValue(it)[cursor.getValue(it)], query.sort) }
                        .thenByDescending { cursor.getValue(it) }
                        .thenByDescending { enabled.indexOf(it) },
                )
            }
            val item = streams.getValue(frontier)[cursor.getValue(frontier)]
            cursor[frontier] = cursor.getValue(frontier) + 1
            emitted[frontier] = emitted.getValue(frontier) + 1
            // Consumption uses the listing's key, not the address key, so unaddressed listings are
            // tracked too.
            consumed += item.key
            // Twins come only from other enabled sources and must not be consumed yet. Only the
            // first match is folded into the card.
            val twin = addressKey(item)?.let { key ->
                enabled.asSequence()
                    .filter { it != frontier }
                    .mapNotNull { byKey.getValue(it)[key] }
                    .firstOrNull { it.key !in consumed }
            }
            if (twin != null) consumed += twin.key
            items += twin?.let { combine(item, it) } ?: item
        }
        return MergeResult(items, needs)
    }

    /**
     * Builds the cross-source category options from the vocabularies the
     * sources exposed. With both, AnyServer's labels are kept where a
     * Modrinth slug matches; with only one, that source's categories stand
     * alone.
     */
    fun unifiedCategories(anyServer: List<String>?, modrinth: List<String>?): List<UnifiedCategory> {
        return when {
            // With both vocabularies, AnyServer categories that have no Modrinth slug are dropped.
            anyServer != null && modrinth != null -> anyServer.mapNotNull { cat ->
                modrinthSlug(cat, modrinth)?.let { UnifiedCategory(cat, it, cat) }
            }
            anyServer != null -> anyServer.map { UnifiedCategory(it, null, it) }
            // Modrinth-only options show a prettified slug as their label.
            modrinth != null -> modrinth.map { UnifiedCategory(prettyCategory(it), it, null) }
            else -> emptyList()
        }
    }

    /** AnyServer category text → Modrinth slug: the parenthetical-stripped
     *  slugified form (e.g. "skyblock (1.8...)" → "skyblock"), else that form
     *  with "-mode", else a small alias table. Unmatched → no Modrinth leg. */
    private fun modrinthSlug(name: String, slugs: List<String>): String? {
        val lower = name.lowercase()
        // The non-greedy match strips each parenthetical separately, e.g. "Survival Games (PvP)"
        // becomes "survival-games".
        val stripped = lower.replace(Regex("\\(.*?\\)"), "").trim()
        val base = stripped.replace(Regex("\\s+"), "-")
        // The exact slug is preferred, then the "-mode" form, then the alias.
        return listOfNotNull(base, "$base-mode", CATEGORY_ALIASES[base]).firstOrNull { it in slugs }
    }

    /**
     * Loaders Modrinth can filter on; any other `software` value hides
     * Modrinth.
     */
    private val MODRINTH_LOADERS = setOf("fabric", "forge", "neoforge", "quilt", "vanilla")

    /** AnyServer category → Modrinth slug where they aren't spelled the same. */
    private val CATEGORY_ALIASES = mapOf(
        "cobblemon" to "pokemon",
        "pixelmon" to "pokemon",
        "towny" to "towns",
    )

    /**
     * The shared region groups [regionGroup] normalizes to. A server whose
     * region matches no group never satisfies the region filter.
     */
    val REGION_GROUPS = listOf(
        "north_america", "south_america", "europe", "asia",
        "oceania", "africa", "middle_east", "russia",
    )

    /**
     * Dominant language by server country — the fallback when a listing
     * declares no languages. Deliberately partial.
     */
    private val COUNTRY_LANGUAGES = buildMap {
        // put overwrites, so each country must appear in only one list.
        listOf("US", "GB", "CA", "AU", "NZ", "IE").forEach { put(it, "en") }
        listOf(
            "ES", "MX", "AR", "CO", "CL", "PE", "VE", "UY", "EC", "BO",
            "PY", "CR", "PA", "DO", "GT", "HN", "SV", "NI", "CU", "PR",
        ).forEach { put(it, "es") }
        listOf("BR", "PT").forEach { put(it, "pt") }
        listOf("DE", "AT").forEach { put(it, "de") }
        listOf("FR").forEach { put(it, "fr") }
        listOf("IT").forEach { put(it, "it") }
        listOf("PL").forEach { put(it, "pl") }
        listOf("RU", "BY", "KZ").forEach { put(it, "ru") }
        listOf("TR").forEach { put(it, "tr") }
        listOf("JP").forEach { put(it, "ja") }
        listOf("CN").forEach { put(it, "zh") }
        listOf("KR").forEach { put(it, "ko") }
    }
}

/** A Modrinth category slug as a label: `"mini-games"` → `"Mini Games"`. */
fun prettyCategory(slug: String): String = slug.split('-', '_')
    .filter { it.isNotEmpty() }
    .joinToString(" ") { it.replaceFirstChar { c -> c.uppercaseChar() } }

/**
 * Only these two sources are directory sources; FAVORITE is not.
 */
val DIRECTORY_SOURCES: List<ServerSource> = listOf(ServerSource.MODRINTH, ServerSource.ANYSERVER)
