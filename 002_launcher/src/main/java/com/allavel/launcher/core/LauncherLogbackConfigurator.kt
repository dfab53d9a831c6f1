/*
 * Configures Logback in code with a console appender and a daily-rolling file appender on the root
 * logger, and remaps the msg and ex conversion words to redacting converters. configure steps
 * aside, letting the next configurator run, when logback.configurationFile is set or
 * logback-test.xml is on the classpath; otherwise it calls install and stops the chain. install
 * can also be called directly.
 */
package com.allavel.launcher.core

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.Configurator
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.ConsoleAppender
import ch.qos.logback.core.CoreConstants
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy
import ch.qos.logback.core.spi.ContextAwareBase
import ch.qos.logback.core.util.FileSize
import org.slf4j.Logger

/** Writes rolling launcher logs, routing messages and exceptions through redacting converters. */
class LauncherLogbackConfigurator : ContextAwareBase(), Configurator {
    override fun configure(loggerContext: LoggerContext): Configurator.ExecutionStatus {
        val hasExplicitConfiguration = System.getProperty("logback.configurationFile") != null ||
            javaClass.classLoader.getResource("logback-test.xml") != null
        if (hasExplicitConfiguration) return Configurator.ExecutionStatus.INVOKE_NEXT_IF_ANY
        install(loggerContext)
        return Configurator.ExecutionStatus.DO_NOT_INVOKE_NEXT_IF_ANY
    }

    fun install(loggerContext: LoggerContext) {
        // The context is set only when it is still unset, so that ContextAwareBase status messages
        // go to a context.
        if (context == null) context = loggerContext
        // allavel.logDir overrides the log directory, which otherwise is a subfolder of the JVM
        // temp directory.
        val logsDir = System.getProperty("allavel.logDir")
            ?: "${System.getProperty("java.io.tmpdir")}/allavel-launcher-logs"

        // The pattern rule registry is shared through the logger context and created if it is
        // absent. The msg and ex entries must be replaced before the encoder calls below, because
        // each encoder starts its layout as soon as it is created.
        @Suppress("UNCHECKED_CAST")
        val registry = loggerContext.getObject(CoreConstants.PATTERN_RULE_REGISTRY) as MutableMap<String, String>?
            ?: HashMap<String, String>().also { loggerContext.putObject(CoreConstants.PATTERN_RULE_REGISTRY, it) }
        registry["msg"] = RedactingMessageConverter::class.java.name
        registry["ex"] = RedactingThrowableConverter::class.java.name

        val console = ConsoleAppender<ILoggingEvent>().apply {
            context = loggerContext
            name = "CONSOLE"
            encoder = encoder(loggerContext, "%d{HH:mm:ss.SSS} %-5level [%thread] %logger{24} - %msg%n%ex")
            start()
        }
        val file = RollingFileAppender<ILoggingEvent>().apply {
            context = loggerContext
            name = "FILE"
            setFile("$logsDir/launcher.log")
        }
        // The policy needs its parent and must be started before it is attached and file.start()
        // runs. It keeps 14 days of archives and removes the oldest once the archives together
        // exceed 100MB.
        val rolling = TimeBasedRollingPolicy<ILoggingEvent>().apply {
            context = loggerContext
            setParent(file)
            fileNamePattern = "$logsDir/launcher.%d{yyyy-MM-dd}.log"
            maxHistory = 14
            setTotalSizeCap(FileSize.valueOf("100MB"))
            start()
        }
        file.rollingPolicy = rolling
        file.encoder = encoder(loggerContext, "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{36} - %msg%n%ex")
        file.start()

        // io.ktor and okhttp3 are capped at WARN while the root logger stays at INFO, so those
        // clients' INFO and DEBUG output is dropped.
        loggerContext.getLogger("io.ktor").level = Level.WARN
        loggerContext.getLogger("okhttp3").level = Level.WARN
        val root = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME)
        root.level = Level.INFO
        root.addAppender(console)
        root.addAppender(file)
    }

    private fun encoder(ctx: LoggerContext, pattern: String): PatternLayoutEncoder =
        PatternLayoutEncoder().apply {
            context = ctx
            this.pattern = pattern
            start()
        }
}
