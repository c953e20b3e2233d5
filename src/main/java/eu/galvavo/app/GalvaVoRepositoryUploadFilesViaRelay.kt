/*
 * Uploads a list of content URIs to a device library through the relay's proxy upload path as one
 * multipart POST with bearer auth. The form fields go first: path, then overwrite or
 * skipIfSameSize. Each file part follows, then the closing boundary. The response is read only
 * after the output stream is closed. A non-2xx status becomes a relay HTTP exception, and any
 * other IOException is wrapped in RelayNetworkException.
 */
package eu.galvavo.app

import android.content.Context
import android.net.Uri
import java.io.DataOutputStream
import java.io.IOException
import java.util.UUID

internal suspend fun GalvaVoRepository.uploadFilesViaRelayRequest(
    deviceId: String,
    libraryId: String,
    relayUrl: String,
    accessToken: String,
    folder: String?,
    overwrite: Boolean,
    uris: List<Uri>,
    context: Context,
): UploadResult = try {
    // A random UUID makes it unlikely that the boundary text appears inside the file bytes being
    // streamed.
    val boundary = "----GalvaVo${UUID.randomUUID()}"
    val proxyPath = "/api/proxy/${encode(deviceId)}/libraries/${encode(libraryId)}/upload"
    val connection = createBearerConnection(
        baseUrl = normalizeRelayUrl(relayUrl),
        requestPath = proxyPath,
        accessToken = accessToken,
        method = "POST",
    ).apply {
        doOutput = true
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    }
    DataOutputStream(connection.outputStream).use { output ->
        if (!folder.isNullOrBlank()) writeFormField(output, boundary, "path", folder)
        if (overwrite) writeFormField(output, boundary, "overwrite", "true")
        // Without overwrite, ask the server to skip files it already has with the same size
        if (!overwrite) writeFormField(output, boundary, "skipIfSameSize", "true")
        uris.forEach { uri ->
            val fileName = resolveFileName(context.contentResolver, uri)
            // When the resolver reports no type, the MIME type is guessed from the resolved file
            // name instead.
            val contentType = context.contentResolver.getType(uri) ?: guessMimeType(fileName)
            writeFileField(context.contentResolver, output, boundary, "file", fileName, contentType, uri)
        }
        // The trailing "--" marks the end of the multipart body; it must come after the last file
        // part.
        output.writeBytes("--$boundary--\r\n")
        output.flush()
    }
    // Asking for the response code here is what sends the request, so it has to follow the closed
    // output block.
    val code = connection.responseCode
    val body = readBody(connection, code)
    if (code !in 200..299) {
        throw relayHttpException("Relay yukleme basarisiz", proxyPath, code, body)
    }
    parseUploadResult(body)
} catch (e: RelayHttpException) {
    // A RelayHttpException is caught and rethrown as is, so the IOException branch below never
    // wraps it.
    throw e
} catch (e: IOException) {
    // Any other transport failure is reported as a network error
    throw RelayNetworkException(e)
}
