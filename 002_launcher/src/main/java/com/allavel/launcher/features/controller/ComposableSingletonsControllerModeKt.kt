package com.allavel.launcher.features.controller

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.ExitToApp
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.i18n.invoke

/**
 * Holds composable lambdas that capture no state, so each val is one shared instance reused on
 * every recomposition instead of a new lambda per call.
 */
internal object `ComposableSingletons$ControllerModeKt` {
    /**
     * The "(A)" suffix is added after the translated text, so it stays the same in every language.
     */
    val `lambda$1856347857`: @Composable RowScope.() -> Unit = {
        Text(ControllerStrings.switch() + " (A)")
    }
    val `lambda$-65356580`: @Composable RowScope.() -> Unit = {
        Text(ControllerStrings.notNow() + " (B)")
    }
    val `lambda$-1030366189`: @Composable RowScope.() -> Unit = {
        Text(ControllerStrings.dontAsk())
    }
    /**
     * A null contentDescription makes accessibility services skip these 56 dp icons, so any spoken
     * label has to come from nearby text.
     */
    val `lambda$-196198821`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Public, contentDescription = null,
            modifier = Modifier.size(56.dp)
        )
    }
    val `lambda$-684465139`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Dns, contentDescription = null,
            modifier = Modifier.size(56.dp)
        )
    }
    val `lambda$-1122607307`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.People, contentDescription = null,
            modifier = Modifier.size(56.dp)
        )
    }
    val `lambda$-435390544`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Settings, contentDescription = null,
            modifier = Modifier.size(56.dp)
        )
    }
    val `lambda$1226239193`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ExitToApp, contentDescription = null,
            modifier = Modifier.size(56.dp)
        )
    }
    /**
     * Draws nothing, for slots that require content but should stay blank.
     */
    val `lambda$-1622508231`: @Composable () -> Unit = {
        // Empty content slot.
    }
    val `lambda$-467418986`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.DarkMode, contentDescription = null,
            modifier = Modifier.size(56.dp)
        )
    }
    val `lambda$1308665535`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Settings, contentDescription = null,
            modifier = Modifier.size(56.dp)
        )
    }
    val `lambda$603805214`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ExitToApp, contentDescription = null,
            modifier = Modifier.size(56.dp)
        )
    }
    /**
     * Places an 18 dp icon and an 8 dp gap before the label, so the text starts 26 dp from the
     * row's content edge.
     */
    val `lambda$-188999184`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Keyboard, contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(ControllerStrings.shortcuts())
    }
}
