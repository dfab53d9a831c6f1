package com.allavel.launcher.features.modpacks.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

/**
 * Shared composable lambdas for the modpack-update UI.
 */
internal object ComposableSingletonsModpackUpdateUi {
    /** Versions button content: history icon followed by its label. */
    val lambda1: @Composable RowScope.() -> Unit = @Composable {
        // A null content description makes screen readers skip this icon, so the label that
        // follows carries the meaning.
        Icon(
            imageVector = Icons.Outlined.History,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        // Keeps a 6 dp gap between the 18 dp icon and the label.
        Spacer(Modifier.width(6.dp))
        Text(invoke(ModpackUpdateStrings.versions))
    }

    /** "Next" button label. */
    val lambda2: @Composable RowScope.() -> Unit = @Composable {
        Text(invoke(ModpackUpdateStrings.next))
    }

    /** "Cancel" button label. */
    val lambda3: @Composable RowScope.() -> Unit = @Composable {
        Text(invoke(CommonStrings.cancel))
    }

    /** History icon. */
    val lambda4: @Composable () -> Unit = @Composable {
        // With no size modifier, this icon takes Icon's default size, unlike the 18 dp one in the
        // versions button.
        Icon(
            imageVector = Icons.Outlined.History,
            contentDescription = null,
        )
    }

    /** "Choose a version" title. */
    val lambda5: @Composable () -> Unit = @Composable {
        Text(invoke(ModpackUpdateStrings.chooseVersion))
    }

    /** "Cancel" button label. */
    val lambda6: @Composable RowScope.() -> Unit = @Composable {
        Text(invoke(CommonStrings.cancel))
    }

    /** System-update icon. */
    val lambda7: @Composable () -> Unit = @Composable {
        // A null content description makes screen readers skip this icon.
        Icon(
            imageVector = Icons.Outlined.SystemUpdateAlt,
            contentDescription = null,
        )
    }
}
