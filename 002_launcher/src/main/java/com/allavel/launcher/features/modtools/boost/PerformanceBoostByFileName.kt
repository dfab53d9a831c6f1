package com.allavel.launcher.features.modtools.boost

import java.nio.file.Path
import kotlin.io.path.name

/** Orders jars by file name. */
internal val byFileName = compareBy<Path> { it.name }
