package com.allavel.launcher.features.hosting.local

/** Stages of a server creation run. */
enum class CreateStage { PREPARING, JAVA, DOWNLOADING, UNPACKING, FINISHING }
