package com.allavel.launcher.features.modules

import java.nio.file.Path

/** Writes a new module template folder under the selected parent directory. */
internal suspend fun createTemplateFolder(parent: Path, folderName: String, template: ModuleTemplate): Path =
    ModuleTemplates.create(parent, folderName, "", template)
