package com.allavel.launcher.features.safety

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.IdentityDocument
import com.allavel.launcher.content.ProviderRef

/**
 * Pure identity-match logic: given the content identity index and a scanned jar, does the jar hash
 * match a manifest record, and if so how?
 *
 * No clocks, no counters: whether a lookup is still pending is the caller's concern, passed in as a
 * predicate, so this stays a small function of the scan alone.
 */
object VerifiedSource {

    /** Lowercased provider file name → (provider, ref); the first provider in entry order wins. */
    fun namesOf(doc: IdentityDocument): Map<String, Pair<ContentProvider, ProviderRef>> {
        val out = HashMap<String, Pair<ContentProvider, ProviderRef>>()
        for (rec in doc.files.values) {
            for (provider in ContentProvider.entries) {
                val ref = rec.ref(provider) ?: continue
                if (ref.fileName.isNotBlank()) {
                    // putIfAbsent keeps the first record and provider seen for a name. Keys are
                    // lowercased to match the lookup in of().
                    out.putIfAbsent(ref.fileName.lowercase(), provider to ref)
                }
            }
        }
        return out
    }

    /**
     * Classify [file]; null = inconclusive (no SHA-1). [recentlyUnknown] answers "did a lookup
     * for this hash recently come back unknown", per provider — only once every provider has
     * reported it unknown does the verdict fall back to the name match.
     */
    fun of(
        file: ContentFile,
        names: Map<String, Pair<ContentProvider, ProviderRef>>,
        recentlyUnknown: (ContentProvider, String) -> Boolean,
    ): SourceVerdict? {
        // Without a SHA-1 the result is inconclusive, even if a provider match is set.
        val sha1 = file.sha1 ?: return null
        // A hash match from either provider decides at once, before any pending check or name
        // fallback. Modrinth is checked first, so a file matched by both is reported as Modrinth.
        file.match?.let { return SourceVerdict.Verified(ContentProvider.MODRINTH) }
        file.curseforge?.let { return SourceVerdict.Verified(ContentProvider.CURSEFORGE) }

        // Differentiate "not yet verified" from "checked and nobody knows it": while a lookup for
        // this hash is still unanswered from any provider's perspective, the verdict is not in yet.
        if (!ContentProvider.entries.all { recentlyUnknown(it, sha1) }) {
            return SourceVerdict.Pending
        }

        // Reached only once every provider reports the hash unknown. A name that matches a record
        // with an unknown hash counts as Modified, not Unverified.
        val named = names[file.baseName.lowercase()]
        return if (named != null) {
            val (provider, ref) = named
            SourceVerdict.Modified(provider, ref)
        } else {
            SourceVerdict.Unverified
        }
    }

    fun providerName(p: ContentProvider): String = when (p) {
        ContentProvider.MODRINTH -> "Modrinth"
        ContentProvider.CURSEFORGE -> "CurseForge"
    }
}
