/*
 * Holds the English and Spanish UI strings for the new-module-from-template dialog, as Tr pairs
 * with English first.
 */
package com.allavel.launcher.features.modules

import com.allavel.launcher.i18n.Tr

object ModuleTemplateStrings {
    val newModule = Tr("New module from template…", "Nuevo módulo desde plantilla…")
    val dialogTitle = Tr("New module", "Nuevo módulo")
    val name = Tr("Module name", "Nombre del módulo")
    val template = Tr("Starter template", "Plantilla de inicio")
    val create = Tr("Choose folder and create", "Elegir carpeta y crear")
    val cancel = Tr("Cancel", "Cancelar")
    val autoReload = Tr(
        "Reload unpacked modules when their files change",
        "Recargar los módulos desempaquetados cuando cambien sus archivos",
    )
    /**
     * Format string with two %s placeholders, so callers must supply two arguments in order.
     */
    val created = Tr("%s created in %s", "%s creado en %s")
}
