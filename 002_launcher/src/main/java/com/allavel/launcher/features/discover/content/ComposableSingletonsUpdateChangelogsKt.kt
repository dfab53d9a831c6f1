/*
 * Holds the composable cancel label and the update icon used by the update changelog review.
 */
package com.allavel.launcher.features.discover.content

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

/** Button label and icon of the update changelog review. */
object ComposableSingletonsUpdateChangelogsKt {
  /**
   * Uses the same shared cancel label as the version choice dialog.
   */
  internal var cancel: @Composable RowScope.() -> Unit = {
    Text(CommonStrings.cancel())
  }

  /**
   * A null contentDescription makes accessibility services treat the icon as decorative.
   */
  internal var updateIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.SystemUpdateAlt, contentDescription = null)
  }
}
