/*
 * Flattens the launcher's sections, commands, instances, worlds and pages into palette entries,
 * then ranks them with FuzzyMatcher. The order that entries builds matters to search, because rank
 * keeps the original order when scores tie.
 */
package com.allavel.launcher.features.shortcuts

/**
 * Builds + searches the palette's target list from the launcher's live state.
 */
object PaletteCatalog {

    /** Maximum number of search results returned. */
    const val MAX_RESULTS = 50

    /**
     * The four lambdas only format display titles from names. Each instance yields two entries,
     * open and play, both showing its version as detail.
     */
    fun entries(
        s: PaletteSources,
        instanceAction: (String) -> String,
        playAction: (String) -> String,
        playWorldAction: (String) -> String,
        inInstance: (String) -> String,
    ): List<PaletteEntry> {
        val out = mutableListOf<PaletteEntry>()
        // Section jumps first so they win score ties.
        for ((key, label) in s.sections)
            out += PaletteEntry(label, ShortcutStrings.kindSection, null, PaletteTarget.Section(key))
        for ((key, label) in s.commands)
            out += PaletteEntry(label, ShortcutStrings.kindCommand, null, PaletteTarget.Command(key))
        for ((id, name, version) in s.instances) {
            out += PaletteEntry(instanceAction(name), ShortcutStrings.kindInstance, version, PaletteTarget.OpenInstance(id))
            out += PaletteEntry(playAction(name), ShortcutStrings.kindPlay, version, PaletteTarget.PlayInstance(id))
        }
        for (w in s.worlds) {
            out += PaletteEntry(
                title = playWorldAction(w.name),
                kind = ShortcutStrings.kindWorld,
                detail = inInstance(w.instanceName),
                target = PaletteTarget.PlayWorld(w.instanceId, w.folder),
            )
        }
        for ((key, label) in s.pages)
            out += PaletteEntry(label, ShortcutStrings.kindSettings, null, PaletteTarget.Page(key))
        return out
    }

    /**
     * The text matched is the title, plus a space and the detail when one is present, so a version
     * or instance name also matches. A blank query returns every entry unranked, capped at
     * MAX_RESULTS.
     */
    fun search(entries: List<PaletteEntry>, query: String): List<PaletteEntry> =
        FuzzyMatcher.rank(entries, query) { "${it.title}${it.detail?.let { d -> " $d" } ?: ""}" }
            .take(MAX_RESULTS)
}
