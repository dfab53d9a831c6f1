package com.allavel.launcher.core

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.spi.LogbackServiceProvider
import ch.qos.logback.classic.util.ContextInitializer

/**
 * Our SLF4J provider. In `initialize()` we apply the launcher's logback config by default,
 * or logback's own auto-configuration when the user supplies an explicit
 * `logback.configurationFile`.
 */
class LauncherSlf4jProvider : LogbackServiceProvider() {

    override fun initialize() {
        val ctx = loggerFactory as LoggerContext
        ctx.name = "default"
        ctx.mdcAdapter = mdcAdapter

        // Only the system property counts here, so a logback-test.xml on its own still gets the
        // launcher default.
        val customConfig = System.getProperty("logback.configurationFile") != null
        if (customConfig) {
            try {
                ContextInitializer(ctx).autoConfig()   // honour the user's file
            } catch (e: Throwable) {
                // A bad user config is only printed. The context still starts below.
                System.err.println("Logging configuration failed: $e")
            }
        } else {
            LauncherLogbackConfigurator().install(ctx) // disk-backed default
        }
        ctx.start()
    }
}
