/*
 * Builds a multipart body with one part named "file" that carries the supplied image bytes under a
 * constant JPEG filename.
 */
package tech.dalmevo.api.api

import kotlin.coroutines.Continuation

import tech.dalmevo.api.tech.scanto.api.utils.MultiPartContent

internal class ScanPartBuilder(
    private val api: ScantoApi,
    private val collectionId: String,
    private val continuation: Continuation<*>,
    private val imageBytes: ByteArray
) : Function1<MultiPartContent.Builder, Unit> {
    override fun invoke(builder: MultiPartContent.Builder) {
        // The filename stays the same for every upload, and a second call would add a duplicate
        // part.
        builder.add("file", imageBytes, filename = "abc.jpg")
    }
}
