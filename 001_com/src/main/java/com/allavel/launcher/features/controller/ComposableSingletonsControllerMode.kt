/*
 * Holds ready-made composable lambdas for controller-mode screens: button labels, 56dp decorative
 * icons and a shortcuts button body. Because they are properties of an object, each lambda is
 * built once and the same instance is handed out on every use. The label lambdas read their text
 * from ControllerStrings each time they compose.
 */
package com.allavel.launcher.features.controller

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.dp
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
import com.allavel.launcher.i18n.invoke

object ComposableSingletonsControllerMode {
  /**
   * Appends a fixed suffix to the resolved string, so a switch string of "Switch" renders as
   * "Switch (A)".
   */
  val switchButtonLabel: @Composable RowScope.() -> Unit = { Text(text = ControllerStrings.switch.invoke() + " (A)") }

  /**
   * Same pattern with a "(B)" suffix, for example "Not now (B)".
   */
  val notNowButtonLabel: @Composable RowScope.() -> Unit = { Text(text = ControllerStrings.notNow.invoke() + " (B)") }

  /**
   * Unlike the two labels above, no suffix is appended.
   */
  val dontAskButtonLabel: @Composable RowScope.() -> Unit = { Text(text = ControllerStrings.dontAsk.invoke()) }

  /**
   * A null contentDescription leaves the icon out of the accessibility tree. Each icon lambda in
   * this object uses the same 56dp size.
   */
  val publicIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Public, contentDescription = null, modifier = Modifier.size(56.dp)) }

  val dnsIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Dns, contentDescription = null, modifier = Modifier.size(56.dp)) }

  val peopleIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.People, contentDescription = null, modifier = Modifier.size(56.dp)) }

  val settingsIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Settings, contentDescription = null, modifier = Modifier.size(56.dp)) }

  val exitToAppIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.ExitToApp, contentDescription = null, modifier = Modifier.size(56.dp)) }

  // Intentionally renders nothing.
  val emptyContent: @Composable () -> Unit = {}

  val darkModeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.DarkMode, contentDescription = null, modifier = Modifier.size(56.dp)) }

  /**
   * Draws the same icon as settingsIcon but is a separate lambda instance.
   */
  val secondSettingsIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Settings, contentDescription = null, modifier = Modifier.size(56.dp)) }

  /**
   * Draws the same icon as exitToAppIcon but is a separate lambda instance.
   */
  val secondExitToAppIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.ExitToApp, contentDescription = null, modifier = Modifier.size(56.dp)) }

  /**
   * In the RowScope the children sit side by side: an 18dp icon, an 8dp gap, then the resolved
   * shortcuts text.
   */
  val shortcutsButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Keyboard, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(text = ControllerStrings.shortcuts.invoke())
  }
}
