package com.allavel.launcher.features.library

import com.allavel.launcher.i18n.Tr

/**
 * User-facing messages for the command-line launch options.
 *
 * `%s` and `%d` in a string are format arguments; translations must keep them.
 */
object CommandLineStrings {

    /**
     * Shown when `--launch-instance-name` is used while its beta feature is off,
     * so the user learns which toggle enables it.
     */
    val betaOff = Tr(
        "--launch-instance-name needs the beta feature \"Command-line options\" " +
            "(Settings \u203A Beta features).",
        "--launch-instance-name necesita la funci\u00f3n beta \"Opciones de l\u00ednea " +
            "de comandos\" (Ajustes \u203A Funciones beta).",
    )

    /**
     * Shown when no instance has the given name. Its only argument is that name, while
     * ambiguousName takes the count first and then the name, so the two cannot share one format
     * call.
     */
    val noSuchName = Tr(
        "No instance is called \"%s\".",
        "Ninguna instancia se llama \"%s\".",
    )

    /**
     * Shown when more than one instance shares the given name; none of them is
     * launched.
     */
    val ambiguousName = Tr(
        "%d instances are called \"%s\": rename one or use --launch-instance <id> " +
            "(see --list-instances).",
        "%d instancias se llaman \"%s\": cambia el nombre de una o usa --launch-instance <id> " +
            "(ver --list-instances).",
    )
}
