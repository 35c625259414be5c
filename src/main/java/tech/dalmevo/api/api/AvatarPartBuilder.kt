/*
 * Builds a multipart body with one part named "file" that holds the given image bytes under a
 * fixed JPEG filename.
 */
package tech.dalmevo.api.api

import kotlin.coroutines.Continuation

import tech.dalmevo.api.tech.scanto.api.utils.MultiPartContent

internal class AvatarPartBuilder(
    private val api: ScantoApi,
    private val imageBytes: ByteArray,
    private val continuation: Continuation<*>
) : Function1<MultiPartContent.Builder, Unit> {
    override fun invoke(builder: MultiPartContent.Builder) {
        // Each call adds one part, so invoking the builder twice would add the bytes twice.
        builder.add("file", imageBytes, filename = "avatar.jpg")
    }
}
