/*
 * Uploads one content URI to the vault as a chunked multipart POST. The connection uses bearer or
 * plain auth depending on bearerAuth, and the vault session token goes in a header. Errors are
 * routed by the same flag, and a success body is parsed into a VaultItemSummary.
 */
package eu.galvavo.app

import android.content.Context
import android.net.Uri
import java.io.DataOutputStream
import java.util.UUID
import org.json.JSONObject

internal suspend fun GalvaVoRepository.uploadVaultFileRequest(
    bearerAuth: Boolean,
    baseUrl: String,
    path: String,
    auth: String,
    context: Context,
    uri: Uri,
    sessionToken: String,
): VaultItemSummary {
    val boundary = "GalvaVoVault${UUID.randomUUID()}"
    val connection = if (bearerAuth) {
        createBearerConnection(baseUrl, path, auth, "POST")
    } else {
        createConnection(baseUrl, path, auth, "POST")
    }.apply {
        doOutput = true
        // Chunked streaming in 64 KiB pieces means HttpURLConnection does not buffer the whole
        // file to learn its length.
        setChunkedStreamingMode(64 * 1024)
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        setRequestProperty("X-GalvaVo-Vault-Session", sessionToken)
    }
    val resolver = context.contentResolver
    val fileName = resolveFileName(resolver, uri)
    DataOutputStream(connection.outputStream).use { output ->
        writeFileField(resolver, output, boundary, "file", fileName, guessMimeType(fileName), uri)
        output.writeBytes("--$boundary--\r\n")
    }
    val code = connection.responseCode
    val body = readBody(connection, code)
    if (code !in 200..299) {
        if (bearerAuth) {
            throw relayHttpException("Vault yuklemesi basarisiz", path, code, body)
        }
        // This is reached only when bearerAuth is false, because the bearer branch above has
        // already thrown.
        throwLocalHttpException("Vault yuklemesi basarisiz", path, connection, code, body)
    }
    return parseVaultItem(JSONObject(body))
}
