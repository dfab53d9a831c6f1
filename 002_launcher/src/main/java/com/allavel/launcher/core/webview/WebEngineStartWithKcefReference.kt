package com.allavel.launcher.core.webview

import java.nio.file.Path
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound callable reference to [WebEngine.startWithKcef], used when starting an installed engine. */
internal class WebEngineStartWithKcefReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        WebEngine::class.java,
        "startWithKcef",
        "startWithKcef(Ljava/nio/file/Path;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0,
    ),
    suspend (Path) -> EngineStart {
    /**
     * Casts the stored receiver back to WebEngine, so constructing this with any other receiver
     * fails at call time with ClassCastException.
     */
    override suspend fun invoke(user: Path): EngineStart = (receiver as WebEngine).startWithKcef(user)
}
