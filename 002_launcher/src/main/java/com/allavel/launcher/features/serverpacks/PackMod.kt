package com.allavel.launcher.features.serverpacks

/** Only a [ModSide.CLIENT_ONLY] entry starts deselected. */
data class PackMod(val path: String, val name: String, val side: ModSide, val reason: SideReason) {
    /**
     * Only side matters here; reason never affects default selection.
     */
    val selectedByDefault: Boolean get() = side == ModSide.SERVER
}
