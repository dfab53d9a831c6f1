package com.allavel.launcher.features.safety

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Global streamer-mode state. Every activation or deactivation goes through [publish].
 */
object StreamerMode {

    /** State read by the Compose UI and filter helpers; null means off (nothing is hidden). */
    var current: StreamerOptions? by mutableStateOf(null)
        /**
         * Only publish writes current, which keeps it, automatic and the flow in step.
         */
        private set

    /** Whether the last activation was automatic. */
    var automatic: Boolean by mutableStateOf(false)
        private set

    private val _flow = MutableStateFlow<StreamerOptions?>(null)
    /** Hot stream for non-Compose consumers. */
    val flow: StateFlow<StreamerOptions?> = _flow.asStateFlow()

    /**
     * Establishes the state; [automatic] is only kept while [options] is non-null.
     */
    fun publish(options: StreamerOptions?, automatic: Boolean = false) {
        current = options
        // Automatic is cleared on deactivation, so a stale true never outlives the options it
        // described.
        this.automatic = options != null && automatic
        // The flow emits only after current is assigned, so a flow collector reading current sees
        // the same options.
        _flow.value = options
    }

    /** Player name as it is shown: masked when the names option is active. */
    fun name(name: String, userId: String): String =
        if (current?.names == true) maskedName(userId) else name

    /** Masked representation of a player: bullets plus a short tag derived from the userId. */
    fun maskedName(userId: String): String =
        "\u2022\u2022\u2022 #${tag(userId)}"

    /** Address as it is shown, resolved in [language]. */
    fun address(address: String, language: Language = Language.EN): String =
        addressText(address).resolve(language)

    /** Address for composition inside another template. */
    fun addressText(address: String): UiText =
        if (current?.addresses == true) UiText.of(StreamerStrings.hiddenAddress) else UiText.Raw(address)

    /**
     * A hidden message is replaced whole, resolved in language; otherwise the text is returned as
     * given.
     */
    fun message(text: String, language: Language = Language.EN): String =
        if (current?.messages == true) StreamerStrings.hiddenMessage.resolve(language) else text

    /**
     * With streamer mode off (current null), coordinates are shown.
     */
    val hidesCoordinates: Boolean get() = current?.coordinates == true

    /** Lowest byte of the userId's hash as two uppercase hex digits: enough to distinguish who is who. */
    internal fun tag(userId: String): String =
        (userId.hashCode() and 0xFF).toString(16).uppercase().padStart(2, '0')
}
