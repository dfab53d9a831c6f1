package com.allavel.launcher.core

import ch.qos.logback.classic.pattern.MessageConverter
import ch.qos.logback.classic.spi.ILoggingEvent
import com.allavel.launcher.game.launch.SessionIdRedactor

/**
 * Logback `%msg` conversion word wrapper that runs the rendered log message
 * through [SessionIdRedactor.redactCredentials].
 */
public class RedactingMessageConverter : MessageConverter() {
    /**
     * Redacts after argument substitution, so credentials passed as {} arguments are covered too.
     */
    override fun convert(event: ILoggingEvent): String =
        SessionIdRedactor.redactCredentials(super.convert(event))
}
