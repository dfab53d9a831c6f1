/*
 * Holds the English and Spanish message telling the user to install the Minecraft Launcher, then
 * press Play again.
 */
package com.allavel.launcher.game.official

import com.allavel.launcher.i18n.Tr

internal object OfficialLauncherStrings {
  val notInstalledError = Tr(
    "The Minecraft Launcher is not installed. Download it from minecraft.net/download, then press Play again.",
    "El Minecraft Launcher no está instalado. Descárgalo de minecraft.net/download y vuelve a pulsar Jugar.",
  )
}
