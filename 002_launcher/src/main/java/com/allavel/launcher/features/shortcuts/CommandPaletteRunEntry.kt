package com.allavel.launcher.features.shortcuts

// Extracted lambda from CommandPalette.
private class CommandPaletteRunEntry(private val onRun: (PaletteTarget) -> Unit, private val entry: PaletteEntry) : () -> Unit {
    /**
     * Runs the target of the entry captured at construction.
     */
    override fun invoke() { onRun(entry.target) }
}
