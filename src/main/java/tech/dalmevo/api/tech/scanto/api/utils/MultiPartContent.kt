package tech.dalmevo.api.tech.scanto.api.utils

import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import kotlinx.coroutines.io.ByteWriteChannel
import kotlinx.coroutines.io.writeStringUtf8

/**
 * A multipart/form-data request body: text fields and file parts, written in the order added.
 */
class MultiPartContent(private val parts: List<Part>) : OutgoingContent.WriteChannelContent() {

    private val boundary = "ScantoBoundary" + System.nanoTime()

    override val contentType = ContentType.MultiPart.FormData.withParameter("boundary", boundary)

    class Part(val name: String, val filename: String?, val writer: suspend ByteWriteChannel.() -> Unit)

    override suspend fun writeTo(channel: ByteWriteChannel) {
        for (part in parts) {
            channel.writeStringUtf8("--$boundary\r\n")
            if (part.filename != null) {
                channel.writeStringUtf8("Content-Disposition: form-data; name=\"${part.name}\"; filename=\"${part.filename}\"\r\n")
                channel.writeStringUtf8("Content-Type: application/octet-stream\r\n\r\n")
            } else {
                channel.writeStringUtf8("Content-Disposition: form-data; name=\"${part.name}\"\r\n\r\n")
            }
            part.writer(channel)
            channel.writeStringUtf8("\r\n")
        }
        channel.writeStringUtf8("--$boundary--\r\n")
    }

    class Builder {
        private val parts = ArrayList<Part>()

        fun add(name: String, text: String) {
            parts.add(Part(name, null) { writeStringUtf8(text) })
        }

        fun add(name: String, filename: String? = null, writer: suspend ByteWriteChannel.() -> Unit) {
            parts.add(Part(name, filename, writer))
        }

        fun add(name: String, bytes: ByteArray, filename: String? = null) {
            add(name, filename) { writeFully(bytes, 0, bytes.size) }
        }

        fun build() = MultiPartContent(parts)
    }

    companion object {
        fun build(block: Builder.() -> Unit) = Builder().apply(block).build()
    }
}
