package com.allavel.launcher.features.hosting.cloud

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

/** Open the stream a download is written into. */
internal fun openDownloadStream(target: Path): OutputStream = Files.newOutputStream(target)
