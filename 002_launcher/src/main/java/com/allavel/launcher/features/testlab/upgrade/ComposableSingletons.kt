/*
 * Each value is a composable lambda that draws a localized label from TestLabStrings. All but
 * newNameText take a RowScope receiver, the shape of a Material3 button's content slot.
 * newNameText has no receiver, like a text field's label slot.
 */
package com.allavel.launcher.features.testlab.upgrade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.allavel.launcher.i18n.invoke
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.testlab.TestLabStrings

/**
 * Stateless composable contents used by the upgrade screen's buttons and
 * fields, kept as single shared instances.
 */
internal object ComposableSingletons {

    val newNameText: @Composable () -> Unit = @Composable {
        Text(TestLabStrings.newName())
    }
    val cancelText: @Composable RowScope.() -> Unit = @Composable {
        Text(TestLabStrings.cancel())
    }
    val backText: @Composable RowScope.() -> Unit = @Composable {
        Text(TestLabStrings.back())
    }
    /**
     * The icon has no content description because the text next to it already names the action.
     * The 8 dp spacer separates the 18 dp icon from the label.
     */
    val testLaunchNewContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            Icons.Outlined.Science,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(TestLabStrings.testLaunchNew())
    }
    val dismissText: @Composable RowScope.() -> Unit = @Composable {
        Text(TestLabStrings.dismiss())
    }
}
