/*
 * Defines the starter templates a new module can come from; each carries a bilingual Tr title and
 * description, English first and then Spanish, plus a list of permission strings.
 */
package com.allavel.launcher.features.modules

import com.allavel.launcher.i18n.Tr

/** The starter templates a new module can be created from. */
enum class ModuleTemplate(val title: Tr, val description: Tr, val permissions: List<String>) {
    /**
     * Lists storage as its single permission.
     */
    HELLO(
        Tr("Hello page", "Página de saludo"),
        Tr(
            "A page with a heading, a text and a button that counts clicks. The smallest module that does something.",
            "Una página con un título, un texto y un botón que cuenta los clics. El módulo más pequeño que hace algo.",
        ),
        listOf("storage"),
    ),
    /**
     * Lists only instances.read, the permission its description says reading instances requires.
     */
    INSTANCES(
        Tr("Instance list", "Lista de instancias"),
        Tr(
            "A page that lists your instances with their Minecraft version and loader (needs the permission to read instances).",
            "Una página que lista tus instancias con su versión de Minecraft y cargador (necesita el permiso para leer instancias).",
        ),
        listOf("instances.read"),
    ),
}
