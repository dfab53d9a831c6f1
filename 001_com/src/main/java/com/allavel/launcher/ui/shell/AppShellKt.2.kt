package com.allavel.launcher.ui.shell

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.ui.icons.AllavelIcons
import com.allavel.launcher.ui.theme.reducedMotion

/**
 * Shows the navigator's current destination and animates between destinations;
 * the transition depends on the reduced-motion setting.
 */
@Composable
private fun ContentArea(context: FeatureContext, modifier: Modifier) {
    val navigator = context.navigator
    // Read during composition and captured, so the transition spec lambda uses this composition's
    // reduced-motion value.
    val reduced = reducedMotion
    val current = navigator.current
    // Content is swapped with a transition only when contentAreaKey changes; destinations with
    // equal keys share one slot and keep its state.
    AnimatedContent(
        targetState = current,
        modifier = modifier,
        transitionSpec = { contentAreaTransitionSpec(reduced, this) },
        contentKey = { contentAreaKey(it) },
    ) { destination ->
        contentAreaBody(context, this, destination)
    }
}

/** The Allavel logo, the app name and the launcher version. */
@Composable
private fun Wordmark() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription makes screen readers skip the logo; the "Allavel" text beside
        // it already names the app.
        Image(
            imageVector = AllavelIcons.logo,
            contentDescription = null,
            modifier = Modifier.size(34.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text("Allavel", style = MaterialTheme.typography.titleMedium)
            Text(
                "Launcher ${AppInfo.version}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
