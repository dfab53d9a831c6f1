package com.allavel.launcher.ui.shell

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.allavel.launcher.ui.theme.reducedMotion

// Shows the navigator's current destination, animating between destinations
// unless reduced motion is enabled.
@Composable
private fun ContentArea(context: FeatureContext, modifier: Modifier) {
    val navigator = context.navigator
    val reduced = reducedMotion
    // Transitions run only when the destination's key changes, so a destination with the same key
    // swaps content without animating.
    AnimatedContent(
        targetState = navigator.current,
        modifier = modifier,
        transitionSpec = {
            if (reduced) {
                EnterTransition.None togetherWith ExitTransition.None
            } else {
                (fadeIn(tween(180)) + slideInVertically(tween(220)) { it / 40 }) togetherWith
                    // New content slides up from 1/40 of its height (20px for an 800px area); the
                    // old content fades out in 120 ms, before the 180 ms fade-in ends.
                    fadeOut(tween(120))
            }
        },
        contentKey = { it.key },
    ) { destination ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            destination.Content(context)
        }
    }
}
