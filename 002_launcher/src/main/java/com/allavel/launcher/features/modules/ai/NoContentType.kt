package com.allavel.launcher.features.modules.ai

/** Default content type of a list row: none is given, so every item maps to null. */
object NoContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so rows are never told apart by type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
