package com.allavel.launcher

import com.allavel.launcher.i18n.Language
import com.allavel.launcher.ui.window.AwtWindowChrome
import com.allavel.launcher.ui.window.TitleBarStrings

/** Labels the full-screen menu item in the given language, with its F11 shortcut. */
private fun applyFullScreenMenuText(windowChrome: AwtWindowChrome, language: Language) =
    windowChrome.setMenuText("${TitleBarStrings.fullScreen.resolve(language)}\tF11")
