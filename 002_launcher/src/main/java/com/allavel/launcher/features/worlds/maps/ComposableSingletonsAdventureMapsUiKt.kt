package com.allavel.launcher.features.worlds.maps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

/**
 * Stateless slot bodies for the adventure maps UI, each created once and reused rather than
 * rebuilt on every recomposition.
 */
object `ComposableSingletons$AdventureMapsUiKt` {
    /**
     * The icon has no content description because the label beside it already names the action.
     */
    internal val `lambda$-1518847705`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Map, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(MapStrings.button())
    }

    internal val `lambda$705912556`: @Composable () -> Unit = {
        Text(MapStrings.all())
    }

    internal val `lambda$565605387`: @Composable RowScope.() -> Unit = {
        Text(MapStrings.loadMore())
    }

    /**
     * The gap is 6 dp here, against 8 dp for the map button.
     */
    internal val `lambda$-2094005737`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.OpenInNew, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(MapStrings.openWebsite())
    }

    internal val `lambda$2124252462`: @Composable RowScope.() -> Unit = {
        Text(MapStrings.install())
    }

    internal val `lambda$-1694530380`: @Composable RowScope.() -> Unit = {
        Text(CommonStrings.cancel())
    }
}
