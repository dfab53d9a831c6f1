package com.allavel.launcher.core.settings

/** Read-side access to beta-gated options — each yields safe defaults when its flag is off. */

val LauncherSettings.readableText: ReadableTextOptions
    get() = if (!isEnabled(BetaFeature.READABLE_TEXT)) ReadableTextOptions()
    else ReadableTextOptions(readableFont, ReadableTextOptions.clampTextScale(textScale))

/**
 * Stored values are kept while the flag is off. Only the read falls back to defaults.
 */
val LauncherSettings.accessibility: AccessibilityOptions
    get() = if (!isEnabled(BetaFeature.ACCESSIBILITY)) AccessibilityOptions()
    else AccessibilityOptions(highContrast, AccessibilityOptions.clampScale(uiScale), reducedMotion)

/** The Friends beta is on. */
val LauncherSettings.friendsEnabled: Boolean
    get() = isEnabled(BetaFeature.FRIENDS)
