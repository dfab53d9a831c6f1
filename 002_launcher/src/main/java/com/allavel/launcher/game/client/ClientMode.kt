package com.allavel.launcher.game.client

/**
 * Which client a launch uses.
 */
enum class ClientMode {
    /** Use the default choice for this instance. */
    DEFAULT,

    /** Launch with the Allavel Client. */
    WITH_CLIENT,

    /** Launch without the Allavel Client. */
    WITHOUT_CLIENT,
}
