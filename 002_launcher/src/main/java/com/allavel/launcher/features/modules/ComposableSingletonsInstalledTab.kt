package com.allavel.launcher.features.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.EmptyState

/**
 * Shared composable lambdas used by the installed modules tab.
 */
internal object `ComposableSingletons$InstalledTabKt` {
  /**
   * These private lambdas must stay declared above the internal wrappers. The object initialises
   * its properties top to bottom, so a wrapper declared first would read a still-null lambda.
   */
  private val checkUpdatesButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
      // The icon carries no content description because the text beside it names the action. An
      // 18dp icon with a 6dp gap sits inside the button's row.
      Icon(Icons.Outlined.Refresh, null, Modifier.size(18.dp))
      Spacer(Modifier.width(6.dp))
      Text(ModulesStrings.checkUpdates())
    }

  private val unpackedLabel: @Composable () -> Unit =
    @Composable {
      // The padding is 6dp horizontally and 2dp vertically, which keeps the small label tight as a
      // badge.
      Text(ModulesStrings.unpacked(), Modifier.padding(6.dp, 2.dp), style = MaterialTheme.typography.labelSmall)
    }

  private val moduleSettingsText: @Composable () -> Unit =
    @Composable {
      Text(ModulesStrings.moduleSettings())
    }

  private val tuneIcon: @Composable () -> Unit =
    @Composable {
      // The icon is decorative with no description; menu text supplies its meaning.
      Icon(Icons.Outlined.Tune, null)
    }

  private val viewInMarketplaceText: @Composable () -> Unit =
    @Composable {
      Text(ModulesStrings.viewInMarketplace())
    }

  private val storefrontIcon: @Composable () -> Unit =
    @Composable {
      Icon(Icons.Outlined.Storefront, null)
    }

  private val uninstallText: @Composable () -> Unit =
    @Composable {
      Text(ModulesStrings.uninstall())
    }

  private val uninstallIcon: @Composable () -> Unit =
    @Composable {
      Icon(Icons.Outlined.DeleteOutline, null)
    }

  private val unloadText: @Composable () -> Unit =
    @Composable {
      Text(ModulesStrings.unload())
    }

  private val unloadIcon: @Composable () -> Unit =
    @Composable {
      // Unload reuses the same delete icon as uninstall, so only the text tells the two actions
      // apart.
      Icon(Icons.Outlined.DeleteOutline, null)
    }

  private val emptyStateContent: @Composable LazyItemScope.() -> Unit =
    @Composable {
      EmptyState(Icons.Outlined.Inventory2, ModulesStrings.noInstalled(), ModulesStrings.noInstalledBody())
    }

  private val closeText: @Composable RowScope.() -> Unit =
    @Composable {
      Text(CommonStrings.close())
    }

  private val revokeText: @Composable RowScope.() -> Unit =
    @Composable {
      Text(ModulesStrings.revoke())
    }

  /**
   * The integer key identifies this lambda's composition group. Changing it makes Compose treat
   * the content as new. Passing false marks the lambda as untracked, which fits because its body
   * captures nothing that changes. The cast must match the block's arity: a RowScope receiver adds
   * one parameter, giving three.
   */
  internal val `lambda$-1126646487`: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(
      -1126646487,
      false,
      checkUpdatesButtonContent,
    ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Having no receiver, this lambda takes only the composer and an int, hence Function2.
   */
  internal val `lambda$1222529441`: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1222529441,
    false,
    unpackedLabel,
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$-1358874012`: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1358874012,
    false,
    moduleSettingsText,
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$1645054465`: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1645054465,
    false,
    tuneIcon,
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$1162114253`: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1162114253,
    false,
    viewInMarketplaceText,
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$1719357738`: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1719357738,
    false,
    storefrontIcon,
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$448468460`: Function2<Composer, Int, Unit> = composableLambdaInstance(
    448468460,
    false,
    uninstallText,
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$1005711945`: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1005711945,
    false,
    uninstallIcon,
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$1727481549`: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1727481549,
    false,
    unloadText,
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$-2010242262`: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -2010242262,
    false,
    unloadIcon,
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$89741705`: Function3<LazyItemScope, Composer, Int, Unit> =
    composableLambdaInstance(
      89741705,
      false,
      emptyStateContent,
    ) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$1434044924`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    1434044924,
    false,
    closeText,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1991976506`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    1991976506,
    false,
    revokeText,
  ) as Function3<RowScope, Composer, Int, Unit>
}
