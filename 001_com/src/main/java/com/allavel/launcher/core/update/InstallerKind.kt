package com.allavel.launcher.core.update

/** The installer formats an update manifest offers; [id] is the manifest `kind` and the file extension. */
enum class InstallerKind(val id: String) {
    MSI("msi"),
    ZIP("zip"),
    DMG("dmg"),
    DEB("deb"),
    RPM("rpm"),
    APPIMAGE("AppImage"),
}
