package com.allavel.launcher.features.shortcuts

/**
 * Sources du catalogue de la recherche, en valeurs simples.
 */
data class PaletteSources(
    val sections: List<Pair<String, String>>,          // id de section + libellé
    val instances: List<Triple<String, String, String>>, // id, nom, version
    val worlds: List<PaletteWorld>,
    val pages: List<Pair<String, String>>,             // clé de page + libellé
    val commands: List<Pair<String, String>>,          // clé de commande + libellé
)
