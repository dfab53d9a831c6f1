package com.allavel.launcher.features.safety

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.IdentityDocument
import com.allavel.launcher.content.ProviderRef
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.allavel.launcher.features.discover.ui.Pill
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.Tooltip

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

/** Pure: draws a verdict chip, or nothing when there's no definitive answer to show. */
@Composable
fun SourceBadge(verdict: SourceVerdict?, modifier: Modifier = Modifier) {
    when (val v = verdict) {
        is SourceVerdict.Verified -> {
            val provider = VerifiedSource.providerName(v.provider)
            Tooltip(VerifiedSourceStrings.verifiedHint(provider)) {
                Pill(VerifiedSourceStrings.verified(provider), modifier, Icons.Outlined.Verified)
            }
        }
        is SourceVerdict.Modified -> {
            // A blank title falls back to the file name, so the hint always names the original.
            val title = v.original.title.ifBlank { v.original.fileName }
            val provider = VerifiedSource.providerName(v.provider)
            Tooltip(VerifiedSourceStrings.modifiedHint(title, provider)) {
                Pill(
                    VerifiedSourceStrings.modified(),
                    modifier,
                    Icons.Outlined.ReportProblem,
                )
            }
        }
        // Unverified has no provider to name, so its hint takes no arguments.
        SourceVerdict.Unverified ->
            Tooltip(VerifiedSourceStrings.unverifiedHint()) {
                Pill(VerifiedSourceStrings.unverified(), modifier, Icons.Outlined.ReportProblem)
            }
        // No chip while the check is pending or absent; only a definitive verdict gets a badge.
        SourceVerdict.Pending, null -> Unit
    }
}
