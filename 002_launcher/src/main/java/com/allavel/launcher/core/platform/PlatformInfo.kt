package com.allavel.launcher.core.platform

/**
 * The derived strings below are recomputed from [os] and [arch] on each access; equality covers
 * all three fields.
 */
data class PlatformInfo(
    val os: OsFamily,
    val arch: CpuArch,
    /** OS version string; on Windows the build number is appended. */
    val osVersion: String,
) {
    /** Classpath separator for launching the game. */
    val classpathSeparator: String get() = if (os == OsFamily.WINDOWS) ";" else ":"

    /** Architecture string in Mojang's naming. */
    val mojangArch: String get() = when (arch) {
        CpuArch.X64 -> "x64"
        CpuArch.X86 -> "x86"
        CpuArch.ARM64 -> "arm64"
        CpuArch.ARM32 -> "arm32"
    }

    /**
     * Mojang's platform key for the java-runtime manifest (e.g. `"windows-x64"`,
     * `"mac-os-arm64"`, `"linux"`), or null when the combination has no Mojang runtime
     * (windows-arm32, Linux on ARM, macOS other than x64/arm64).
     */
    val mojangRuntimePlatform: String? get() = when (os) {
        OsFamily.WINDOWS -> when (arch) {
            CpuArch.X64 -> "windows-x64"
            CpuArch.X86 -> "windows-x86"
            CpuArch.ARM64 -> "windows-arm64"
            CpuArch.ARM32 -> null
        }
        // Only x64 and arm64 have a Mojang runtime on macOS.
        OsFamily.MACOS -> when (arch) {
            // The x64 key has no arch suffix; only arm64 adds one.
            CpuArch.X64 -> "mac-os"
            CpuArch.ARM64 -> "mac-os-arm64"
            else -> null
        }
        OsFamily.LINUX -> when (arch) {
            CpuArch.X64 -> "linux"
            // 32-bit Linux uses "i386", unlike the "x86" of Windows and [mojangArch].
            CpuArch.X86 -> "linux-i386"
            else -> null
        }
    }

    /** The Adoptium OS string for this platform. */
    val adoptiumOs: String get() = when (os) {
        OsFamily.WINDOWS -> "windows"
        OsFamily.MACOS -> "mac"
        OsFamily.LINUX -> "linux"
    }

    /** The Adoptium architecture string. */
    val adoptiumArch: String get() = when (arch) {
        CpuArch.X64 -> "x64"
        CpuArch.X86 -> "x86"
        // Adoptium says "aarch64" and "arm" where [mojangArch] says "arm64" and "arm32", so the
        // two mappings stay separate.
        CpuArch.ARM64 -> "aarch64"
        CpuArch.ARM32 -> "arm"
    }
}
