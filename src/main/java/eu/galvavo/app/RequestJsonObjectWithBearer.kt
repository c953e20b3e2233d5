/*
 * Fetches a JSON object with a bearer-token GET on the IO dispatcher. Non-2xx replies become
 * RelayHttpException and I/O failures become RelayNetworkException.
 */
package eu.galvavo.app

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun GalvaVoRepository.requestJsonObjectWithBearerRequest(baseUrl: String, path: String, accessToken: String): JSONObject =
    withContext(Dispatchers.IO) {
        try {
            val connection = createBearerConnection(baseUrl, path, accessToken, "GET")
            val code = connection.responseCode
            val body = readBody(connection, code)
            if (code in 200..299) return@withContext JSONObject(body)
            throw relayHttpException("Relay istegi basarisiz", path, code, body)
        } catch (error: RelayHttpException) {
            // This clause comes before the IOException one, so a relay HTTP error reaches the
            // caller unchanged and is never wrapped as a network error.
            throw error
        } catch (error: IOException) {
            throw RelayNetworkException(error)
        }
    }
