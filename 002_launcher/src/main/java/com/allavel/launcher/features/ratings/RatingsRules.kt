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
import java.util.Locale

/**
 * Business rules of community ratings, kept as pure functions shared by the
 * sheet, the summary and the submit payload.
 */
object RatingsRules {

    /**
     * Reported in the tip_too_long message. A tip's length comes from tipLength, so 280 means code
     * points, not UTF-16 units.
     */
    const val TIP_MAX = 280

    /** Minimum average for a used-on entry to be shown. */
    const val WORKS_ON_MIN_AVERAGE = 3.5

    // Lowercase UUID format of tip ids.
    val TIP_ID = Regex("""^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$""")

    /** Reasons that can be given when reporting a tip. */
    val REPORT_REASONS = listOf("spam", "offensive", "misleading", "other")

    /**
     * Only lowercase hex passes. installedCopies lowercases sha1 with Locale.ROOT, so an uppercase
     * hash still matches.
     */
    private val SHA1 = Regex("""^[0-9a-f]{40}$""")

    /** Used-on entries worth showing: reliable and in bounded number. */
    fun worksOn(summary: RatingSummary, max: Int = 6): List<WorksOn> =
        summary.worksOn.filter { it.average >= WORKS_ON_MIN_AVERAGE }.take(max)

    /**
     * Length in Unicode code points, so an emoji counts as a single
     * character instead of several UTF-16 units.
     */
    fun tipLength(tip: String): Int = tip.codePointCount(0, tip.length)

    /**
     * Installed copies of (provider, projectId) across the given instances,
     * most recently played first so that instance wins when several of them
     * share the same version, loader and hash.
     * Instances without a recorded last play count as never played.
     *
     * [files] resolves an instance's managed files.
     */
    fun installedCopies(
        target: RatingTarget,
        instances: List<Instance>,
        files: (Instance) -> List<ContentFile>,
    ): List<InstalledCopy> = instances
        .sortedByDescending { it.lastPlayedAt ?: 0L }
        .mapNotNull { instance ->
            val file = files(instance).firstOrNull { it.ref(target.provider)?.projectId == target.projectId }
                ?: return@mapNotNull null
            // distinctBy keeps the first copy for each (version, loader, sha1). After the
            // descending sort, that is the most recently played one. A null lastPlayedAt sorts as
            // 0, so it comes last. The fingerprint falls back to the file identity's fingerprint.
            InstalledCopy(
                instanceName = instance.name,
                mcVersion = instance.minecraftVersion,
                loader = instance.loader,
                sha1 = file.sha1?.lowercase(Locale.ROOT),
                fingerprint = file.fingerprint ?: file.identity?.fingerprint,
            )
        }
        .distinctBy { Triple(it.mcVersion, it.loader, it.sha1) }

    /** POST payload: always carries stars, fixes the hash provider to the rated one. */
    fun body(target: RatingTarget, input: RatingInput): JsonObject {
        // Zero or 6 stars throws IllegalArgumentException before any JSON is built.
        require(input.stars in 1..5) { "Stars must be 1-5" }
        return buildJsonObject {
            put("stars", input.stars)
            // Without an installed copy, no version, loader or hash fields are sent at all.
            input.installed?.let { copy ->
                put("mc_version", copy.mcVersion)
                put("loader", copy.loader.id)
                // The sha1 is sent only for Modrinth targets and only when it is 40 lowercase hex
                // characters. Otherwise it is dropped and the rest of the payload still goes out.
                if (target.provider == ContentProvider.MODRINTH && copy.sha1 != null && SHA1.matches(copy.sha1)) {
                    put("sha1", copy.sha1)
                }
                if (target.provider == ContentProvider.CURSEFORGE && copy.fingerprint != null) {
                    put("fingerprint", copy.fingerprint)
                }
            }
            // A blank or whitespace-only tip becomes null. The "tip" key is always present, for
            // example "  " gives "tip": null.
            val tip = input.tip?.trim()?.takeIf { it.isNotEmpty() }
            if (tip == null) put("tip", JsonNull) else put("tip", tip)
        }
    }

    /**
     * User-facing text for the known API error codes; null for any other
     * error or code.
     */
    fun errorText(e: Throwable): UiText? {
        // Exceptions that are not API errors give null, so the caller chooses its own text.
        if (e !is AllavelApiException) return null
        return when (e.code) {
            "tip_contains_link" -> UiText.of(RatingsStrings.errLink)
            "tip_not_allowed" -> UiText.of(RatingsStrings.errWords)
            "tip_too_long" -> UiText.of(RatingsStrings.errLong, TIP_MAX)
            "tip_invalid_characters" -> UiText.of(RatingsStrings.errCharacters)
            "file_not_from_project" -> UiText.of(RatingsStrings.errFile)
            "rate_limited" -> UiText.of(RatingsStrings.errRate)
            else -> null
        }
    }
}
