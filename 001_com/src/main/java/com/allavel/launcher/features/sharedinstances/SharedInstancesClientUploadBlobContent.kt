/*
 * Lets a ktor client send a file as a request body, opening the file through a read channel when
 * the body is read.
 */
package com.allavel.launcher.features.sharedinstances

import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.util.cio.readChannel
import io.ktor.utils.io.ByteReadChannel
import java.nio.file.Path

/** Streams a file as an octet-stream upload body of known length. */
internal class SharedInstancesClientUploadBlobContent(size: Long, private val file: Path) :
    OutgoingContent.ReadChannelContent() {
    override val contentType = ContentType.Application.OctetStream
    /**
     * Supplied by the caller, not measured here, so it must match the file's real size.
     */
    override val contentLength = size
    override fun readFrom(): ByteReadChannel = file.readChannel()
}
