package com.allavel.launcher.features.worlds.maps

/**
 * Fit d'un fichier de carte face à la version du profil :
 * - EXACT : 1.20.**1** validé pour la version 1.20.**1**.
 * - CLOSE : mêmes mineurs (1.21 validé pour 1.21.5) — carte "probablement
 *   compatible", non garantie.
 * - OTHER : mineurs différents.
 */
enum class MapFit { EXACT, CLOSE, OTHER }
