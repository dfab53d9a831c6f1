package com.allavel.launcher.features.safety

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.allavel.launcher.features.discover.ui.Pill
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.Tooltip

/** Pure: draws a verdict chip, or nothing when there's no definitive answer to show. */
@Composable
fun SourceBadge(verdict: SourceVerdict?, modifier: Modifier = Modifier) {
    when (val v = verdict) {
        is SourceVerdict.Verified -> {
            val provider = VerifiedSource.providerName(v.provider)
            Tooltip(VerifiedSourceStrings.verifiedHint(provider)) {
                Pill(VerifiedSourceStrings.verified(provider), modifier, Icons.Outlined.Verified)
            }
        }
        is SourceVerdict.Modified -> {
            // A blank title falls back to the file name, so the hint always names the original.
            val title = v.original.title.ifBlank { v.original.fileName }
            val provider = VerifiedSource.providerName(v.provider)
            Tooltip(VerifiedSourceStrings.modifiedHint(title, provider)) {
                Pill(
                    VerifiedSourceStrings.modified(),
                    modifier,
                    Icons.Outlined.ReportProblem,
                )
            }
        }
        // Unverified has no provider to name, so its hint takes no arguments.
        SourceVerdict.Unverified ->
            Tooltip(VerifiedSourceStrings.unverifiedHint()) {
                Pill(VerifiedSourceStrings.unverified(), modifier, Icons.Outlined.ReportProblem)
            }
        // No chip while the check is pending or absent; only a definitive verdict gets a badge.
        SourceVerdict.Pending, null -> Unit
    }
}
