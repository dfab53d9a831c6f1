package com.allavel.launcher.features.modules

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Presentation-independent holder of the current dev consent request for the UI. */
object DevConsentRequests {
    private val _current = MutableStateFlow<DevConsentRequest?>(null)
    val current: StateFlow<DevConsentRequest?> = _current.asStateFlow()

    /**
     * Only one request is held, and a new one silently replaces any request still showing.
     */
    fun request(r: DevConsentRequest) { _current.value = r }
    fun clear() { _current.value = null }
}
