package com.allavel.launcher.features.skins

import com.allavel.launcher.i18n.UiText

/** A skin preview that failed with a known [outcome]; [text] is shown as the preview's error. */
class CandidateException(
    val outcome: SkinSources.PreviewOutcome,
    val text: UiText,
) : Exception(text.toString())
