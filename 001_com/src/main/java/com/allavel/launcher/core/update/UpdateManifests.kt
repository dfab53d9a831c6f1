package com.allavel.launcher.core.update

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.CpuArch
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.core.storage.SafePaths
import kotlin.text.Regex

/**
 * Pure update-manifest logic: parse the manifest JSON and resolve the one file
 * to install for this machine and channel, or none. The network fetch and the
 * launch are separate, platform-specific seams; what is decided and validated
 * here is entirely testable without I/O.
 */
object UpdateManifests {

    /**
     * The largest installer the launcher will download — a defensive bound far
     * above any real installer, so a hostile or corrupt manifest cannot
     * trigger an unbounded read.
     */
    const val MAX_INSTALLER_BYTES: Long = 1024L * 1024L * 1024L

    /**
     * Exactly 64 lowercase hex characters, which is 256 bits. Digests are lowercased before
     * matching.
     */
    private val SHA256 = Regex("^[0-9a-f]{64}$")

    /** Parse an update-manifest body. */
    fun parse(json: String): UpdateManifest =
        launcherJson.decodeFromString(UpdateManifest.serializer(), json)

    /** The installer kind this machine installs as for a channel. */
    fun kindFor(os: OsFamily, channel: InstallChannel = InstallChannel.Standard): InstallerKind =
        kindsFor(os, channel).first()

    /**
     * Deterministic preference-ordered installer kinds this machine can execute,
     * honouring the install channel.
     */
    fun kindsFor(os: OsFamily, channel: InstallChannel = InstallChannel.Standard): List<InstallerKind> = when (os) {
        // Every branch yields at least one kind, so first() in kindFor cannot throw.
        OsFamily.WINDOWS -> listOf(InstallerKind.MSI)
        OsFamily.MACOS -> listOf(InstallerKind.ZIP, InstallerKind.DMG)
        OsFamily.LINUX -> listOf(
            when (channel) {
                is InstallChannel.AppImage -> InstallerKind.APPIMAGE
                // Standard and every other non-AppImage, non-Rpm channel fall through to DEB.
                InstallChannel.Rpm -> InstallerKind.RPM
                else -> InstallerKind.DEB
            }
        )
    }

    /**
     * The manifest's architecture token (`x64` / `arm64`) for this machine, or
     * null when the machine's architecture has none.
     */
    fun archId(arch: CpuArch): String? = when (arch) {
        CpuArch.X64 -> "x64"
        CpuArch.ARM64 -> "arm64"
        else -> null
    }

    /**
     * Select the one update file to install for this machine, or null when
     * there is no update this machine can take (unsupported architecture, no
     * installer for the channel, or one whose digest / URL / kind is not
     * trustworthy). The URL is vetted against [policy], the digest and size are
     * required to be well-formed, and the kind must match both the resolved preferred
     * installer and the file extension — a manifest that mismatches any of that is
     * rejected outright rather than partially trusted.
     */
    fun select(
        manifest: UpdateManifest,
        platform: PlatformInfo,
        policy: UpdateUrlPolicy,
        channel: InstallChannel = InstallChannel.Standard,
    ): AvailableUpdate? {
        // An architecture with no manifest token can match no entry, so stop before scanning
        // files.
        val arch = archId(platform.arch) ?: return null
        val os = when (platform.os) {
            OsFamily.WINDOWS -> "windows"
            OsFamily.MACOS -> "macos"
            OsFamily.LINUX -> "linux"
        }
        // Kinds are tried in preference order, and the first kind with an entry for this os and
        // arch wins. On macOS a ZIP entry therefore shadows any DMG entry.
        val (kind, entry) = kindsFor(platform.os, channel).firstNotNullOfOrNull { preferred ->
            manifest.files.firstOrNull { file ->
                file.os == os &&
                    file.arch == arch &&
                    file.kind == preferred.id
            }?.let { preferred to it }
        } ?: return null
        // Lowercasing first lets an uppercase hex digest pass the lowercase-only pattern. The
        // lowercased form is what gets returned.
        val sha = entry.sha256.lowercase()

        // Any failed check rejects the update outright. There is no retry with a less preferred
        // kind. Size must lie in 1..1,073,741,824 bytes (1 GiB), so a zero or negative size fails.
        // The extension check lowercases the file name only.
        if (
            !policy.isAllowed(entry.url) ||
            !sha.matches(SHA256) ||
            !(1..MAX_INSTALLER_BYTES).contains(entry.size) ||
            !SafePaths.isSafeFileName(entry.name) ||
            !entry.name.lowercase().endsWith(".${kind.id}") ||
            SemVer.parse(entry.version) == null
        ) return null

        // Only trust release notes that describe this very version.
        val notes = manifest.notes?.takeIf { SemVer.parse(it.version) == SemVer.parse(entry.version) }

        return AvailableUpdate(
            version = entry.version,
            kind = kind,
            fileName = entry.name,
            url = entry.url,
            size = entry.size,
            sha256 = sha,
            notes = notes,
        )
    }
}
