package com.allavel.launcher.features.packauthor

import com.allavel.launcher.features.modpacks.install.PackPaths
import com.allavel.launcher.features.sharedinstances.SharedRules
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.Tr

/**
 * Pure pack-to-pack comparison and CHANGELOG text generation: a
 * deterministic join of two in-memory file lists.
 */
object PackChangelog {

    /** One row of the comparison. [from] is null for an added mod. */
    data class Change(
        val title: String,
        /** e.g. `MODRINTH:<id>` / `CURSEFORGE:<id>`, or null. */
        val project: String?,
        val from: String?,
        val to: String?,
    )

    data class Changes(
        val added: List<Change>,
        val removed: List<Change>,
        val updated: List<Change>,
        /** Old and new game version, only when they differ. */
        val game: Pair<String, String>?,
        /** Non-mod files that differ. Listed by count only. */
        val otherFiles: Int,
    ) { val isEmpty get() = added.isEmpty() && removed.isEmpty() && updated.isEmpty() && game == null && otherFiles == 0 }

    fun compare(from: PackVersionFiles, to: PackVersionFiles): Changes {
        val oldMods = mods(from)
        val newMods = mods(to)

        val added = newMods.filterKeys { it !in oldMods }.values.toMutableList()
        var removed = oldMods.filterKeys { it !in newMods }.values.toMutableList()
        // A mod counts as updated only when its key is on both sides and the sha1 differs. A
        // byte-identical file under the same key is left out entirely.
        var updated = newMods.filter { (k, f) -> oldMods[k]?.let { orig -> orig.sha1 != f.sha1 } == true }
            .map { (k, f) -> oldMods.getValue(k) to f }.toMutableList()

        // A replaced dependency keeps its project but changes its filename, so
        // paths never match: pair it by project rather than rendering it as a
        // mod disappearing and one appearing.
        for (na in added.toList()) {
            val project = na.project ?: continue
            // Takes the first removed mod from the same project and pulls it out of removed, so
            // each old mod pairs with at most one new one. Mods with a null project never pair.
            val oa = removed.firstOrNull { it.project == project } ?: continue
            removed.remove(oa); added.remove(na); updated.add(oa to na)
        }

        val oldOthers = others(from)
        val newOthers = others(to)
        // Uses the union of keys, so a file on only one side also counts, because null never
        // equals a hash.
        val otherFiles = (oldOthers.keys + newOthers.keys).count { oldOthers[it] != newOthers[it] }

        // Each list is sorted by title so the output does not depend on the order of the input
        // files.
        return Changes(
            added = added.map { Change(titleOf(it), it.project, null, versionOf(it.path)) }
                .sortedBy { it.title },
            removed = removed.map { Change(titleOf(it), it.project, versionOf(it.path), null) }
                .sortedBy { it.title },
            updated = updated.map { (o, n) ->
                Change(titleOf(n), n.project ?: o.project, versionOf(o.path), versionOf(n.path))
            }.sortedBy { it.title },
            game = (from.game to to.game).takeIf { it.first != it.second },
            otherFiles = otherFiles,
        )
    }

    /**
     * Renders [changes] as a Markdown changelog; labels are resolved in [language].
     */
    fun markdown(
        title: String,
        from: PackVersionFiles,
        to: PackVersionFiles,
        language: Language,
        changes: Changes = compare(from, to),
    ): String = buildString {
        fun t(tr: Tr, vararg args: Any): String = tr.resolve(language, *args)

        fun section(heading: String, items: List<Change>, line: (Change) -> String) {
            if (items.isEmpty()) return
            appendLine("### $heading (${items.size})")
            items.forEach { appendLine("- " + line(it)) }
            appendLine()
        }

        appendLine("## ${title.trim().ifBlank { "Pack" }} ${to.label}")
        appendLine()
        appendLine(t(PackAuthorStrings.changelogSince, from.label))
        appendLine()
        changes.game?.let { (a, b) ->
            appendLine("- " + t(PackAuthorStrings.changelogGame, a, b)); appendLine()
        }

        section(t(PackAuthorStrings.changelogAdded), changes.added) { c -> link(c) + (c.to?.let { v -> " $v" } ?: "") }
        section(t(PackAuthorStrings.changelogUpdated), changes.updated) { c ->
            link(c) + if (c.from != null && c.to != null && c.from != c.to) " ${c.from} → ${c.to}" else ""
        }
        section(t(PackAuthorStrings.changelogRemoved), changes.removed) { c -> link(c) }
        if (changes.otherFiles > 0) {
            appendLine(t(PackAuthorStrings.changelogOtherFiles, changes.otherFiles)); appendLine()
        }
        if (changes.isEmpty) {
            appendLine(t(PackAuthorStrings.changelogNoChanges)); appendLine()
        }
    }.trimEnd() + "\n"

    internal fun link(c: Change): String {
        val name = escape(c.title)
        val url = projectUrl(c.project) ?: return name
        return "[$name]($url)"
    }

    /**
     * Links only Modrinth and CurseForge projects; anything else yields null
     * and renders as plain text.
     */
    fun projectUrl(project: String?): String? {
        if (project == null) return null
        val id = project.substringAfter(':').takeIf { PROJECT_ID.matches(it) } ?: return null
        return when {
            project.startsWith("MODRINTH:") -> "https://modrinth.com/project/$id"
            project.startsWith("CURSEFORGE:") -> "https://www.curseforge.com/projects/$id"
            else -> null
        }
    }

    /** Matches a version such as `2.1.0+1.21` or a prerelease such as `1.2.0-rc.1` at the end of the file name. */
    fun versionOf(path: String): String? = VERSION.find(baseName(path))?.groupValues?.get(1)

    private val PROJECT_ID = Regex("^[A-Za-z0-9]{1,32}\$")

    /** Escapes Markdown so pack-file text renders literally. */
    internal fun escape(text: String): String =
        text.replace('\n', ' ').replace(MARKDOWN, "\\\\$1")

    /**
     * The backslash is escaped too, so the added escapes cannot combine with backslashes already
     * in the title.
     */
    private val MARKDOWN = Regex("([\\\\`*_\\[\\]()#<>|])")

    /**
     * Needs at least one dot. `mod-0.5.8+mc1.20.1` yields `0.5.8+mc1.20.1`, while `mod-2` yields
     * null.
     */
    private val VERSION = Regex("(?:^|[-_ +])v?(\\d+(?:\\.\\d+)+[\\w.+-]*)$")

    private fun mods(v: PackVersionFiles) = v.files.filter { SharedRules.isMod(it.path) }.associateBy { key(it.path) }

    private fun others(v: PackVersionFiles) = v.files.filterNot { SharedRules.isMod(it.path) }.associate { key(it.path) to it.sha1 }

    /**
     * Strips `.disabled` so that toggling a mod keeps the same key instead of showing as a removal
     * plus an addition.
     */
    private fun key(path: String) = (PackPaths.key(path) ?: path.lowercase()).removeSuffix(".disabled")

    private fun titleOf(e: PackEntry) = e.title?.takeIf { it.isNotBlank() } ?: baseName(e.path)

    /**
     * `.disabled` comes off before `.jar`, matching names like `x.jar.disabled`.
     */
    private fun baseName(path: String) = path.substringAfterLast('/').removeSuffix(".disabled").removeSuffix(".jar")
}
