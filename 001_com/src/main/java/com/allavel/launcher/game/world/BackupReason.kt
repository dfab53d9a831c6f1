package com.allavel.launcher.game.world

/** Why an automatic world backup is taken: before a game launch or before an update. */
enum class BackupReason { LAUNCH, UPDATE }
