package com.allavel.launcher.features.friends

import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Joue l'instance plus ancienne [older] sur [target], via [FriendJoinService.play].
 */
internal suspend fun FriendJoinService.playOlderInstance(
    context: FeatureContext,
    older: Instance,
    target: GameTarget,
) = play(context.shell, older, target)
