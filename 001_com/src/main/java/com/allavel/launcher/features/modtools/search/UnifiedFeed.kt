package com.allavel.launcher.features.modtools.search

import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.modrinth.SearchHit
import java.time.Instant

/**
 * Pure core of the unified multi-provider search: the merge ([merge]) and equivalence
 * ([sameProject]) helpers, computed from what each provider has fetched.
 */
object UnifiedFeed {

    /** An ISO-8601 timestamp as epoch-millis for sort comparison; null when absent or unparseable. */
    fun epoch(iso: String?): Long? = iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    /** A name/slug normalised for a cross-provider comparison (`"Just Enough Items"` -> `"justenoughitems"`). */
    fun normalize(s: String?): String = (s ?: "").lowercase().filter { it.isLetterOrDigit() }

    /**
     * A source-repo URL normalised for identity comparison: scheme, `www.`, trailing slashes and a
     * `.git` suffix are dropped. Returns null when the input is null or the result contains no `/`.
     */
    fun normalizeUrl(url: String?): String? {
        if (url == null) return null
        val s = url.trim().lowercase()
        val noScheme = s.replace(Regex("^https?://"), "").removePrefix("www.")
        val clean = noScheme.trimEnd('/').removeSuffix(".git").trimEnd('/')
        // A bare host such as "github.com" has no '/', so it gives null and never matches another
        // bare host.
        return clean.takeIf { it.contains('/') }
    }

    /**
     * Same-project / duplicate identity: (a) linked source URLs normalize equal AND non-null,
     * OR (b) normalized author equal AND slug or title equal.
     */
    fun sameProject(m: SearchHit, c: CfMod, modrinthSourceUrl: String?): Boolean {
        val mSrc = normalizeUrl(modrinthSourceUrl)
        // The null check keeps two projects that both lack a source URL from counting as the same.
        if (mSrc != null && mSrc == normalizeUrl(c.links.sourceUrl)) return true
        val mAuthor = normalize(m.author)
        // An empty author would equal any CurseForge author whose name normalizes to empty, so it
        // never matches.
        if (mAuthor.isEmpty() || c.authors.none { normalize(it.name) == mAuthor }) return false
        // The non-empty guards stop two symbol-only slugs or titles from matching on "".
        val slugEq = normalize(m.slug).isNotEmpty() && normalize(m.slug) == normalize(c.slug)
        val titleEq = normalize(m.title).isNotEmpty() && normalize(m.title) == normalize(c.name)
        return slugEq || titleEq
    }

    /** The value a hit is ranked by under [sort]; null for relevance. */
    internal fun sortKey(hit: UnifiedHit, sort: UnifiedSort): Long? = when (sort) {
        UnifiedSort.RELEVANCE -> null
        UnifiedSort.DOWNLOADS -> hit.downloads
        UnifiedSort.UPDATED -> hit.updated
    }

    /**
     * The pure paged merge step over the fetched provider snapshots.
     *
     * Walking the configured [sort], each step advances the source whose NEXT fetched item ranks
     * highest. RELEVANCE is gap-following: the source with the fewest items emitted so far picks
     * (ties go to the first in enum order), interleaving Modrinth, CurseForge, Modrinth
     * ... for two providers. DOWNLOADS/UPDATED compare sort keys directly; ties prefer the earlier
     * source in enum order. Before each step any source whose front item has an already-consumed
     * identity is advanced first (provider-side dup), so the two sources keep walking their own
     * feeds. Same identity is emitted exactly once; a same-project match across two DIFFERENT item
     * identities is emitted once as a single merged [UnifiedHit].
     */
    fun merge(
        feeds: Map<UnifiedSource, ProviderFeed>,
        sort: UnifiedSort,
        limit: Int,
        sourceUrls: Map<String, String> = emptyMap(),
    ): UnifiedMerge {
        val sources = UnifiedSource.entries
        val streams: Map<UnifiedSource, List<UnifiedHit>> = mapOf(
            UnifiedSource.MODRINTH to (feeds[UnifiedSource.MODRINTH]?.modrinth ?: emptyList()).map { UnifiedHit(modrinth = it) },
            UnifiedSource.CURSEFORGE to (feeds[UnifiedSource.CURSEFORGE]?.curseforge ?: emptyList()).map { UnifiedHit(curseforge = it) },
        )
        val cursor = sources.associateWith { 0 }.toMutableMap()
        val emitted = sources.associateWith { 0 }.toMutableMap()
        val consumed = hashSetOf<String>()
        val out = mutableListOf<UnifiedHit>()
        var needs: Set<UnifiedSource> = emptySet()

        // A limit of zero or less returns no hits and no needs.
        while (out.size < limit) {
            // Advance past any already-consumed identities at each source front (provider-side dup).
            for (s in sources) while (cursor[s]!! < streams[s]!!.size && streams[s]!![cursor[s]!!].key in consumed) cursor[s] = cursor[s]!! + 1

            val available = sources.filter { cursor[it]!! < streams[it]!!.size }
            // A source whose front is exhausted but that CAN still fetch more bounds the merge.
            val blocked = sources.filter { cursor[it]!! >= streams[it]!!.size && (feeds[it] ?: ProviderFeed()).hasMore }
            // Stop before emitting. An unfetched item from this source could outrank everything
            // buffered, so the caller must fetch the sources in needs and merge again.
            if (blocked.isNotEmpty()) {
                needs = blocked.toSet()
                break
            }
            if (available.isEmpty()) break

            val pick = if (sort == UnifiedSort.RELEVANCE) {
                // minBy keeps the first minimum, so a tie goes to MODRINTH.
                available.minBy { emitted[it]!! }                               // gap-following: the thinner side keeps pace
            } else {
                // For equal keys the lower ordinal ranks higher. A null key sorts below any value.
                available.maxWith(
                    compareBy<UnifiedSource> { sortKey(streams[it]!![cursor[it]!!], sort) }.thenByDescending { it.ordinal },
                )
            }
            val item = streams[pick]!![cursor[pick]!!]
            cursor[pick] = cursor[pick]!! + 1
            // A twin does not count toward its own source's emitted total.
            emitted[pick] = emitted[pick]!! + 1
            consumed += item.key

            // Same project surfaced by the other provider? Emit one merged cross-linked card.
            val twin = when (pick) {
                // The whole other stream is searched, not just its front. Each stream holds only
                // its own provider's side, so the !! holds.
                UnifiedSource.MODRINTH -> streams[UnifiedSource.CURSEFORGE]!!.firstOrNull {
                    it.key !in consumed && sameProject(item.modrinth!!, it.curseforge!!, sourceUrls[item.modrinth.projectId])
                }
                UnifiedSource.CURSEFORGE -> streams[UnifiedSource.MODRINTH]!!.firstOrNull {
                    it.key !in consumed && sameProject(it.modrinth!!, item.curseforge!!, sourceUrls[it.modrinth.projectId])
                }
            }
            if (twin != null) {
                consumed += twin.key
                out += UnifiedHit(
                    modrinth = item.modrinth ?: twin.modrinth,
                    curseforge = item.curseforge ?: twin.curseforge,
                )
            } else {
                out += item
            }
        }
        // needs is empty when the limit was reached or every source is exhausted.
        return UnifiedMerge(out, needs)
    }
}
