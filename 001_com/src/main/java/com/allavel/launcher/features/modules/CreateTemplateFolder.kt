package com.allavel.launcher.features.modules

import java.nio.file.Path

/** Genera la carpeta de la plantilla bajo [parent] y devuelve su ruta. */
internal suspend fun createTemplateFolder(parent: Path, name: String, template: ModuleTemplate): Path =
    ModuleTemplates.create(parent, name, "", template)
