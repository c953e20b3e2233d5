/*
 * Logs in to the relay by POSTing the username and password as JSON to the normalized relay URL,
 * and returns the accessToken from the reply. Network IOExceptions are wrapped in
 * RelayNetworkException.
 */
package eu.galvavo.app

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun GalvaVoRepository.relayLoginRequest(
    relayUrl: String,
    username: String,
    password: String
): String = withContext(Dispatchers.IO) {
    try {
        val requestPath = "/api/auth/login"
        val connection = createRelayConnection(normalizeRelayUrl(relayUrl), requestPath, "POST")
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

        val payload = JSONObject()
            .put("username", username)
            .put("password", password)
            .toString()

        connection.outputStream.use { stream ->
            stream.write(payload.toByteArray(Charsets.UTF_8))
        }

        val code = connection.responseCode
        val body = readBody(connection, code)
        if (code !in 200..299) {
            throw relayHttpException("Relay login basarisiz", requestPath, code, body)
        }

        // A reply without accessToken throws JSONException, which neither catch below handles.
        JSONObject(body).getString("accessToken")
    } catch (ex: RelayHttpException) {
        throw ex
    } catch (ex: IOException) {
        throw RelayNetworkException(ex)
    }
}
