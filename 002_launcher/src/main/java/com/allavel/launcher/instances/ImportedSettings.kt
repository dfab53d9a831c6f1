/*
 * Reduces JVM argument strings and instance settings to allowlisted content. sanitizeLocalJvmArgs
 * splits on whitespace and keeps a token if it matches JVM_ALLOWED or -Xmn, is a simply shaped -XX
 * flag that is not blocklisted, or is a -D property whose lowercased name is in
 * ALLOWED_PROPERTIES. sanitize is stricter: it keeps only JVM_ALLOWED matches and clears the
 * command, env and port fields.
 */
package com.allavel.launcher.instances

/** Clasificacion conservadora de ajustes raw portables. */
object ImportedSettings {
    private val JVM_ALLOWED = listOf(
        Regex("^-Xm[sx][0-9]+[kKmMgG]?$"), // min/max memory
        Regex("^-Xss[0-9]+[kKmMgG]?$"), // tamano de pila de hilo
        Regex("^-XX:[+-](UseG1GC|UseZGC|ZGenerational|UseShenandoahGC|UseParallelGC|UseSerialGC|UnlockExperimentalVMOptions|AlwaysPreTouch|DisableExplicitGC|ParallelRefProcEnabled|PerfDisableSharedMem|UseStringDeduplication|UseNUMA|UseCompressedOops|AlwaysActAsServerClassMachine)$"),
        Regex("^-XX:(MaxGCPauseMillis|G1NewSizePercent|G1MaxNewSizePercent|G1HeapRegionSize|G1ReservePercent|G1HeapWastePercent|G1MixedGCCountTarget|InitiatingHeapOccupancyPercent|G1MixedGCLiveThresholdPercent|G1RSetUpdatingPauseTimePercent|SurvivorRatio|MaxTenuringThreshold|ConcGCThreads|ParallelGCThreads|SoftMaxHeapSize|ReservedCodeCacheSize|MetaspaceSize|MaxMetaspaceSize)=[0-9]+[kKmMgG]?$"),
    )

    private val ALLOWED_PROPERTIES = setOf(
        "fml.ignoreinvalidminecraftcertificates", "fml.ignorepatchdiscrepancies", "fml.readtimeout",
        "fml.earlyprogresswindow", "file.encoding", "stdout.encoding", "stderr.encoding",
        "sun.stdout.encoding", "sun.stderr.encoding", "sun.jnu.encoding",
        "java.net.preferipv4stack", "java.net.preferipv6addresses", "user.language", "user.country",
        "user.region", "log4j2.formatmsgnolookups", "forge.logging.console.level",
        "sun.java2d.opengl", "sun.java2d.d3d", "sun.java2d.uiscale", "java.awt.headless",
    )
    /**
     * Group 1 is the property name, and the value part is optional. For example,
     * "-Dfile.encoding=UTF-8" yields "file.encoding", which is allowed.
     */
    private val PROPERTY = Regex("^-D([A-Za-z0-9_.-]+)(=[A-Za-z0-9_.:+-]*)?$")
    private val SAFE_XX = Regex("^-XX:[+-][A-Za-z0-9]+$|^-XX:[A-Za-z0-9]+=[0-9]+[kKmMgG%]?$")
    /**
     * This pattern is anchored only at the start, so any flag name beginning with a listed word
     * also matches. For example, "-XX:+FlagsFinal" is caught by the Flags entry.
     */
    private val BLOCKED_XX = Regex("^-XX:[+-]?(OnError|OnOutOfMemoryError|Flags|VMOptionsFile|CompileCommandFile|CompileCommand|StartFlightRecording|FlightRecorderOptions|SharedArchiveFile|ArchiveClassesAtExit|ErrorFile|HeapDumpPath|LogFile|JVMCI.*|EnableJVMCI|UseJVMCICompiler)")

    /** Allowlist propia del launcher. */
    fun sanitizeLocalJvmArgs(args: String): String {
        // Blank tokens, such as the one produced by leading whitespace, match no pattern and are
        // dropped. Survivors are rejoined with single spaces.
        return args.split(Regex("\\s+")).filter { arg ->
            when {
                JVM_ALLOWED.any { it.matches(arg) } -> true
                Regex("^-Xmn[0-9]+[kKmMgG]?$").matches(arg) -> true
                // For example, "-XX:+UseLargePages" passes both checks and is kept.
                arg.startsWith("-XX:") -> SAFE_XX.matches(arg) && !BLOCKED_XX.containsMatchIn(arg)
                else -> PROPERTY.matchEntire(arg)?.groupValues?.get(1)?.lowercase() in ALLOWED_PROPERTIES
            }
        }.joinToString(" ")
    }

    /** Conserva solo los argumentos JVM permitidos y restablece los demas ajustes sensibles. */
    fun sanitize(settings: InstanceSettings): InstanceSettings {
        // -Xmn, other -XX flags and -D properties are all dropped here.
        val allowedJvm = settings.jvmArgs.split(Regex("\\s+")).filter { arg ->
            JVM_ALLOWED.any { it.matches(arg) }
        }.joinToString(" ")
        // The other fields are carried over unchanged by copy.
        return settings.copy(
            jvmArgs = allowedJvm,
            wrapperCommand = "",
            preLaunchCommand = "",
            postExitCommand = "",
            env = emptyMap(),
            serverPort = null,
        )
    }
}
