package com.allavel.launcher.core

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.spi.LogbackServiceProvider
import ch.qos.logback.classic.util.ContextInitializer

/**
 * SLF4J service provider built on [LogbackServiceProvider] that configures the
 * Logback context itself:
 *  - If `logback.configurationFile` is set, it runs [ContextInitializer.autoConfig],
 *    reporting a failure on stderr instead of propagating it.
 *  - Otherwise it applies the programmatic [LauncherLogbackConfigurator].
 *
 * The context is started at the end.
 */
public class LauncherSlf4jProvider : LogbackServiceProvider() {
    override fun initialize() {
        val ctx = loggerFactory as LoggerContext
        ctx.name = "default"
        ctx.mdcAdapter = mdcAdapter
        // Only an explicit file property triggers autoConfig; without it, Logback's classpath
        // lookup is skipped and the programmatic setup always applies.
        if (System.getProperty("logback.configurationFile") != null) {
            try {
                ContextInitializer(ctx).autoConfig()
            } catch (t: Throwable) {
                // Goes to stderr because the context being configured cannot log its own failure;
                // startup continues.
                System.err.println("Logging configuration failed: $t")
            }
        } else {
            // No file to load — apply the programmatic configurator directly.
            LauncherLogbackConfigurator().install(ctx)
        }
        // Reached on every path, including after a failed autoConfig.
        ctx.start()
    }
}
