package com.allavel.launcher.features.modules.runtime

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.features.modules.host.AiChatAccess
import com.allavel.launcher.features.modules.host.AiClient
import com.allavel.launcher.features.modules.host.HttpFetcher
import com.allavel.launcher.features.modules.host.HttpTransport
import com.allavel.launcher.features.modules.host.InstanceAccess
import com.allavel.launcher.features.modules.host.LaunchAccess
import com.allavel.launcher.features.modules.host.ModsAccess
import com.allavel.launcher.features.modules.host.ModsService
import com.allavel.launcher.features.modules.host.NotificationAccess
import com.allavel.launcher.features.modules.host.OkHttpTransport
import com.allavel.launcher.i18n.UiText

/**
 * Raíz de los servicios del host. Cada capacidad expuesta al módulo vive en su propia clase
 * ([InstanceAccess], [ModsAccess], [LaunchAccess], [HttpFetcher], [AiChatAccess] y [NotificationAccess]);
 * este archivo reúne el cableado y la confirmación.
 */
class ModuleHost(
    val services: AppServices,
    private val confirmer: Confirmer,
    private val alwaysAllow: AlwaysAllowStore,
    httpTransport: HttpTransport = OkHttpTransport(),
    aiBaseUrl: String = services.endpoints.ai,
    /**
     * Construye la extensión oficial de una instalación ([ModuleRuntime]) o devuelve `null`.
     * Por defecto ninguna instalación la tiene.
     */
    private val officialFactory: (ModuleRuntime, ModuleHost) -> OfficialExtension? = { _, _ -> null },
    /**
     * Proveedor del token de Allavel. Por defecto, la sesión real de la cuenta de Allavel.
     */
    aiToken: (suspend (force: Boolean) -> String)? = null,
) {
    /** Cliente de Modrinth del propio launcher. */
    val modrinth: ModrinthClient = services.modrinth

    /** Servicio de mods, creado al primer uso. */
    val modsService: ModsService by lazy { ModsService(services.content) }

    // These receive the host while it is still being built, so properties declared below (http,
    // aiClient, ai, notifications) are not yet set and their constructors must not read them.
    val instances = InstanceAccess(services, this)
    val mods = ModsAccess(this)
    val launches = LaunchAccess(services, this)
    val http = HttpFetcher(httpTransport)

    /** Cliente de IA; sin proveedor inyectado, usa el token de la cuenta de Allavel. */
    val aiClient = AiClient(services.http, aiBaseUrl, aiToken ?: { force -> services.allavel.accessToken(force) })

    // This must stay below aiClient, which it wraps, because property initialisers run in
    // declaration order.
    val ai = AiChatAccess(aiClient)

    val notifications = NotificationAccess(services)

    /** Versión del launcher. */
    val launcherVersion: String get() = com.allavel.launcher.core.AppInfo.version

    // There is no else branch, so adding an OsFamily value makes this fail to compile until it
    // gets its own string.
    fun os(): String = when (services.platform.os) {
        com.allavel.launcher.core.platform.OsFamily.WINDOWS -> "windows"
        com.allavel.launcher.core.platform.OsFamily.MACOS -> "macos"
        com.allavel.launcher.core.platform.OsFamily.LINUX -> "linux"
    }

    /** Idioma EFECTIVO (resuelve "seguir el sistema"). */
    fun locale(): String =
        services.settings.current.language.resolve().localeTag

    /**
     * Tema oscuro del sistema, si ya se conoce; mientras sea `null`, [theme] consulta el sistema
     * operativo en cada llamada.
     */
    @Volatile var systemDark: Boolean? = null

    /**
     * Modo de tema EFECTIVO: "light" o "dark". En "system" usa [systemDark] o consulta el sistema
     * operativo; si la consulta falla, se toma "dark".
     */
    fun theme(): String = when (services.settings.current.themeMode) {
        com.allavel.launcher.core.settings.ThemeMode.LIGHT -> "light"
        com.allavel.launcher.core.settings.ThemeMode.DARK -> "dark"
        com.allavel.launcher.core.settings.ThemeMode.SYSTEM -> {
            // A known systemDark wins; the OS is asked only when it is null, and a failed query
            // counts as dark.
            val dark = systemDark ?: runCatching {
                org.jetbrains.skiko.currentSystemTheme == org.jetbrains.skiko.SystemTheme.DARK
            }.getOrDefault(true)
            if (dark) "dark" else "light"
        }
    }

    /** Extensión oficial de una instalación concreta, o `null` si no la tiene. */
    fun officialExtension(runtime: ModuleRuntime): OfficialExtension? =
        officialFactory(runtime, this)

    /**
     * Solicita confirmación al usuario para realizar una operación privilegiada.
     *
     * Evalúa primero las concesiones "permitir siempre" para evitar diálogos redundantes. Si no hay
     * concesión persistente, espera la decisión del usuario; una denegación lanza [HostError].
     *
     * Durante `deactivate` se deniega sin preguntar.
     */
    fun confirm(
        runtime: ModuleRuntime,
        permission: String,
        action: UiText,
        items: List<UiText> = emptyList(),
    ) {
        // This is checked before the always-allow store, so even a permanently granted permission
        // is refused while the module is deactivating.
        if (runtime.deactivating) {
            throw HostError("user_denied", "Confirmations are not possible during deactivate")
        }
        // Grants are keyed by module id, the dev flag of its source and the permission, so a dev
        // source and a regular one with the same id hold separate grants.
        if (alwaysAllow.isAlwaysAllowed(runtime.id, runtime.source.dev, permission)) return
        val decision = runtime.token.await {
            confirmer.confirm(
                ConfirmRequest(
                    moduleId = runtime.id,
                    moduleName = runtime.manifest.name,
                    permission = permission,
                    action = action,
                    items = items,
                ),
            )
        }
        when (decision) {
            ConfirmDecision.DENY -> throw HostError("user_denied", "The user declined the action")
            // The grant is stored and the call returns normally, so this action proceeds and later
            // calls with the same key skip the dialog.
            ConfirmDecision.ALLOW_ALWAYS ->
                alwaysAllow.setAlwaysAllowed(runtime.id, runtime.source.dev, permission)
            ConfirmDecision.ALLOW -> Unit
        }
    }
}
