package com.allavel.launcher.features.shortcuts

/**
 * A launchable destination the palette can resolve to. This just carries the identity.
 */
sealed interface PaletteTarget {
    /** Open a top-level section by its feature id. */
    data class Section(val featureId: String) : PaletteTarget

    /** Open an instance's detail page. */
    data class OpenInstance(val instanceId: String) : PaletteTarget

    /** Launch an instance. */
    data class PlayInstance(val instanceId: String) : PaletteTarget

    /** Launch an instance with a specific world. */
    data class PlayWorld(val instanceId: String, val worldFolder: String) : PaletteTarget

    /** Open a named page. */
    data class Page(val page: String) : PaletteTarget

    /** Run a named command. */
    data class Command(val command: String) : PaletteTarget
}
