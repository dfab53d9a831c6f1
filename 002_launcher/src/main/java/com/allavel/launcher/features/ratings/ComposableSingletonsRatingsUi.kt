/*
 * Holds the fixed composable content blocks used by the ratings UI as fields of one object, so
 * each block is built once when the object loads rather than on each recomposition. Each block
 * looks up its label from RatingsStrings or CommonStrings only when it is composed. Blocks with a
 * RowScope receiver can only be passed where row content is expected; the others take no receiver.
 */
package com.allavel.launcher.features.ratings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.discover.ui.Pill
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsRatingsUi {
  @JvmField
  internal var `lambda-1`: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.Login,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    // The 6 dp spacer only separates items because the RowScope receiver lays them out
    // horizontally.
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = RatingsStrings.signInToRate())
  }

  @JvmField
  internal var `lambda-2`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = RatingsStrings.moreTips())
  }

  @JvmField
  internal var `lambda-3`: @Composable (() -> Unit) = @Composable {
    Pill(RatingsStrings.reportedInstalled())
  }

  @JvmField
  internal var `lambda-4`: @Composable (() -> Unit) = @Composable {
    Icon(
      Icons.Outlined.Flag,
      RatingsStrings.report(),
      Modifier.size(18.dp),
    )
  }

  @JvmField
  internal var `lambda-5`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = RatingsStrings.save())
  }

  @JvmField
  internal var `lambda-6`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = RatingsStrings.delete(),
      color = MaterialTheme.colorScheme.error,
    )
  }

  @JvmField
  internal var `lambda-7`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = CommonStrings.cancel())
  }

  @JvmField
  internal var `lambda-8`: @Composable (() -> Unit) = @Composable {
    Text(text = RatingsStrings.tip())
  }

  @JvmField
  internal var `lambda-9`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = RatingsStrings.report())
  }

  @JvmField
  internal var `lambda-10`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = CommonStrings.cancel())
  }

  @JvmField
  internal var `lambda-11`: @Composable (() -> Unit) = @Composable {
    Text(text = RatingsStrings.reportTitle())
  }
}
