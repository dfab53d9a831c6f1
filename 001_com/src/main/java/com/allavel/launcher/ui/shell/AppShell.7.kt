package com.allavel.launcher.ui.shell

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/* -------------------------------------------------------------------------- */
/* Content area per destination                                               */
/* -------------------------------------------------------------------------- */

@Composable
private fun ContentArea(context: FeatureContext, modifier: Modifier) {
    // Read here because transitionSpec is not a composable lambda and cannot read a
    // CompositionLocal itself.
    val reduced = LocalReducedMotion.current
    // contentKey decides when a transition runs: destinations with the same key keep their content
    // and do not animate between each other.
    AnimatedContent(
        targetState = context.navigator.current,
        modifier = modifier.fillMaxSize(),
        transitionSpec = { contentTransform(reduced) },
        label = "destination",
        contentKey = { it.key },
    ) { destination ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            destination.Content(context)
        }
    }
}

// With reduced motion the destinations swap without animation; otherwise the new one
// fades in while sliding up from a small offset.
private fun AnimatedContentTransitionScope<Destination>.contentTransform(reduced: Boolean): ContentTransform =
    if (reduced) {
        EnterTransition.None togetherWith ExitTransition.None
    } else {
        (fadeIn(tween(180)) + slideInVertically(tween(220)) { it / 40 }) togetherWith
            // The exit fade (120 ms) ends before the enter fade (180 ms) and slide (220 ms). The
            // slide starts 1/40 of the content height lower, e.g. 20 px for an 800 px area.
            fadeOut(tween(120))
    }

@Composable
private fun Wordmark() {
    Text(
        text = "L A U N C H E R",
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}
