package com.allavel.launcher.features.testlab.upgrade

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.i18n.UiText

/** One installed file and its verdict: a target version OR a reason it could NOT be found. */
data class UpgradeItem(
    val file: ContentFile,
    val title: String,
    val candidate: Candidate?,
    val missing: MissingReason?,
    /** Why the lookup itself failed, if it did. */
    val error: UiText? = null,
)
