/*
 * Performs the same relay proxy download as the File variant, but writes into a content Uri
 * through the ContentResolver and returns the copied byte count.
 */
package eu.galvavo.app

import android.content.Context
import android.net.Uri
import java.io.IOException

internal suspend fun downloadFileViaRelayRequest(
    deviceId: String,
    libraryId: String,
    filePath: String,
    relayUrl: String,
    accessToken: String,
    context: Context,
    destination: Uri
): Long {
    return try {
        val path = "/api/proxy/${GalvaVoRepository.encode(deviceId)}/libraries/${GalvaVoRepository.encode(libraryId)}/content?path=${GalvaVoRepository.encode(filePath)}"
        val conn = GalvaVoRepository.createBearerConnection(GalvaVoRepository.normalizeRelayUrl(relayUrl), path, accessToken, "GET")
        val code = conn.responseCode
        if (code !in 200..299) {
            val body = GalvaVoRepository.readBody(conn, code)
            throw relayHttpException("Relay indirme basarisiz", path, code, body)
        }
        context.contentResolver.openOutputStream(destination).use { output ->
            checkNotNull(output) { "Hedef dosya acilamadi." }
            conn.inputStream.use { input ->
                input.copyTo(output)
            }
        }
    } catch (error: RelayHttpException) {
        throw error
    } catch (error: IOException) {
        throw RelayNetworkException(error)
    }
}
