package com.allavel.launcher.content

/** Un archivo instalado y el candidato más reciente que lo actualiza. */
data class ContentUpdate(val file: ContentFile, val latest: Candidate)
