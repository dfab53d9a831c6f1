package com.allavel.launcher.core

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.Configurator
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.ConsoleAppender
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy
import ch.qos.logback.core.spi.ContextAwareBase
import ch.qos.logback.core.util.FileSize
import org.slf4j.Logger

/**
 * Disk‑backed logback config — on unless `logback.configurationFile` or a
 * `logback-test.xml` is present.
 */
class LauncherLogbackConfigurator : ContextAwareBase(), Configurator {

    /**
     * Steps aside when the user supplies their own config, so logback's next configurator loads
     * it; otherwise this installs the default and stops the chain.
     */
    override fun configure(loggerContext: LoggerContext): Configurator.ExecutionStatus {
        val custom = System.getProperty("logback.configurationFile") != null ||
            javaClass.classLoader.getResource("logback-test.xml") != null
        if (custom) return Configurator.ExecutionStatus.INVOKE_NEXT_IF_ANY
        install(loggerContext)
        return Configurator.ExecutionStatus.DO_NOT_INVOKE_NEXT_IF_ANY
    }

    fun install(loggerContext: LoggerContext) {
        // Only adopts the passed context when none is set yet, so a context set earlier is kept.
        if (context == null) context = loggerContext
        val logDir = System.getProperty("allavel.logDir")
            ?: (System.getProperty("java.io.tmpdir") + "/allavel-launcher-logs")

        // Redaction of message bodies + stack traces.
        @Suppress("UNCHECKED_CAST")
        val registry = loggerContext.getObject("PATTERN_RULE_REGISTRY") as MutableMap<String, String>?
            ?: HashMap<String, String>().also { loggerContext.putObject("PATTERN_RULE_REGISTRY", it) }
        // Overrides the %msg and %ex conversion words for every pattern in this context. This has
        // to come before the encoders below start, because a pattern is parsed when its encoder
        // starts.
        registry["msg"] = RedactingMessageConverter::class.java.name
        registry["ex"] = RedactingThrowableConverter::class.java.name

        val console = ConsoleAppender<ILoggingEvent>().apply {
            context = loggerContext
            name = "CONSOLE"
            encoder = encoder(loggerContext, "%d{HH:mm:ss.SSS} %-5level [%thread] %logger{24} - %msg%n%ex")
            start()
        }
        val rolling = RollingFileAppender<ILoggingEvent>().apply appender@{
            context = loggerContext
            name = "FILE"
            file = "$logDir/launcher.log"
            rollingPolicy = TimeBasedRollingPolicy<ILoggingEvent>().apply {
                context = loggerContext
                // The policy takes its settings from the parent appender, so the parent is set
                // before start().
                setParent(this@appender)
                fileNamePattern = "$logDir/launcher.%d{yyyy-MM-dd}.log"
                // Keeps 14 daily files, and no more than 100MB in total, whichever limit is hit
                // first.
                maxHistory = 14
                setTotalSizeCap(FileSize.valueOf("100MB"))
                start()
            }
            encoder = encoder(loggerContext, "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{36} - %msg%n%ex")
            start()
        }
        // These clients log at WARN and above, while everything else logs at INFO.
        loggerContext.getLogger("io.ktor").level = Level.WARN
        loggerContext.getLogger("okhttp3").level = Level.WARN
        loggerContext.getLogger(Logger.ROOT_LOGGER_NAME).apply {
            level = Level.INFO
            addAppender(console)
            addAppender(rolling)
        }
    }

    private fun encoder(ctx: LoggerContext, pattern: String) =
        PatternLayoutEncoder().apply { context = ctx; this.pattern = pattern; start() }
}
