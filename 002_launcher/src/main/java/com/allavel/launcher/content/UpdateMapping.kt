package com.allavel.launcher.content

import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.instances.Instance

/** Сопоставление установленных файлов с новыми версиями и загрузчики, для которых эти версии ищутся. */
object UpdateMapping {

    /** Пары файл→новая версия. Версия пропускается, если уже содержит файл с тем же sha1, совпадает с привязанной или не имеет основного файла. */
    fun compute(files: List<ContentFile>, latestByHash: Map<String, ProjectVersion>): List<Pair<ContentFile, ProjectVersion>> =
        files.mapNotNull { file ->
            val hash = file.sha1 ?: return@mapNotNull null
            val version = latestByHash[hash] ?: return@mapNotNull null
            // Hashes are compared ignoring hex case. If the new version already ships this exact
            // file, it is not an update.
            val sameFile = version.files.any { it.hashes.sha1.equals(hash, ignoreCase = true) }
            // A file already bound to this version id counts as current even when its sha1
            // differs.
            val sameVersion = file.match?.versionId == version.id
            // Versions without a primary file are dropped.
            if (sameFile || sameVersion) null else version.primaryFile?.let { file to version }
        }

    /** Загрузчики для проверки обновлений файла этой сборки. */
    fun loadersFor(kind: ContentKind, instance: Instance): List<String> = when (kind) {
        // Sorted so the loader list has a fixed order.
        ContentKind.MODS -> instance.loader.compatibleIds.sorted()
        ContentKind.RESOURCE_PACKS -> listOf("minecraft")
        ContentKind.SHADERS -> ProjectType.SHADER.filterLoaders
    }
}
