package com.allavel.launcher.core

import ch.qos.logback.classic.pattern.ThrowableProxyConverter
import ch.qos.logback.classic.spi.IThrowableProxy
import com.allavel.launcher.game.launch.SessionIdRedactor

/**
 * Logback `%ex`/`%throwable` conversion word wrapper. Runs the rendered
 * throwable text through [SessionIdRedactor.redactCredentials] before it returns.
 */
public class RedactingThrowableConverter : ThrowableProxyConverter() {
    /**
     * Exception text is not part of %msg, so it gets its own redaction pass after super renders
     * it.
     */
    override fun throwableProxyToString(tp: IThrowableProxy): String =
        SessionIdRedactor.redactCredentials(super.throwableProxyToString(tp))
}
