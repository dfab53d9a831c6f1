package com.allavel.launcher.core.settings

import kotlinx.serialization.Serializable

/** The text face the user picked for readability (stored in settings.json). */
@Serializable
enum class ReadableFont {
    /** The theme's own family. */
    DEFAULT,

    /** A hyperlegible face. */
    READABLE,

    /** A face made for dyslexic readers. */
    DYSLEXIC,
}
