/*
 * Fetches a JSON object with an API-key GET request on the IO dispatcher.
 */
package eu.galvavo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun GalvaVoRepository.requestJsonObjectRequest(baseUrl: String, path: String, apiKey: String): JSONObject =
    withContext(Dispatchers.IO) {
        val connection = createConnection(baseUrl, path, apiKey, "GET")
        val code = connection.responseCode
        val body = readBody(connection, code)
        // Only 2xx bodies are parsed, and a body that is not an object throws JSONException. Other
        // statuses go to throwLocalHttpException.
        if (code in 200..299) return@withContext JSONObject(body)
        throwLocalHttpException("Istek basarisiz", path, connection, code, body)
    }
