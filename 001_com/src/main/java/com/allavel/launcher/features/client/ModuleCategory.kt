package com.allavel.launcher.features.client

import com.allavel.launcher.i18n.Tr

/** The groups the client's built-in modules are listed under. */
enum class ModuleCategory(val label: Tr) {
    HUD(ClientSectionStrings.categoryHud),
    GAMEPLAY(ClientSectionStrings.categoryGameplay),
    VISUAL(ClientSectionStrings.categoryVisual),
}
