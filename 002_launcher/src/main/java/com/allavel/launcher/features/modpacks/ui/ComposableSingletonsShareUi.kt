package com.allavel.launcher.features.modpacks.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.i18n.AccountStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

/**
 * Shared composable lambdas for the buttons and the title of ShareUi.kt.
 */
@Suppress("ktlint", "UNCHECKED_CAST")
internal object `ComposableSingletons$ShareUiKt` {
    /**
     * Each field is built once and reused on every recomposition. The number passed matches the
     * field name and serves as the group key, so every key must stay distinct. false: the lambda
     * captures nothing, so it needs no change tracking. The cast gives the RowScope receiver form
     * that Material3 button content slots take.
     */
    internal val `lambda$-1787421065`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1787421065,
            false,
            @Composable { _: RowScope ->
                Icon(
                    imageVector = Icons.Outlined.FileOpen,
                    contentDescription = null,
                    modifier = Modifier.Companion.size(18.dp),
                )
                // The icon has no content description because the text next to it already labels
                // the button.
                Spacer(modifier = Modifier.Companion.width(8.dp))
                Text(text = ModpacksStrings.chooseFile())
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This one has no receiver, so it fits a plain title slot rather than button content.
     */
    internal val `lambda$1988471178`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1988471178,
            false,
            @Composable {
                Text(text = ModpacksStrings.shareTitleLabel())
            },
        ) as Function2<Composer, Int, Unit>

    internal val `lambda$1788829759`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1788829759,
            false,
            @Composable { _: RowScope ->
                Text(text = CommonStrings.cancel())
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-916567526`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -916567526,
            false,
            @Composable { _: RowScope ->
                Icon(
                    imageVector = Icons.Outlined.Login,
                    contentDescription = null,
                    modifier = Modifier.Companion.size(18.dp),
                )
                Spacer(modifier = Modifier.Companion.width(8.dp))
                Text(text = AccountStrings.signInAllavel())
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The icon and the text both use the error color, so the destructive action reads as one unit.
     */
    internal val `lambda$-203428872`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -203428872,
            false,
            @Composable { _: RowScope ->
                Icon(
                    imageVector = Icons.Outlined.DeleteOutline,
                    contentDescription = null,
                    modifier = Modifier.Companion.size(18.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
                Spacer(modifier = Modifier.Companion.width(6.dp))
                Text(text = ModpacksStrings.deleteShare(), color = MaterialTheme.colorScheme.error)
            },
        ) as Function3<RowScope, Composer, Int, Unit>
}
