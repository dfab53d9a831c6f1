package com.allavel.launcher.features.friends

import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Joue l'instance existante correspondant à [match] ([JoinMatch.Existing]) sur [target],
 * via [FriendJoinService.play].
 */
internal suspend fun FriendJoinService.playExistingMatch(
    context: FeatureContext,
    match: JoinMatch,
    target: GameTarget,
) = play(context.shell, (match as JoinMatch.Existing).instance, target)
