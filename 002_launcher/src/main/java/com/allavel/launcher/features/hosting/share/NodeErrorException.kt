package com.allavel.launcher.features.hosting.share

import java.io.IOException

/**
 * The node answered with an error. [code] is the error code exactly as the node sent it.
 */
class NodeErrorException(val code: String?, detail: String?) : IOException("node error $code: $detail")
