/*
 * Holds fixed composable lambdas for the crash-fix titles and button contents, each created once
 * in this object so callers can reuse the same instance instead of building a new lambda. Title
 * lambdas take no receiver, while button contents are RowScope extensions and can only run inside
 * a row-like slot such as a button's content. Every label is looked up through the string helpers
 * when composed.
 */
package com.allavel.launcher.features.aiassist.crash

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.aiassist.AiAssistStrings
import com.allavel.launcher.features.aiassist.EnzicaStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.EnzicaAvatar

/**
 * Constant composable lambdas used by the crash-fix sheet and its dialogs,
 * each kept as a single shared instance.
 */
object CrashFixUiSingletons {

    // --- Titles ---
    @JvmStatic val CrashTitleText: @Composable () -> Unit = { Text(AiAssistStrings.crashTitle()) }

    // --- Buttons ---
    @JvmStatic val RelaunchIconRow: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(AiAssistStrings.relaunch())
    }
    /**
     * Uses the same 6dp gap as the relaunch row, so both labels sit at a matching offset despite
     * the avatar being 24dp against an 18dp icon.
     */
    @JvmStatic val AskAiRow: @Composable RowScope.() -> Unit = {
        EnzicaAvatar(size = 24.dp)
        Spacer(Modifier.width(6.dp))
        Text(AiAssistStrings.askAi())
    }
    /**
     * Renders the same apply label as the next value, but as a separate lambda, so changing one
     * leaves the other unchanged.
     */
    @JvmStatic val ApplyText: @Composable RowScope.() -> Unit = { Text(AiAssistStrings.apply()) }
    @JvmStatic val FilledApplyText: @Composable RowScope.() -> Unit = { Text(AiAssistStrings.apply()) }
    /**
     * Cancel and close read from CommonStrings rather than AiAssistStrings.
     */
    @JvmStatic val CancelText: @Composable RowScope.() -> Unit = { Text(CommonStrings.cancel()) }
    @JvmStatic val CloseText: @Composable RowScope.() -> Unit = { Text(CommonStrings.close()) }

    // --- Confirm dialog title ---
    @JvmStatic val KbConfirmTitleText: @Composable () -> Unit = { Text(EnzicaStrings.kbConfirmTitle()) }
}
