package com.allavel.launcher.features.modpacks.export

import com.allavel.launcher.core.net.Hashing
import java.nio.file.Path

/** SHA-1 hash of one file. */
fun sha1Of(file: Path): String = Hashing.hashFile(file, "SHA-1")
