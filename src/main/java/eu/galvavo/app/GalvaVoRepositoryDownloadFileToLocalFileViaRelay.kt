/*
 * Streams a library file from a device through the relay proxy into a local File and returns the
 * byte count that copyTo yields and use passes out. Non-2xx replies become relay HTTP exceptions,
 * and other I/O failures are wrapped as RelayNetworkException.
 */
package eu.galvavo.app

import java.io.File
import java.io.IOException

internal suspend fun downloadFileToLocalFileViaRelayRequest(
    deviceId: String,
    libraryId: String,
    filePath: String,
    relayUrl: String,
    accessToken: String,
    destination: File
): Long {
    return try {
        val path = "/api/proxy/${GalvaVoRepository.encode(deviceId)}/libraries/${GalvaVoRepository.encode(libraryId)}/content?path=${GalvaVoRepository.encode(filePath)}"
        val conn = GalvaVoRepository.createBearerConnection(GalvaVoRepository.normalizeRelayUrl(relayUrl), path, accessToken, "GET")
        val code = conn.responseCode
        if (code !in 200..299) {
            val body = GalvaVoRepository.readBody(conn, code)
            throw relayHttpException("Relay cihaza kayit basarisiz", path, code, body)
        }
        // Folders are created only after a 2xx reply, so a failed request adds none. If mkdirs
        // fails, outputStream then throws an IOException.
        destination.parentFile?.mkdirs()
        destination.outputStream().use { output ->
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
