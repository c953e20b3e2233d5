/*
 * Sends an authenticated DELETE for one device to the relay. A status outside 2xx becomes a relay
 * HTTP exception, and an I/O failure becomes RelayNetworkException.
 */
package eu.galvavo.app

import java.io.IOException

internal suspend fun GalvaVoRepository.deleteRelayDeviceRequest(
    deviceId: String,
    relayUrl: String,
    accessToken: String,
) {
    try {
        val path = "/api/devices/${encode(deviceId)}"
        val connection = createBearerConnection(normalizeRelayUrl(relayUrl), path, accessToken, "DELETE")
        val responseCode = connection.responseCode
        val body = readBody(connection, responseCode)
        // Any status outside 200..299, such as 404, becomes an error built from the path, the code
        // and the body read above.
        if (responseCode !in 200..299) {
            throw relayHttpException("Relay cihazi kaldirilamadi", path, responseCode, body)
        }
    } catch (error: RelayHttpException) {
        // This clause is caught before IOException, so a relay HTTP error is rethrown as it is and
        // not wrapped as a network error.
        throw error
    } catch (error: IOException) {
        // Transport failures are reported separately from HTTP error responses.
        throw RelayNetworkException(error)
    }
}
