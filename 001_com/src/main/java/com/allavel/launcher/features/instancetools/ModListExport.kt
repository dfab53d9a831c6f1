package com.allavel.launcher.features.instancetools

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ProviderRef
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.Tr
import java.net.URI

/** Turns a scanned content list into an exportable mod list.
 *  Each installed file resolves to the best available source link — Modrinth
 *  when [ContentFile.match] is set, CurseForge when [ContentFile.curseforge]
 *  is set, otherwise the plain file name — and is rendered as plain text,
 *  Markdown, or a standalone HTML page. Labels come from the locale tables
 *  ([InstanceToolsStrings]). */
object ModListExport {

    /** The exportable entries for [files], restricted to [kinds] and sorted by
     *  kind then name. */
    fun entries(files: List<ContentFile>, kinds: Set<ContentKind>): List<ModListEntry> {
        // Kind order is the enum's declaration order. Names compare case-sensitively, so "Zeta"
        // sorts before "alpha".
        return files
            .filter { it.kind in kinds }
            .map { file ->
                val ref = file.match ?: file.curseforge
                ModListEntry(
                    kind = file.kind,
                    name = ref?.title?.takeIf { it.isNotBlank() } ?: file.displayName,
                    version = ref?.versionNumber.orEmpty(),
                    url = sourceUrl(file),
                    fileName = file.baseName,
                    enabled = file.enabled,
                )
            }
            .sortedWith(compareBy<ModListEntry> { it.kind }.thenBy { it.name })
    }

    /**
     * An `https` URL for [file]'s source page, or null when nothing resolvable
     * is known. Prefers Modrinth and falls back to CurseForge. Modrinth slug/id
     * are whitelisted and CurseForge website hosts pinned before building
     * anything, and output is rebuilt from validated parts.
     */
    fun sourceUrl(file: ContentFile): String? {
        // A Modrinth match whose slug and id both fail validation falls through to CurseForge
        // instead of returning null.
        file.match?.let { ref -> modrinthUrl(file.kind, ref)?.let { return it } }
        return file.curseforge?.let { ref -> curseForgeUrl(file.kind, ref) }
    }

    /** Modrinth project page, e.g. `https://modrinth.com/mod/sodium`. Prefers
     *  the slug; falls back to the project id. */
    internal fun modrinthUrl(kind: ContentKind, ref: ProviderRef): String? {
        // The slug wins over the project id. ID allows no '-', '_' or '.'.
        val id = ref.slug?.takeIf(SLUG::matches)
            ?: ref.projectId.takeIf(ID::matches)
            ?: return null
        // This when has no else branch, so adding a content kind forces a new URL segment here and
        // in curseForgeUrl and kindTitle.
        val segment = when (kind) {
            ContentKind.MODS -> "mod"
            ContentKind.RESOURCE_PACKS -> "resourcepack"
            ContentKind.SHADERS -> "shader"
        }
        return "https://modrinth.com/$segment/$id"
    }

    /** CurseForge page. Prefers [ProviderRef.websiteUrl] when it is a clean
     *  `https://<curseforge host>/<segments>` link, rebuilt from host and path;
     *  otherwise a slug URL to the kind's section, e.g.
     *  `https://www.curseforge.com/minecraft/shaders/distant-horizons`. */
    internal fun curseForgeUrl(kind: ContentKind, ref: ProviderRef): String? {
        ref.websiteUrl?.let { raw ->
            val uri = runCatching { URI(raw) }.getOrNull()
            // A link with a query or fragment is rejected outright rather than stripped. An
            // unparsable URI or a null host fails the host check too.
            if (uri != null && uri.scheme == "https" && uri.host in CURSEFORGE_HOSTS &&
                uri.rawQuery == null && uri.rawFragment == null
            ) {
                // rawPath keeps percent-escapes, and '%' is not allowed in SLUG, so any encoded
                // segment rejects the link. The leading '/' yields an empty first segment, which
                // is allowed.
                val segments = uri.rawPath.orEmpty().split('/')
                if (segments.all { it.isEmpty() || SLUG.matches(it) }) {
                    // Rebuilding from host and path drops any userinfo or port the raw link
                    // carried.
                    return "https://${uri.host}${uri.rawPath.orEmpty()}"
                }
            }
        }
        // Reached when websiteUrl is absent or rejected. Without a valid slug there is no
        // CurseForge link at all.
        val slug = ref.slug?.takeIf(SLUG::matches) ?: return null
        val section = when (kind) {
            ContentKind.MODS -> "mc-mods"
            ContentKind.RESOURCE_PACKS -> "texture-packs"
            ContentKind.SHADERS -> "shaders"
        }
        return "https://www.curseforge.com/minecraft/$section/$slug"
    }

    private val CURSEFORGE_HOSTS = setOf("www.curseforge.com", "curseforge.com")

    /** The exported document as one string. */
    fun render(
        entries: List<ModListEntry>,
        format: ModListFormat,
        title: String,
        language: Language,
    ): String = when (format) {
        // The title is cleaned once, before any format-specific escaping. The 200-character clamp
        // therefore applies to the raw text, and escaping may lengthen it.
        ModListFormat.TEXT -> text(entries, clean(title), language)
        ModListFormat.MARKDOWN -> markdown(entries, clean(title), language)
        ModListFormat.HTML -> html(entries, clean(title), language)
    }

    /** Section heading for a content kind. */
    private fun kindTitle(kind: ContentKind): Tr = when (kind) {
        ContentKind.MODS -> InstanceToolsStrings.includeMods
        ContentKind.RESOURCE_PACKS -> InstanceToolsStrings.includeResourcePacks
        ContentKind.SHADERS -> InstanceToolsStrings.includeShaders
    }

    private fun text(entries: List<ModListEntry>, title: String, language: Language): String = buildString {
        appendLine(title)
        // groupBy keeps first-appearance order, so sections follow the kind-then-name order from
        // entries(). Unsorted input still gets one section per kind.
        for ((kind, group) in entries.groupBy(ModListEntry::kind)) {
            appendLine()
            appendLine("${kindTitle(kind).resolve(language)} (${group.size})")
            for (entry in group) {
                append("- ").append(clean(entry.name))
                if (entry.version.isNotBlank()) append(' ').append(clean(entry.version))
                append(" - ")
                // URLs are written without clean() because they are only built from validated
                // parts.
                append(entry.url ?: clean(entry.fileName))
                if (!entry.enabled) append(" [").append(InstanceToolsStrings.disabled.resolve(language)).append(']')
                appendLine()
            }
        }
    }

    private fun markdown(entries: List<ModListEntry>, title: String, language: Language): String = buildString {
        appendLine("# ${md(title)}")
        val header = listOf(
            InstanceToolsStrings.colName, InstanceToolsStrings.colVersion,
            InstanceToolsStrings.colSource, InstanceToolsStrings.colEnabled,
        ).joinToString(" | ", prefix = "| ", postfix = " |") { md(it.resolve(language)) }
        for ((kind, group) in entries.groupBy(ModListEntry::kind)) {
            appendLine()
            appendLine("## ${md(kindTitle(kind).resolve(language))} (${group.size})")
            appendLine()
            appendLine(header)
            // The separator row must match the four header columns.
            appendLine("|---|---|---|---|")
            for (entry in group) {
                val source = when (val url = entry.url) {
                    null -> md(clean(entry.fileName))
                    else -> "[${md(url.removePrefix("https://"))}](${mdUrl(url)})"
                }
                val enabledWord = if (entry.enabled) InstanceToolsStrings.yes else InstanceToolsStrings.no
                appendLine("| ${md(clean(entry.name))} | ${md(clean(entry.version))} | $source | ${md(enabledWord.resolve(language))} |")
            }
        }
    }

    private fun html(entries: List<ModListEntry>, title: String, language: Language): String = buildString {
        appendLine("<!DOCTYPE html>")
        appendLine("<html lang=\"${language.tag}\">")
        appendLine("<head>")
        appendLine("<meta charset=\"utf-8\">")
        appendLine("<title>${h(title)}</title>")
        appendLine("<style>body{font-family:system-ui,sans-serif;margin:2rem}" +
            "table{border-collapse:collapse;margin-bottom:1.5rem}" +
            "th,td{border:1px solid #ccc;padding:.3rem .6rem;text-align:left}" +
            "tr.off td{opacity:.6}</style>")
        appendLine("</head>")
        appendLine("<body>")
        appendLine("<h1>${h(title)}</h1>")
        for ((kind, group) in entries.groupBy(ModListEntry::kind)) {
            appendLine("<h2>${h(kindTitle(kind).resolve(language))} (${group.size})</h2>")
            appendLine("<table>")
            appendLine("<tr>${listOf(
                InstanceToolsStrings.colName, InstanceToolsStrings.colVersion,
                InstanceToolsStrings.colSource, InstanceToolsStrings.colEnabled,
            ).joinToString("") { "<th>${h(it.resolve(language))}</th>" }}</tr>")
            for (entry in group) {
                // The "off" class dims disabled rows through the tr.off rule in the page style.
                append(if (entry.enabled) "<tr>" else "<tr class=\"off\">")
                append("<td>").append(h(clean(entry.name))).append("</td>")
                append("<td>").append(h(clean(entry.version))).append("</td>")
                append("<td>")
                when (val url = entry.url) {
                    null -> append(h(clean(entry.fileName)))
                    else -> append("<a href=\"").append(h(url)).append("\">")
                        .append(h(url.removePrefix("https://"))).append("</a>")
                }
                append("</td>")
                append("<td>").append(h((if (entry.enabled) InstanceToolsStrings.yes else InstanceToolsStrings.no).resolve(language))).append("</td>")
                appendLine("</tr>")
            }
            appendLine("</table>")
        }
        appendLine("</body>")
        appendLine("</html>")
    }

    private const val MAX_FIELD = 200
    private val SLUG = Regex("^[A-Za-z0-9_.-]{1,64}$")
    private val ID = Regex("^[A-Za-z0-9]{1,32}$")

    /** Untrusted file names and content-API fields: control characters and
     *  line/paragraph separators become spaces, so no line breaks end up in
     *  the exported text; the result is trimmed and clamped in length. */
    internal fun clean(value: String): String = value
        .map { if (!it.isISOControl() && it != '\u2028' && it != '\u2029') it else ' ' }
        .joinToString("")
        .trim()
        .take(MAX_FIELD)

    /** Escape [value] for safe inclusion as HTML text or a quoted attribute. */
    internal fun h(value: String): String = buildString(value.length) {
        // Each character is escaped independently, so "&lt;" in the input becomes "&amp;lt;" and
        // is shown literally. Both quote kinds are escaped, so the output also fits inside an href
        // attribute.
        for (c in value) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(c)
        }
    }

    /** Escape Markdown-significant punctuation so a mod name can't reshape the
     *  table or inject a link. */
    internal fun md(value: String): String = buildString(value.length) {
        for (c in value) {
            if (c in MD_SPECIAL) append('\\')
            append(c)
        }
    }

    /** Percent-encode the characters that would break the `](..)` target of a
     *  Markdown link. [url] is only ever built by this object from a Modrinth
     *  slug / id or a validated CurseForge host and path. */
    private fun mdUrl(url: String): String = buildString {
        for (c in url) when (c) {
            '(' -> append("%28")
            ')' -> append("%29")
            ' ' -> append("%20")
            '<' -> append("%3C")
            '>' -> append("%3E")
            '\\' -> append("%5C")
            else -> append(c)
        }
    }

    /**
     * '|' keeps cell text from splitting table columns. '&' stops entity references from being
     * interpreted.
     */
    private const val MD_SPECIAL = "\\`*_{}[]()<>#+-!|~&"
}
