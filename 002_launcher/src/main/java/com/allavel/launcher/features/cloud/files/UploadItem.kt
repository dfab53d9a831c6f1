package com.allavel.launcher.features.cloud.files

import java.nio.file.Path

// One local file to upload, with its remote destination and size.
data class UploadItem(val local: Path, val remote: String, val size: Long)
