/*
 * Holds fixed Compose slot contents for the cloud hosting wizard as stored lambda values, so each
 * is created once and the same instance is passed wherever it is used. The entries are a sign-in
 * label, a server name label, three icons and a warning card body. None takes parameters or
 * captures outside state; each reads only HostingStrings text and MaterialTheme values while
 * composing.
 */
package com.allavel.launcher.features.hosting.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.TravelExplore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.theme.extended

internal object ComposableSingletonsCloudWizard {
  /**
   * Has a RowScope receiver, so it fits slots that expect row content, unlike the plain label
   * lambdas below.
   */
  internal val `lambda-1`: @Composable (RowScope.() -> Unit) = {
      Text(HostingStrings.signInAllavel())
  }
  internal val `lambda-2`: @Composable () -> Unit = {
      Text(HostingStrings.serverName())
  }
  internal val `lambda-3`: @Composable () -> Unit = {
      Icon(Icons.Outlined.Badge, contentDescription = null)
  }
  /**
   * Both place icons are sized at 30.dp, while the badge icon above keeps Icon's default size.
   */
  internal val `lambda-4`: @Composable () -> Unit = {
      Icon(Icons.Outlined.TravelExplore, contentDescription = null, modifier = Modifier.size(30.dp))
  }
  internal val `lambda-5`: @Composable () -> Unit = {
      Icon(Icons.Outlined.Place, contentDescription = null, modifier = Modifier.size(30.dp))
  }
  // Card content shown when cloud access is not enabled for the account
  internal val `lambda-6`: @Composable (ColumnScope.() -> Unit) = {
      Column(
          modifier = Modifier.padding(20.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
          // Centers the warning icon vertically against the title so the two line up despite
          // different heights.
          Row(verticalAlignment = Alignment.CenterVertically) {
              // The colour comes from the extended theme's warning value. With a null
              // contentDescription, the title text carries the meaning for accessibility.
              Icon(
                  Icons.Outlined.Info,
                  contentDescription = null,
                  tint = MaterialTheme.extended.warning,
              )
              // Gives a fixed gap between icon and title, because the Column's spacedBy spaces
              // only its own children, not items inside this Row.
              Spacer(Modifier.width(10.dp))
              Text(
                  HostingStrings.cloudAccessNotEnabledTitle(),
                  style = MaterialTheme.typography.titleMedium,
              )
          }
          // Sits below the heading row, 10.dp apart through the Column's spacedBy arrangement.
          Text(
              HostingStrings.cloudAccessNotEnabled(),
              style = MaterialTheme.typography.bodyMedium,
          )
      }
  }
}
