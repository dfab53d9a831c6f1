package com.allavel.launcher.features.hosting.share

import com.allavel.launcher.i18n.UiText

/** Ein anzuzeigender Teilen-Fehler (übersetzter Text + optional den Upgrade-Hinweis). */
data class ShareError(val text: UiText, val upgrade: Boolean = false)
