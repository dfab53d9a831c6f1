package com.allavel.launcher.features.shortcuts

/**
 * Construction pure du catalogue de la recherche et du filtrage fuzzy.
 */
object PaletteCatalog {
    /** Nombre maximal de résultats renvoyés par [search]. */
    const val MAX_RESULTS = 50

    /**
     * Assemble les entrées depuis les sources ; les libellés des instances et des mondes
     * sont formés par les fonctions fournies par l'appelant.
     */
    fun entries(
        s: PaletteSources,
        openInstance: (String) -> String,
        playInstance: (String) -> String,
        playWorld: (String) -> String,
        inInstance: (String) -> String,
    ): List<PaletteEntry> = buildList {
        // Loop order sets list order: sections, commands, instances, worlds, pages.
        for ((id, title) in s.sections) {
            add(PaletteEntry(title, ShortcutStrings.kindSection, null, PaletteTarget.Section(id)))
        }
        for ((key, title) in s.commands) {
            add(PaletteEntry(title, ShortcutStrings.kindCommand, null, PaletteTarget.Command(key)))
        }
        // Each instance yields two entries (open and play), so 3 instances give 6.
        for ((id, name, version) in s.instances) {
            add(PaletteEntry(openInstance(name), ShortcutStrings.kindInstance, version, PaletteTarget.OpenInstance(id)))
            add(PaletteEntry(playInstance(name), ShortcutStrings.kindPlay, version, PaletteTarget.PlayInstance(id)))
        }
        // The detail carries the instance label, so a world is also found by its instance's name.
        for (w in s.worlds) {
            add(
                PaletteEntry(
                    playWorld(w.name), ShortcutStrings.kindWorld, inInstance(w.instanceName),
                    PaletteTarget.PlayWorld(w.instanceId, w.folder),
                ),
            )
        }
        for ((key, title) in s.pages) {
            add(PaletteEntry(title, ShortcutStrings.kindSettings, null, PaletteTarget.Page(key)))
        }
    }

    /**
     * Matched text is title plus " detail" when present, e.g. "Alpha" and "beta" give "Alpha
     * beta"; only the top 50 are kept.
     */
    fun search(entries: List<PaletteEntry>, query: String): List<PaletteEntry> =
        FuzzyMatcher.rank(entries, query) { e ->
            e.title + (e.detail?.let { " $it" } ?: "")
        }.take(MAX_RESULTS)
}
