/*
 * Selects the first shown feature unless the current one is shown.
 */
package com.allavel.launcher.ui.shell

fun ensureSectionSelected(shown: List<Feature>, navigator: Navigator) {
    if (shown.none { it.id == navigator.currentFeatureId }) {
        navigator.selectSection(shown.first().id)
    }
}
