package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.install.InstalledModule
import com.allavel.launcher.features.modules.install.InstalledModulesFile
import com.allavel.launcher.features.modules.install.showsInSidebar
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.Navigator

/** The sidebar-section id of the bundled Enzica AI module. */
const val ENZICA_SECTION_ID = "enzica"

/**
 * The sidebar sections the installed modules claim: one item per module shown in the sidebar,
 * labelled with the module's name, Enzica first and the rest ordered by name (case-insensitive).
 */
fun moduleSections(installed: InstalledModulesFile): List<Feature> =
    installed.modules
        .filter(InstalledModule::showsInSidebar)
        .sortedWith(compareBy({ it.id != "allavel-ai" }, { it.name.lowercase() }))
        .map { module ->
            ModuleSectionFeature(
                moduleId = module.id,
                name = if (module.id == "allavel-ai") "Enzica" else module.name,
            )
        }

/** Points the shell's sidebar at the current set of module-claimed sections. */
fun syncModuleSections(navigator: Navigator, manager: ModuleManager) {
    // Reads the registry's current value once, so the sidebar shows modules only as of this call;
    // run it again after modules are installed or removed. Modules failing showsInSidebar get no
    // section.
    navigator.setRuntimeSections(moduleSections(manager.registry.state.value))
}
