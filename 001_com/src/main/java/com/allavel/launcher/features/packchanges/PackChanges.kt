package com.allavel.launcher.features.packchanges

import com.allavel.launcher.content.ContentIdentity
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProviderRef
import com.allavel.launcher.core.modrinth.ModrinthClient

// Diff between two pack snapshots. No IO here: callers hand in the data.
// Entries are matched by project id when the entry carries one, by base name
// otherwise. There is no semantic version comparison; "updated" means only
// "the sha1 differs".
object PackChanges {

    private val FOLDERS = listOf("mods", "resourcepacks", "shaderpacks")

    /**
     * Only files inside one of the three folders count, so a bare "mods" with no slash, or a
     * root-level file, gives null. Backslashes are accepted so "mods\a.jar" gives "mods".
     */
    fun folderOf(path: String): String? {
        val normalized = path.replace('\\', '/')
        val top = normalized.substringBefore('/')
        return top.takeIf { it in FOLDERS && '/' in normalized }
    }

    /**
     * The lazy group stops at the first separator followed by an optional "v" and a digit, e.g.
     * "sodium-fabric-0.5.8" gives "sodium-fabric".
     */
    private val VERSION_TAIL = Regex("^(.*?)[-_+ ]v?\\d.*$")

    // Join key. Project ids win. Names get their "-1.2.3" tail stripped so a
    // version bump shows as an update instead of an unrelated delete+add.
    // A strip that would leave under 3 chars is rejected and the whole name
    // is used instead.
    fun matchKey(e: PackEntry): String {
        // A project id is used as is, with no folder prefix.
        e.project?.let { return it }
        val stem = e.path.replace('\\', '/')
            .substringAfterLast('/')
            .removeSuffix(".disabled")
            .substringBeforeLast('.')
            .lowercase()
        // For example, "ab-1.0" would strip to "ab", which is under 3 chars, so "ab-1.0" stays the
        // key.
        val base = VERSION_TAIL.find(stem)?.groupValues?.get(1)
            ?.takeIf { it.length >= 3 }
            ?: stem
        return "${folderOf(e.path)}:$base"
    }

    fun summarize(
        pack: String,
        fromVersion: String?,
        toVersion: String,
        before: List<PackEntry>,
        after: List<PackEntry>,
        at: Long,
        // Resolves a sha1 to its provider identity; none by default.
        identity: (String) -> ContentIdentity? = { null },
    ): PackChangeSummary {
        // Entries outside the known folders are dropped. When several entries share a key, only
        // the first is compared and the rest are ignored.
        val old = before.filter { folderOf(it.path) != null }.groupBy(::matchKey)
        val new = after.filter { folderOf(it.path) != null }.groupBy(::matchKey)

        val added = (new.keys - old.keys).map { summarizeItem(identity, null, new.getValue(it).first()) }
        val removed = (old.keys - new.keys).map { summarizeItem(identity, old.getValue(it).first(), null) }
        val updated = (new.keys intersect old.keys).mapNotNull { k ->
            val a = old.getValue(k).first()
            val b = new.getValue(k).first()
            // Hex digests may differ only in case, so they are compared ignoring case.
            if (a.sha1.equals(b.sha1, ignoreCase = true)) null
            else summarizeItem(identity, a, b)
        }

        // Items are sorted by folder in FOLDERS order, then by title ignoring case.
        val order = compareBy<ChangedItem>({ FOLDERS.indexOf(it.folder) }, { it.title.lowercase() })
        return PackChangeSummary(
            pack = pack, fromVersion = fromVersion, toVersion = toVersion, at = at,
            added = added.sortedWith(order),
            removed = removed.sortedWith(order),
            updated = updated.sortedWith(order),
        )
    }

    // Prefers the provider named by the row's pinned project, then falls back
    // to every provider in order.
    private fun ref(id: ContentIdentity?, project: String?): Pair<ContentProvider, ProviderRef>? {
        id ?: return null
        val pinned = project?.substringBefore(':')
            ?.let { raw -> ContentProvider.entries.firstOrNull { it.name == raw } }
        // The pinned provider may appear twice in this list, which only repeats a lookup.
        return (listOfNotNull(pinned) + ContentProvider.entries)
            .firstNotNullOfOrNull { p -> id.ref(p)?.let { p to it } }
    }

    // Builds a per-provider changelog url; anything that isn't https is dropped.
    private fun changelogUrl(provider: ContentProvider, ref: ProviderRef, path: String): String? {
        val url = when (provider) {
            ContentProvider.MODRINTH -> {
                val kind = when (folderOf(path)) {
                    "resourcepacks" -> "resourcepack"
                    "shaderpacks" -> "shader"
                    else -> "mod"
                }
                "${ModrinthClient.projectUrl(kind, ref.slug ?: ref.projectId)}/version/${ref.versionId}"
            }
            ContentProvider.CURSEFORGE ->
                ref.websiteUrl?.takeIf { it.startsWith("https://") }?.trimEnd('/')
                    ?.run { "$this/files/${ref.versionId}" }
        }
        // Modrinth urls are checked here too, not just CurseForge.
        return url?.takeIf { it.startsWith("https://") }
    }

    private fun fileName(path: String) = path.replace('\\', '/').substringAfterLast('/').removeSuffix(".disabled")
    private fun fileTitle(path: String) = fileName(path).substringBeforeLast('.')

    private fun summarizeItem(identity: (String) -> ContentIdentity?, from: PackEntry?, to: PackEntry?): ChangedItem {
        // Every caller passes at least one side. The folder check below holds because summarize
        // filtered out entries with no folder.
        val main = (to ?: from)!!
        val fromRef = from?.let { ref(identity(it.sha1), it.project) }
        val toRef = to?.let { ref(identity(it.sha1), it.project) }
        val title = toRef?.second?.title?.takeIf { it.isNotBlank() }
            ?: fromRef?.second?.title?.takeIf { it.isNotBlank() }
            ?: main.title?.takeIf { it.isNotBlank() }
            ?: fileTitle(main.path)
        return ChangedItem(
            title = title,
            folder = folderOf(main.path)!!,
            fromVersion = from?.let { fromRef?.second?.versionNumber?.takeIf(String::isNotBlank) ?: fileName(it.path) },
            toVersion = to?.let { toRef?.second?.versionNumber?.takeIf(String::isNotBlank) ?: fileName(it.path) },
            changelogUrl = toRef?.let { (p, r) -> changelogUrl(p, r, main.path) },
        )
    }
}
