package com.allavel.launcher.content

/** A provider slot in [ContentIdentity]. */
enum class ContentProvider { MODRINTH, CURSEFORGE }
