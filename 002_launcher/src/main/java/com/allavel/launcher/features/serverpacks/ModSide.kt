package com.allavel.launcher.features.serverpacks

/** The side a mod belongs on in the generated pack. */
enum class ModSide { SERVER, CLIENT_ONLY }
