package com.allavel.launcher.game.launch

import com.allavel.launcher.instances.Instance
import java.nio.file.Path

/** Process de jeu lancé, avec sa session, son instance et ses réglages de lancement. */
class RunningGame(
    val session: GameSession,
    val instance: Instance,
    val gameDir: Path,
    val process: Process,
    val startedAt: Long,
    val maxMemoryMb: Int,
    /** Réglages de lancement bruts. */
    val tuning: LaunchTuning,
    val line: (String, LogLevel) -> Unit,
)
