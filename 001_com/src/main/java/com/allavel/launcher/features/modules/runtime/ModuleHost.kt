package com.allavel.launcher.features.modules.runtime

import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.settings.ThemeMode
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
import org.jetbrains.skiko.SystemTheme
import org.jetbrains.skiko.currentSystemTheme

/**
 * Dependencias y APIs de alto nivel compartidas por los runtimes de módulos.
 */
class ModuleHost(
    val services: AppServices,
    private val confirmer: Confirmer,
    private val alwaysAllow: AlwaysAllowStore,
    httpTransport: HttpTransport = OkHttpTransport(),
    aiBaseUrl: String = services.endpoints.ai,
    officialFactory: (ModuleRuntime, ModuleHost) -> OfficialExtension? = { _, _ -> null },
    aiToken: (suspend (Boolean) -> String)? = null,
) {
    /** Cliente Modrinth compartido. */
    val modrinth = services.modrinth

    /** Servicio de mods local usado por la API host; se crea al primer uso. */
    val modsService: ModsService by lazy { ModsService(services.content) }

    /** Facade para allavel.instances. */
    val instances = InstanceAccess(services, this)

    /** Facade para allavel.mods. */
    val mods = ModsAccess(this)

    /** Facade para allavel.launch. */
    val launches = LaunchAccess(services, this)

    /** Cliente HTTP para allavel.http. */
    val http = HttpFetcher(httpTransport)

    /** Cliente IA gateway allavel.ai. */
    val aiClient = AiClient(
        http = services.http,
        baseUrl = aiBaseUrl,
        token = aiToken ?: { force -> services.allavel.accessToken(force) },
    )

    /** Fachada IA para los módulos. */
    val ai = AiChatAccess(aiClient)

    /** Notificaciones in-app. */
    val notifications = NotificationAccess(services)

    /** Factory opcional para módulos oficiales packaged. */
    private val officialFactory = officialFactory

    /** Último modo oscuro conocido del sistema; si es null se consulta al sistema. */
    @Volatile
    var systemDark: Boolean? = null

    /** Versión del launcher. */
    val launcherVersion: String
        get() = AppInfo.version

    /** Nombre del SO para los módulos. */
    fun os(): String = when (services.platform.os) {
        // The when must cover every OsFamily value, so adding a new one will not compile until it
        // gets a name here.
        OsFamily.WINDOWS -> "windows"
        OsFamily.MACOS -> "macos"
        OsFamily.LINUX -> "linux"
    }

    /** Locale ya resuelto. */
    fun locale(): String = services.settings.current.language.resolve().localeTag

    /** Tema resuelto; en SYSTEM se asume oscuro si no se puede detectar. */
    fun theme(): String = when (services.settings.current.themeMode) {
        ThemeMode.LIGHT -> "light"
        ThemeMode.DARK -> "dark"
        ThemeMode.SYSTEM -> {
            // A value set in systemDark wins over detection. If detection throws, the result is
            // "dark".
            val dark = systemDark
                ?: runCatching { currentSystemTheme == SystemTheme.DARK }.getOrDefault(true)
            if (dark) "dark" else "light"
        }
    }

    /** Extensión oficial para el runtime, si la factory la provee. */
    fun officialExtension(runtime: ModuleRuntime): OfficialExtension? =
        officialFactory(runtime, this)

    /** Pide confirmación al usuario; lanza HostError si la deniega. */
    fun confirm(
        runtime: ModuleRuntime,
        permission: String,
        action: UiText,
        items: List<UiText> = emptyList(),
    ) {
        // This check comes before the always-allow lookup, so even a permanent grant is refused
        // while the module deactivates. Both cases raise "user_denied".
        if (runtime.deactivating) {
            throw HostError("user_denied", "Confirmations are not possible during deactivate")
        }
        // Permiso ya concedido para siempre: no se pregunta.
        if (alwaysAllow.isAlwaysAllowed(runtime.id, runtime.source.dev, permission)) return
        // The dialog is awaited through the runtime's token, so the wait is tied to that token
        // rather than running on its own.
        val decision = runtime.token.await {
            confirmer.confirm(ConfirmRequest(runtime.id, runtime.manifest.name, permission, action, items))
        }
        // Only DENY throws. ALLOW and ALLOW_ALWAYS both return normally and the caller goes on
        // with the action.
        when (decision) {
            ConfirmDecision.DENY -> throw HostError("user_denied", "The user declined the action")
            // The grant is keyed by module id, the source.dev flag and the permission. The same id
            // with a different dev flag is asked again.
            ConfirmDecision.ALLOW_ALWAYS -> alwaysAllow.setAlwaysAllowed(runtime.id, runtime.source.dev, permission)
            ConfirmDecision.ALLOW -> Unit
        }
    }
}
