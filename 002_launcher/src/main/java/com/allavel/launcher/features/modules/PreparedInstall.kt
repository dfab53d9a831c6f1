package com.allavel.launcher.features.modules

import com.allavel.launcher.features.modules.install.InstalledModule
import com.allavel.launcher.features.modules.market.MarketModule
import com.allavel.launcher.features.modules.market.MarketVersion
import com.allavel.launcher.features.modules.runtime.ModuleManifest
import com.allavel.launcher.features.modules.runtime.PackageValidator

/**
 * Instalação preparada antes da efetivação: módulo, versão, pacote validado,
 * hash e a instalação anterior, se houver.
 */
class PreparedInstall(
    val module: MarketModule,
    val version: MarketVersion,
    val pkg: PackageValidator.ValidatedPackage,
    val sha256: String,
    val official: Boolean,
    val previous: InstalledModule?,
    val bundled: Boolean = false,
) {
    /**
     * The permission checks read the validated package's manifest, not the market listing.
     * Example: manifest {a, b} with previous {a} adds {b} and needs consent. A first install
     * counts every manifest permission as added.
     */
    val manifest: ModuleManifest get() = pkg.manifest

    /** Permissões que o manifesto declara e a versão anterior não declarava. */
    val addedPermissions: Set<String> get() =
        manifest.permissions.toSet() - (previous?.permissions?.toSet() ?: emptySet())

    /** Consentimento necessário: primeira instalação ou permissões novas. */
    val needsConsent: Boolean get() = previous == null || addedPermissions.isNotEmpty()
}
