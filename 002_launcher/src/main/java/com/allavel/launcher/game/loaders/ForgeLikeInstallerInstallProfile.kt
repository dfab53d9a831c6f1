package com.allavel.launcher.game.loaders

import com.allavel.launcher.core.storage.Archives
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the `install_profile.json` out of an installer jar. */
internal suspend fun readInstallProfile(installer: Path): String? =
    withContext(Dispatchers.IO) { Archives.readZipEntry(installer, "install_profile.json") }
