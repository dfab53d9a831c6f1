/*
 * Composes the localized export report from an export result: a base sentence, then
 * space-separated clauses for the mrpack comparison, stripped count, omitted secrets and each
 * lookup failure, with smallerPercent supplying the saving figure.
 */
package com.allavel.launcher.features.modpacks.enzpack

import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.components.Formatters
import kotlin.math.roundToInt

object EnzpackTexts {

    fun done(r: EnzpackExportResult): UiText {
        var u = UiText.of(
            EnzpackStrings.exported,
            r.file.fileName.toString(), Formatters.bytes(r.bytes), r.modrinth, r.curseforge, r.embedded
        )
        r.mrpackBytes?.let { mb ->
            u += UiText.Raw(" ") + UiText.of(EnzpackStrings.comparedToMrpack, Formatters.bytes(mb))
            // Only a strictly smaller enzpack earns the smaller-by clause.
            if (mb > r.bytes) {
                u += UiText.Raw(" ") + UiText.of(EnzpackStrings.smallerBy, smallerPercent(r.bytes, mb))
            }
        }
        if (r.stripped > 0) u += UiText.Raw(" ") + UiText.of(EnzpackStrings.stripped, r.stripped)
        if (r.secrets.isNotEmpty()) {
            u += UiText.Raw(" ") + UiText.of(CommonStrings.secretsLeftOut, r.secrets.joinToString())
        }
        for ((source, error) in r.lookupErrors) {
            u += UiText.Raw(" ") + UiText.of(EnzpackStrings.lookupFailed, source, error)
        }
        return u
    }

    /**
     * Rounds the saving against the mrpack size and caps it at 99: 250 vs 1000 gives 75; a zero
     * mrpack or no saving gives 0.
     */
    fun smallerPercent(enzpack: Long, mrpack: Long): Int =
        if (mrpack > 0 && enzpack < mrpack) {
            (100.0 * (mrpack - enzpack) / mrpack).roundToInt().coerceAtMost(99)
        } else 0
}
