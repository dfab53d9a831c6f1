/*
 * Maps an operating system and CPU architecture to one of six fixed download descriptors for the
 * JBR CEF runtime. Each descriptor pairs a URL, built from the shared base and a platform token,
 * with an expected SHA-512 and byte size. RELEASE is not used to build the URLs; pkg repeats its
 * version and build text. forPlatform is the only lookup and returns null for any architecture
 * other than X64 or ARM64.
 */
package com.allavel.launcher.core.webview

import com.allavel.launcher.core.platform.CpuArch
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.PlatformInfo

/**
 * The KCEF runtime (JBR CEF) builds of [RELEASE], one per supported platform.
 */
object EnginePackages {

    const val RELEASE = "jbr-release-17.0.14b1367.22"

    /** Approximate installed size in bytes. */
    const val INSTALLED_SIZE_BYTES = 346_030_080L

    private const val BASE = "https://cache-redirector.jetbrains.com/intellij-jbr"

    /**
     * The token goes between the fixed version and build text, so "linux-x64" yields
     * .../jbr_jcef-17.0.14-linux-x64-b1367.22.tar.gz, whose part after the last slash becomes
     * EnginePackage.fileName.
     */
    private fun pkg(platform: String, sha512: String, size: Long) = EnginePackage(
        url = "$BASE/jbr_jcef-17.0.14-$platform-b1367.22.tar.gz",
        sha512 = sha512,
        size = size,
    )

    /**
     * The hash and size describe this exact archive, so they must change together with its URL.
     */
    val WINDOWS_X64 = pkg("windows-x64", "1f737ebb5f389dc7cee875d5308b44cbd8e3cdaa239cb1a6f39761e3c449ea54c8117777ca37cd8b04fee488dc212a70575139308afd84e4d17bd6909a5b5bf7", 220_026_686L)
    val WINDOWS_ARM64 = pkg("windows-aarch64", "31319c604a9e2f11861f283b260e6d5caaaea532d2ad7899bc3eb6869d902e01bab479db8f0ee7f41ddd182b050e2a924aea38ba461e9a2e032fc4d1531965a4", 198_102_673L)
    val LINUX_X64 = pkg("linux-x64", "1c875b43de4d20deb429a686331e4ea5c7c34c519569d1a3b785867d761ed002941203f79b19a338e4a49fab48a6cd4d35408a7356f55781e95c3d60c6c5a8d1", 202_428_847L)
    val LINUX_ARM64 = pkg("linux-aarch64", "1d8aa9594b80039b5c7aab31cb079e746c70f473bcbecf626378cd6897628e263161fbc2757f1b7300d1c7819e55d1b94e0a5d74ce1cce88c66201dcad18562b", 203_307_999L)
    val MACOS_X64 = pkg("osx-x64", "a4433a681dc22587d7535b573abc6af8f73bd2b49baabe75e7c7f60a4788b9ce1c2e591346572e55d4055f4c79fa84ef02176273e28726bc0afe227807cdf132", 202_815_438L)
    val MACOS_ARM64 = pkg("osx-aarch64", "448830f3058c40897bd748b5d0accf026f77c43b1f50d8f98e43bfc631dcf70d2c11ee111c2a5f1b20ad89254c99aa0569aa1a7770a359ceb6ab7f86079319a9", 193_482_575L)

    /** The package for this platform, or null if the CPU architecture is unsupported. */
    fun forPlatform(platform: PlatformInfo): EnginePackage? = when (platform.os) {
        // This when has no else branch, so a new OsFamily value needs its own branch here before
        // this compiles.
        OsFamily.WINDOWS -> when (platform.arch) {
            CpuArch.X64 -> WINDOWS_X64
            CpuArch.ARM64 -> WINDOWS_ARM64
            else -> null
        }
        OsFamily.LINUX -> when (platform.arch) {
            CpuArch.X64 -> LINUX_X64
            CpuArch.ARM64 -> LINUX_ARM64
            else -> null
        }
        OsFamily.MACOS -> when (platform.arch) {
            CpuArch.X64 -> MACOS_X64
            CpuArch.ARM64 -> MACOS_ARM64
            else -> null
        }
    }
}
