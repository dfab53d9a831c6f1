package com.allavel.launcher.features.servers.recommend

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.join.JoinRules
import com.allavel.launcher.i18n.Language
import java.util.Locale
import kotlin.math.log10

/**
 * Ranks the public server catalogue for a player from *their* library. Pure: it scores a
 * candidate against a [PlayerProfile] and touches no IO — the caller fetches the catalogue and
 * the live status.
 */
object ServerRecommender {

    /**
     * Countries whose servers are assumed to speak Spanish when the listing declares no language.
     * A country guess only ever earns the smaller "probably Spanish" weight.
     */
    val SPANISH_COUNTRIES: Set<String> = setOf(
        "ES", "MX", "AR", "CO", "CL", "PE", "VE", "UY", "EC", "BO", "PY",
        "CR", "PA", "DO", "GT", "HN", "SV", "NI", "CU", "PR",
    )

    /**
     * The top [limit] recommendations. Servers that can't be recommended are dropped.
     */
    fun rank(
        candidates: List<ServerListing>,
        profile: PlayerProfile,
        language: Language,
        limit: Int = 12,
        now: Long = System.currentTimeMillis(),
    ): List<Recommendation> = candidates
        .distinctBy { it.key }
        .mapNotNull { score(it, profile, language, now) }
        .sortedWith(compareByDescending<Recommendation> { it.score }.thenBy { it.listing.key })
        .take(limit)

    /**
     * The recommendation for one server, or null when the server can't be recommended:
     * it is offline, has no address, is unsupported, or earns no reason at all.
     */
    fun score(
        listing: ServerListing,
        profile: PlayerProfile,
        language: Language,
        now: Long = System.currentTimeMillis(),
    ): Recommendation? {
        // An unknown online state (null) is still scored; only an explicit false drops the server.
        if (listing.online == false || listing.address == null) return null

        val reasons = mutableListOf<RecommendationReason>()
        var score = 0.0

        // 1. Does the server accept a client the player already has?
        when (val req = listing.requirement) {
            // Sealed hierarchy, handled exhaustively.
            is JoinRequirement.Unsupported -> return null

            is JoinRequirement.Modpack -> {
                // Only Modrinth packs can match by project id.
                val sameProject = profile.instances.any {
                    it.modpack?.provider == ContentProvider.MODRINTH && it.modpack?.projectId == req.projectId
                }
                when {
                    // Checked before sameProject, so an exact install earns 100, not 30.
                    req.versionId in profile.installedModpackVersions -> {
                        score += 100.0
                        reasons += RecommendationReason.HaveModpack(req.projectName, exactVersion = true)
                    }
                    sameProject -> {
                        // Same pack, a different version.
                        score += 30.0
                        reasons += RecommendationReason.HaveModpack(req.projectName, exactVersion = false)
                    }
                }
            }

            is JoinRequirement.Game -> {
                // Of several compatible instances, the most used one supplies the weight bonus.
                val instance = JoinRules.compatible(profile.instances, req, req.versions).maxByOrNull { profile.weight(it, now) }
                if (instance != null) {
                    // With a version list, unmodded, and weight 2: 100 + 2 * 5 = 110.
                    score += when {
                        req.modded -> 50.0
                        req.versions.isEmpty() -> 40.0 // no version restriction
                        else -> 100.0
                    } + profile.weight(instance, now) * 5
                    reasons += RecommendationReason.HaveInstance(instance.minecraftVersion, instance.loader)
                } else {
                    // No ready instance: a supported version the player plays often still counts.
                    val played = req.versions
                        .filter { it in profile.versionWeight }
                        .maxByOrNull { profile.versionWeight.getValue(it) }
                    if (played != null) {
                        // A version weight of 4 gives 20 + 4 * 3 = 32.
                        score += 20 + profile.versionWeight.getValue(played) * 3.0
                        reasons += RecommendationReason.PlaysVersion(played)
                    }
                }
            }
        }

        // 2. Does the server speak the player's language? Exact declarations beat country guesses.
        val declared = language.tag in listing.languages
        // Guessing applies only when no languages are declared at all; the country match ignores
        // case.
        val guessed = !declared && listing.languages.isEmpty() && language == Language.ES &&
            listing.country?.uppercase(Locale.ROOT) in SPANISH_COUNTRIES
        if (declared || guessed) {
            score += when {
                // English earns 10 whether or not other languages are also listed.
                language == Language.EN -> 10.0
                declared -> 30.0
                else -> 20.0
            }
            reasons += RecommendationReason.SpeaksLanguage(language, byCountry = guessed)
        }

        // 3. Tie-breaker: a live, populated community wins over an empty twin.
        if (reasons.isEmpty()) return null
        // An unknown player count counts as zero.
        val players = listing.playersOnline ?: 0
        // Logarithmic: 0 players add 0, 9 add 8, 99 add 16, so big servers cannot drown out a real
        // match.
        score += 8.0 * log10(players + 1.0)
        // Added only after the empty-reasons check, so popularity alone never makes a
        // recommendation.
        if (players >= 50) reasons += RecommendationReason.Popular(players)

        return Recommendation(listing, score, reasons)
    }
}
