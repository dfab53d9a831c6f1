package com.allavel.launcher.features.modules

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.Job

/**
 * State of one text field, with the cursor initially placed at the end of the text,
 * plus the bookkeeping used when its value is sent out.
 */
internal class InputHolder(initial: String) {
    /**
     * The selection is a collapsed range at the end, so for "abc" the caret sits at offset 3.
     */
    var field by mutableStateOf(TextFieldValue(initial, TextRange(initial.length)))

    /** Value this field was most recently derived from. */
    var lastRenderedValue: String? = null

    /** Most recent value this field sent out. */
    var lastDelivered: String? = null
    /**
     * A value of -1 marks that no revision has been recorded yet.
     */
    var seenRevision = -1L
    var pending: Job? = null
    var lastSentAt = 0L
}
