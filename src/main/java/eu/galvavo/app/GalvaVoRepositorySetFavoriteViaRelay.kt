/*
 * Makes the same favorite update as the local request, but through a relay proxy route keyed by
 * device and library and authenticated with a bearer token. HTTP failures surface as
 * RelayHttpException and transport failures as RelayNetworkException, so callers can tell them
 * apart.
 */
package eu.galvavo.app

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun GalvaVoRepository.setFavoriteViaRelayRequest(
    deviceId: String,
    libraryId: String,
    relayUrl: String,
    accessToken: String,
    relativePath: String,
    favorite: Boolean
): Boolean = withContext(Dispatchers.IO) {
    try {
        // Both ids are encoded because each becomes a path segment of the proxy route.
        val relayPath = "/api/proxy/${encode(deviceId)}/libraries/${encode(libraryId)}/favorites"
        val connection = createBearerConnection(normalizeRelayUrl(relayUrl), relayPath, accessToken, "POST")
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { output ->
            output.write(JSONObject().put("path", relativePath).put("favorite", favorite).toString().toByteArray())
        }
        val status = connection.responseCode
        val body = readBody(connection, status)
        if (status !in 200..299) {
            throw relayHttpException("Relay favori guncellenemedi", relayPath, status, body)
        }
        JSONObject(body).optBoolean("favorite", favorite)
    } catch (error: RelayHttpException) {
        throw error
    } catch (error: IOException) {
        // Transport failures are reported separately from HTTP errors
        throw RelayNetworkException(error)
    }
}
