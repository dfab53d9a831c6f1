package com.allavel.launcher.core

import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Application-wide channel for messages meant for the user. Services publish via
 * [show]; the UI collects [messages].
 */
public class Notifier {
    /**
     * Replay is 0, so messages shown before the UI subscribes are lost.
     */
    private val _messages = MutableSharedFlow<UserMessage>(extraBufferCapacity = 32)
    public val messages: SharedFlow<UserMessage> = _messages.asSharedFlow()

    /** Non-suspending, so it can be called outside coroutines. */
    public fun show(message: UserMessage) {
        // The result is ignored: when subscribers lag and the 32-slot buffer is full, the message
        // is silently dropped.
        _messages.tryEmit(message)
    }

    public fun info(text: UiText, action: UserMessage.Action? = null): Unit =
        show(UserMessage(text = text, isError = false, action = action))

    public fun error(text: UiText): Unit = show(UserMessage(text = text, isError = true))
}
