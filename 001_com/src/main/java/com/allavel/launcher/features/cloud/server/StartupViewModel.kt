package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.CloudManageStrings
import com.allavel.launcher.features.cloud.api.Egg
import com.allavel.launcher.features.cloud.api.ServerRef
import com.allavel.launcher.features.cloud.api.Startup
import com.allavel.launcher.features.cloud.api.StartupBackend
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.features.cloud.ui.actionWithApiMessage
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.CoroutineScope

/**
 * VM del Startup tab: lo presentado del contenedor + las variables del egg + el PICKER DE EGG
 * (cambiar el tipo de server). Cada mutación recarga lo presentado.
 */
class StartupViewModel(
    private val api: StartupBackend,
    private val server: ServerRef,
    scope: CoroutineScope
) {
    /** Startup presentado + catálogo de eggs disponibles (para el picker). */
    val startup = Loader(scope) { api.get(server.apiId) }
    /**
     * Mutations below reload only startup, so this catalogue stays as first loaded.
     */
    val eggs = Loader(scope) { api.eggs() }

    /**
     * Guarda las variables editadas; sin cambios no toca el backend y devuelve Done. Recarga lo
     * presentado después.
     */
    suspend fun saveVariables(changed: Map<String, String>): ActionResult {
        // An empty map returns before the backend call and also skips the reload.
        if (changed.isEmpty()) return ActionResult.Done(null)
        // The reload in also runs once action has returned, whatever the result.
        return action(UiText.of(CloudManageStrings.variablesSaved)) {
            // Only the changed variables are sent.
            api.update(server.apiId, environment = changed)
        }.also { startup.load() }
    }

    /** Versión de Java = TAG de la imagen (`java_21` → 21). null si la imagen no es esa convención. */
    companion object {
        /**
         * Matched on the lowercased tag, so the underscore is optional and only the first one or
         * two digits are read: "Java_17" gives 17, "java8" gives 8, and "java_211" gives 21.
         */
        private val JAVA_TAG = Regex("""java_?(\d{1,2})""")
        /** Extrae la versión de Java del tag de la imagen, o null si no reconoce la convención. */
        fun javaOf(image: String): Int? =
            JAVA_TAG.find(image.lowercase())?.groupValues?.get(1)?.toIntOrNull()
    }

    /** Swap de imagen; recarga lo presentado. */
    suspend fun useImage(image: String): ActionResult =
        action(UiText.of(CloudManageStrings.saved)) {
            // Only the image is passed here.
            api.update(server.apiId, image = image)
        }.also { startup.load() }

    /** Guarda el comando de inicio; recarga lo presentado. */
    suspend fun saveCommand(command: String): ActionResult =
        action(UiText.of(CloudManageStrings.saved)) {
            // Only the command is passed here.
            api.update(server.apiId, command = command)
        }.also { startup.load() }

    /**
     * Cambia la VERSIÓN DE JAVA del server; [restart] se pasa al backend. Recarga lo presentado
     * después. Devuelve el mensaje del API como resultado.
     */
    suspend fun switchJava(version: Int, restart: Boolean): ActionResult =
        actionWithApiMessage { api.switchJava(server.uuid, version, restart) }.also { startup.load() }

    /** Cambia el EGG = TIPO de server; [wipe] se pasa al backend. Recarga. */
    suspend fun switchEgg(egg: Egg, wipe: Boolean): ActionResult =
        actionWithApiMessage { api.switchEgg(server.apiId, egg.id, wipe) }.also { startup.load() }
}
