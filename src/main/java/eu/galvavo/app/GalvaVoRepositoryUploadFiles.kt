/*
 * Uploads a list of content URIs to a library as one hand-built multipart/form-data POST, then
 * parses the server's upload summary. The body holds the optional form fields first, then one file
 * part per URI, then the closing boundary. It is written in full before the response code is read.
 */
package eu.galvavo.app

import android.content.Context
import android.net.Uri
import java.io.DataOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GalvaVoRepository.uploadFilesRequest(
    libraryId: String,
    baseUrl: String,
    apiKey: String,
    folder: String?,
    overwrite: Boolean,
    uris: List<Uri>,
    context: Context
): UploadResult = withContext(Dispatchers.IO) {
    // The random UUID makes it unlikely that the boundary text appears inside any file's bytes.
    val boundary = "----GalvaVo${UUID.randomUUID()}"
    val path = "/api/libraries/$libraryId/upload"
    val connection = createConnection(baseUrl, path, apiKey, "POST")
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    DataOutputStream(connection.outputStream).use { output ->
        if (!folder.isNullOrBlank()) {
            writeFormField(output, boundary, "path", folder)
        }
        if (overwrite) {
            writeFormField(output, boundary, "overwrite", "true")
        }
        // Without overwrite, the server skips files that already exist with the same size
        if (!overwrite) {
            writeFormField(output, boundary, "skipIfSameSize", "true")
        }
        uris.forEach { uri ->
            val fileName = resolveFileName(context.contentResolver, uri)
            // The resolver's MIME type is preferred, and guessMimeType on the file name covers
            // URIs it cannot type.
            val contentType = context.contentResolver.getType(uri)
                ?: guessMimeType(fileName)
            writeFileField(context.contentResolver, output, boundary, "file", fileName, contentType, uri)
        }
        // The closing delimiter is the boundary with two trailing dashes; without it the multipart
        // body has no end.
        output.writeBytes("--$boundary--\r\n")
        output.flush()
    }
    val status = connection.responseCode
    val body = readBody(connection, status)
    if (status !in 200..299) {
        throwLocalHttpException("Yukleme basarisiz", path, connection, status, body)
    }
    parseUploadResult(body)
}
