/*
 * Streams a library file from the local server into a content-resolver Uri and returns the number
 * of bytes copied.
 */
package eu.galvavo.app

import android.content.Context
import android.net.Uri

internal suspend fun GalvaVoRepository.downloadFileRequest(
    libraryId: String,
    relativePath: String,
    baseUrl: String,
    apiKey: String,
    context: Context,
    targetUri: Uri,
): Long = run {
    // relativePath goes through encode because it is a query value, while libraryId is inserted as
    // it is.
    val path = "/api/libraries/$libraryId/content?path=${encode(relativePath)}"
    val connection = createConnection(baseUrl, path, apiKey, "GET")
    val responseCode = connection.responseCode
    // The body is read only on failure, to build the error. On success the stream stays available
    // for copying.
    if (responseCode !in 200..299) {
        throwLocalHttpException("Indirme basarisiz", path, connection, responseCode, readBody(connection, responseCode))
    }

    val output = context.contentResolver.openOutputStream(targetUri) ?: throw IllegalStateException("Hedef dosya acilamadi.")
    // use closes both streams even if copyTo throws, and the Long returned by copyTo becomes the
    // result of the run block.
    output.use { stream ->
        connection.inputStream.use { input ->
            input.copyTo(stream)
        }
    }
}
