package com.allavel.launcher.core.platform

import java.util.concurrent.TimeUnit

/** Host platform, detected lazily on first use. */
object Platform {

    val current: PlatformInfo by lazy { detect() }

    /** The OS alone, without detecting the rest of [current]. Same value as `current.os`. */
    val os: OsFamily by lazy { detectOs() }

    private fun detectOs(): OsFamily = when {
        System.getProperty("os.name").lowercase().startsWith("windows") -> OsFamily.WINDOWS
        System.getProperty("os.name").lowercase().let { it.startsWith("mac") || it.startsWith("darwin") } -> OsFamily.MACOS
        else -> OsFamily.LINUX
    }

    private fun detect(): PlatformInfo {
        val os = detectOs()

        // Exact names match first, so "arm64" and "aarch64" never reach the ARM32 prefix test; any
        // other unknown value is treated as X64.
        val arch = when (System.getProperty("os.arch").lowercase()) {
            "aarch64", "arm64" -> CpuArch.ARM64
            "x86_64", "amd64", "x64" -> CpuArch.X64
            "x86", "i386", "i486", "i586", "i686" -> CpuArch.X86
            else -> if (System.getProperty("os.arch").lowercase().startsWith("arm")) CpuArch.ARM32 else CpuArch.X64
        }

        // A missing os.version becomes "0" rather than null.
        val rawVersion = System.getProperty("os.version") ?: "0"
        // On Windows, append the registry's CurrentBuildNumber to os.version.
        val osVersion = if (os == OsFamily.WINDOWS) windowsVersion(rawVersion) else rawVersion

        return PlatformInfo(os, arch, osVersion)
    }

    /** [major] plus `.CurrentBuildNumber` from the registry, or [major] alone if that can't be read. */
    private fun windowsVersion(major: String): String = runCatching {
        // Any failure here, including a timeout with partial output, falls back to [major].
        val process = ProcessBuilder(
            "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
            "/v", "CurrentBuildNumber",
        )
            .redirectErrorStream(true)
            .start()
        val out = ProcessOutput.collect(process, 5, TimeUnit.SECONDS).output
        // E.g. a line "CurrentBuildNumber    REG_SZ    19045" with major "10.0" yields
        // "10.0.19045"; no match keeps major alone.
        val build = Regex("""CurrentBuildNumber\s+REG_SZ\s+(\d+)""").find(out)?.groupValues?.get(1)
        if (build != null) "$major.$build" else major
    }.getOrDefault(major)
}
