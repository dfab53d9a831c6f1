package com.allavel.launcher.features.cloud.files

import com.allavel.launcher.core.platform.FilePickers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens the file picker on the IO dispatcher. */
suspend fun pickUploadFiles(uploadTitle: String): List<java.nio.file.Path> =
    withContext(Dispatchers.IO) { FilePickers.openFiles(uploadTitle) }
