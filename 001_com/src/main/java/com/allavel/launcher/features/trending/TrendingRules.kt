package com.allavel.launcher.features.trending

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProjectType
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.IsoFields

/** Pure rules for the weekly trending aggregate. */
object TrendingRules {

    fun week(date: LocalDate = LocalDate.now(ZoneOffset.UTC)): String {
        val week = date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
        // Week-based year, not calendar year: days near a year boundary can fall in another year's
        // week.
        val year = date.get(IsoFields.WEEK_BASED_YEAR)
        return "%d-W%02d".format(year, week)
    }

    /** Anonymous dedupe ticket: SHA-256 hex of install id, week, provider and project. */
    fun ticket(installId: String, week: String, install: TrendingInstall): String {
        // Identical inputs always yield the same 64-character hex ticket.
        val raw = "$installId:$week:${install.provider.name.lowercase()}:${install.projectId}"
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Other project types yield null.
     */
    fun typeOf(type: ProjectType): String? = when (type) {
        ProjectType.MOD -> "mod"
        ProjectType.MODPACK -> "modpack"
        ProjectType.RESOURCE_PACK -> "resourcepack"
        ProjectType.SHADER -> "shader"
        else -> null
    }

    fun validId(provider: ContentProvider, id: String): Boolean = when (provider) {
        ContentProvider.MODRINTH -> id.matches(Regex("^[A-Za-z0-9]{8}$"))
        ContentProvider.CURSEFORGE -> id.matches(Regex("^[1-9][0-9]{0,9}$"))
    }

    /** Bound the local FIFO of pending installs. */
    const val MAX_PENDING = 200
    const val MAX_BATCH = 50

    /**
     * Only added entries are validated; distinct keeps first occurrences, then takeLast drops the
     * oldest beyond MAX_PENDING.
     */
    fun enqueue(pending: List<TrendingInstall>, add: List<TrendingInstall>): List<TrendingInstall> =
        (pending + add.filter { validId(it.provider, it.projectId) })
            .distinct().takeLast(MAX_PENDING)
}
