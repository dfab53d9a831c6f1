package com.allavel.launcher.features.ratings

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pure rules for Ratings & Tips.
 */
object RatingsRules {
    /** The smallest average a "works on" entry needs to be shown. */
    const val WORKS_ON_MIN_AVERAGE = 3.5

    /** Maximum tip length, in codepoints. */
    const val TIP_MAX = 280

    /** A tip id is a lowercase UUID. */
    val TIP_ID: Regex =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /**
     * Only lowercase hex matches here. An uppercase sha1 would be rejected.
     */
    private val SHA1 = Regex("^[0-9a-f]{40}$")

    /** Reasons a tip can be reported for. */
    val REPORT_REASONS: List<String> = listOf("spam", "offensive", "misleading", "other")

    /** Entries whose average reaches [WORKS_ON_MIN_AVERAGE], at most [max] of them. */
    fun worksOn(summary: RatingSummary, max: Int = 6): List<WorksOn> =
        summary.worksOn.filter { it.average >= WORKS_ON_MIN_AVERAGE }.take(max)

    /** Length of a tip in codepoints. */
    fun tipLength(tip: String): Int = tip.codePointCount(0, tip.length)

    /**
     * Resolve the project file in each installed instance into what would be
     * submitted, keeping one copy per Minecraft version, loader and sha1.
     */
    fun installedCopies(
        target: RatingTarget,
        instances: List<Instance>,
        files: (Instance) -> List<ContentFile>,
    ): List<InstalledCopy> =
        instances
            .sortedByDescending { it.lastPlayed }
            .mapNotNull { instance ->
                val file =
                    files(instance).firstOrNull { file ->
                        file.ref(target.provider)?.projectId == target.projectId
                    } ?: return@mapNotNull null

                // Instances are sorted most recently played first, so distinctBy keeps that
                // instance for each version, loader and sha1. Lowercasing the sha1 lets case
                // variants collapse into one copy and lets them pass the lowercase SHA1 check in
                // body.
                InstalledCopy(
                    instance.name,
                    instance.minecraftVersion,
                    instance.loader,
                    file.sha1?.lowercase(),
                    file.fingerprint ?: file.identity?.fingerprint,
                )
            }
            .distinctBy { Triple(it.mcVersion, it.loader, it.sha1) }

    /**
     * The request body for one rating. Without an installed copy the identity
     * fields are omitted.
     */
    fun body(target: RatingTarget, input: RatingInput): JsonObject =
        buildJsonObject {
            // Throws IllegalArgumentException for stars such as 0 or 6, so no body is returned.
            require(input.stars in 1..5) { "Stars must be 1-5" }
            put("stars", input.stars)
            input.installed?.let { installed ->
                put("mc_version", installed.mcVersion)
                put("loader", installed.loader.id)
                installed.sha1?.let {
                    // A sha1 is sent only for Modrinth targets and only when it is exactly 40
                    // lowercase hex digits. Otherwise it is dropped without error.
                    if (target.provider == ContentProvider.MODRINTH && SHA1.matches(it)) {
                        put("sha1", it)
                    }
                }
                installed.fingerprint?.let {
                    // A fingerprint is sent only for CurseForge targets. For other providers it is
                    // ignored.
                    if (target.provider == ContentProvider.CURSEFORGE) put("fingerprint", it)
                }
            }

            // Blank means no tip; it is sent as an explicit null.
            val tip = input.tip?.trim()?.takeIf { it.isNotEmpty() }
            // The key is always present, so a missing tip is sent as null rather than left out.
            if (tip == null) put("tip", JsonNull) else put("tip", tip)
        }

    /**
     * The copy for a rejected reason. Null for anything unrecognised.
     */
    fun errorText(e: Throwable): UiText? =
        when ((e as? AllavelApiException)?.code) {
            "tip_too_long" -> UiText.of(RatingsStrings.errLong, TIP_MAX)
            "tip_contains_link" -> UiText.of(RatingsStrings.errLink)
            "tip_invalid_characters" -> UiText.of(RatingsStrings.errCharacters)
            "file_not_from_project" -> UiText.of(RatingsStrings.errFile)
            "tip_not_allowed" -> UiText.of(RatingsStrings.errWords)
            "rate_limited" -> UiText.of(RatingsStrings.errRate)
            else -> null
        }
}
