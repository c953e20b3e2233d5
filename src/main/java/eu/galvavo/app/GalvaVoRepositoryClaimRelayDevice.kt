package eu.galvavo.app

import java.io.IOException

/**
 * Claims a PC registered on the relay for the logged-in account, so its proxy routes open to it.
 */
internal suspend fun GalvaVoRepository.claimRelayDeviceRequest(
    relayUrl: String,
    accessToken: String,
    deviceId: String,
) {
    try {
        val path = "/api/devices/${encode(deviceId)}/claim"
        val connection = createBearerConnection(normalizeRelayUrl(relayUrl), path, accessToken, "POST")
        val responseCode = connection.responseCode
        val body = readBody(connection, responseCode)
        if (responseCode !in 200..299) {
            throw relayHttpException("Relay cihazi eklenemedi", path, responseCode, body)
        }
    } catch (error: RelayHttpException) {
        throw error
    } catch (error: IOException) {
        throw RelayNetworkException(error)
    }
}
