/*
 * Downloads a vault item into a content Uri over either a bearer relay connection or a local one.
 * It sends the vault session token as a header and returns the copied byte count.
 */
package eu.galvavo.app

import android.content.Context
import android.net.Uri

internal suspend fun downloadVaultItemRequest(
    bearerAuth: Boolean,
    baseUrl: String,
    path: String,
    auth: String,
    sessionToken: String,
    context: Context,
    destination: Uri
): Long {
    val connection = if (bearerAuth) GalvaVoRepository.createBearerConnection(baseUrl, path, auth, "GET") else GalvaVoRepository.createConnection(baseUrl, path, auth, "GET")
    // This must be set before responseCode is read, because reading it sends the request.
    connection.setRequestProperty("X-GalvaVo-Vault-Session", sessionToken)
    val code = connection.responseCode
    if (code !in 200..299) {
        val body = GalvaVoRepository.readBody(connection, code)
        // Relay calls fail with a relay HTTP exception, while local calls pass the connection to
        // throwLocalHttpException.
        if (bearerAuth) {
            throw relayHttpException("Vault dosyasi indirilemedi", path, code, body)
        }
        GalvaVoRepository.throwLocalHttpException("Vault dosyasi indirilemedi", path, connection, code, body)
    }
    return context.contentResolver.openOutputStream(destination).use { output ->
        checkNotNull(output) { "Hedef dosya acilamadi." }
        connection.inputStream.use { input ->
            input.copyTo(output)
        }
    }
}
