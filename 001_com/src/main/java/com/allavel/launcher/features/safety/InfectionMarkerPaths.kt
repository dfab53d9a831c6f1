package com.allavel.launcher.features.safety

import com.allavel.launcher.core.AppServices

/** The marker paths shown to the user, home shortened for readability. */
private fun infectionMarkerPaths(
  services: AppServices,
  home: String,
): List<String> {
  val markers = MalwareRules.infectionMarkers(services.platform.os)
  // Replaces every occurrence of home in a path, not only a leading one.
  return markers.map { path -> path.toString().replace(home, "~") }
}
