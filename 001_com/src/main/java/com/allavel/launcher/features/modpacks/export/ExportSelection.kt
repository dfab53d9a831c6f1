package com.allavel.launcher.features.modpacks.export

import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.SafePaths
import java.nio.file.Path
import kotlin.io.path.isRegularFile

/**
 * Résout les cases cochées en chemins relatifs au gameDir. Les familles « arborescence »
 * (configs, ressources…) prennent TOUT le dossier ; les mods et les mondes sont filtrés.
 */
object ExportSelection {

    /** Fichiers d'options de premier niveau. */
    private val OPTION_FILES = listOf("options.txt", "optionsof.txt", "optionsshaders.txt")

    /** Les dossiers de config : `config/` ET `defaultconfigs/`. */
    private val CONFIG_DIRS = listOf("config", "defaultconfigs")

    /**
     * @param includeDisabledMods inclut aussi les mods `.jar.disabled` de `mods/`.
     */
    fun paths(gameDir: Path, options: ExportOptions, includeDisabledMods: Boolean = false): List<String> {
        // Insertion-ordered set: the export keeps the order below, and a path added twice appears
        // once.
        val paths = linkedSetOf<String>()
        // Ajoute les fichiers de `dir` acceptés par `keep`, préfixés par `dir/`.
        fun tree(dir: String, keep: (String) -> Boolean = { true }) =
            FileTrees.listFiles(gameDir.resolve(dir))
                .filter(keep).forEach { paths += "$dir/$it" }
        // Mods : seuls les .jar À LA RACINE (les sous-dossiers ne sont pas des mods),
        // et les .disabled SEULEMENT si on l'active.
        tree("mods") { '/' !in it && (it.endsWith(".jar") || (includeDisabledMods && it.endsWith(".jar.disabled"))) }
        // Mods above are listed whatever the options; each config directory keeps its own prefix.
        if (options.configs) CONFIG_DIRS.forEach { tree(it) }
        if (options.resourcePacks) tree("resourcepacks")
        if (options.shaderPacks) tree("shaderpacks")
        // saves/ : on écarte les session.lock.
        if (options.worlds) tree("saves") { !it.endsWith("/session.lock") }
        if (options.options) OPTION_FILES.forEach {
            val file = gameDir.resolve(it)
            // Only existing regular files count; a missing file or a directory with that name is
            // skipped.
            if (file.isRegularFile()) paths += it
        }
        // Unsafe relative paths are dropped silently, not reported.
        return paths.filter { SafePaths.isSafeRelativePath(it) }
    }
}
