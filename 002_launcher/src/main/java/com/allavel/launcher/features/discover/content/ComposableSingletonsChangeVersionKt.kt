/*
 * Holds the composable contents of the version choice dialog's back and cancel buttons. Each is a
 * RowScope lambda that shows a shared label from CommonStrings.
 */
package com.allavel.launcher.features.discover.content

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

/** Button labels of the version choice dialog. */
object ComposableSingletonsChangeVersionKt {
  /**
   * The label is read each time this lambda composes, not once when the object loads.
   */
  internal var back: @Composable RowScope.() -> Unit = {
    Text(CommonStrings.back())
  }

  internal var cancel: @Composable RowScope.() -> Unit = {
    Text(CommonStrings.cancel())
  }
}
