/*
 * Pairs each export format with its file extension and a translatable title for display.
 */
package com.allavel.launcher.features.instancetools

import com.allavel.launcher.i18n.Tr

enum class ModListFormat(val extension: String, val title: Tr) {
    TEXT("txt", InstanceToolsStrings.formatText),
    MARKDOWN("md", InstanceToolsStrings.formatMarkdown),
    HTML("html", InstanceToolsStrings.formatHtml),
}
