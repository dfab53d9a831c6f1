package com.allavel.launcher.ui.shell

// feature selection: keep the current when still shown, else the first shown
fun selectFirstShown(shown: List<Feature>, navigator: Navigator) {
    // first() throws on an empty list, so shown must be non-empty.
    if (shown.none { it.id == navigator.currentFeatureId }) navigator.selectSection(shown.first().id)
}
