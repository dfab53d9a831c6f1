/*
 * Sets the window menu's full-screen label to the localized title-bar text, followed by a tab and
 * the F11 shortcut.
 */
package com.allavel.launcher

import com.allavel.launcher.i18n.Language
import com.allavel.launcher.ui.window.AwtWindowChrome
import com.allavel.launcher.ui.window.TitleBarStrings

suspend fun updateFullScreenMenuText(
    windowChrome: AwtWindowChrome,
    language: Language,
) {
    windowChrome.setMenuText("${TitleBarStrings.fullScreen.resolve(language)}\tF11")
}
