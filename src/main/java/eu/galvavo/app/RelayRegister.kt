/*
 * Registers an account on a relay server and returns the access token it issues. The username and
 * password go out as a UTF-8 JSON POST body. Non-2xx replies raise RelayHttpException and I/O
 * failures raise RelayNetworkException.
 */
package eu.galvavo.app

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun GalvaVoRepository.relayRegisterRequest(relayUrl: String, username: String, password: String): String =
    withContext(Dispatchers.IO) {
        // The same path is reused in the HTTP error built for a failed status.
        val relativePath = "/api/auth/register"
        try {
            val connection = createRelayConnection(
                normalizeRelayUrl(relayUrl),
                relativePath,
                "POST",
            )
            // Without doOutput, the outputStream call below would fail.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val body = JSONObject()
                .put("username", username)
                .put("password", password)
                .toString()
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val code = connection.responseCode
            val response = readBody(connection, code)
            if (code !in 200..299) throw relayHttpException("Relay kayit basarisiz", relativePath, code, response)
            // A 2xx reply without a string accessToken makes getString throw JSONException, which
            // neither catch clause handles.
            JSONObject(response).getString("accessToken")
        } catch (error: RelayHttpException) {
            throw error
        } catch (error: IOException) {
            throw RelayNetworkException(error)
        }
    }
