package com.allavel.launcher.features.worlds

/** Richiama changed() sul modulo quando i backup automatici cambiano. */
internal class AutoBackupsChanged(private val module: WorldsModule) : () -> Unit {
    /**
     * Adapts the module's changed() to a plain () -> Unit callback.
     */
    override fun invoke() = module.changed()
}
