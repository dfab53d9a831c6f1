package com.allavel.launcher.features.trending

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProjectType
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.IsoFields
import kotlin.text.Regex

/**
 * The pure rules of trending: how a week is named, how a privacy ticket is
 * derived, how a project maps to a public kind, and the bounded queue.
 */
object TrendingRules {

    /** The ISO week-based year and week of [date], as "year-Wweek". */
    fun week(date: LocalDate = LocalDate.now(ZoneOffset.UTC)): String =
        "%d-W%02d".format(
            date.get(IsoFields.WEEK_BASED_YEAR),
            date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR),
        )

    /**
     * A declared install, as a lowercase hex sha256 of this install, this week,
     * the provider and the project.
     */
    fun ticket(installId: String, week: String, install: TrendingInstall): String {
        // Fields are joined by colons and the provider is lowercased, so one install, week and
        // project always give the same ticket, and a new week gives a different one.
        val raw = "$installId:$week:${install.provider.name.lowercase()}:${install.projectId}"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        // Each byte is padded to two digits, so the result is always 64 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** The public kind of a project type, or null for types without one. */
    fun typeOf(type: ProjectType): String? = when (type) {
        ProjectType.MOD -> "mod"
        ProjectType.MODPACK -> "modpack"
        ProjectType.RESOURCE_PACK -> "resourcepack"
        ProjectType.SHADER -> "shader"
        else -> null
    }

    /** Whether [id] has the shape of the provider's own project id. */
    fun validId(provider: ContentProvider, id: String): Boolean = when (provider) {
        // Exactly eight letters or digits.
        ContentProvider.MODRINTH -> Regex("^[A-Za-z0-9]{8}$").matches(id)
        // A positive decimal with no leading zero and at most ten digits, so "0" and "007" are
        // rejected.
        ContentProvider.CURSEFORGE -> Regex("^[1-9][0-9]{0,9}$").matches(id)
    }

    /**
     * The bounded queue: only installs with a valid id are added, duplicates are
     * removed and the oldest entries are dropped beyond [MAX_PENDING].
     */
    fun enqueue(
        pending: List<TrendingInstall>,
        add: List<TrendingInstall>,
    ): List<TrendingInstall> =
        (pending + add.filter { validId(it.provider, it.projectId) })
            .distinct()
            .takeLast(MAX_PENDING)

    /** The largest batch size. */
    const val MAX_BATCH = 50

    /** The most the queue may hold. */
    const val MAX_PENDING = 200
}
