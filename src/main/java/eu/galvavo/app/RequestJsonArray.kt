/*
 * Fetches a JSON array with an API-key GET request on the IO dispatcher.
 */
package eu.galvavo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

internal suspend fun GalvaVoRepository.requestJsonArrayRequest(baseUrl: String, path: String, apiKey: String): JSONArray =
    withContext(Dispatchers.IO) {
        val connection = createConnection(baseUrl, path, apiKey, "GET")
        val code = connection.responseCode
        val body = readBody(connection, code)
        // Only 2xx bodies are parsed, and a body that is not an array throws JSONException. Other
        // statuses go to throwLocalHttpException.
        if (code in 200..299) return@withContext JSONArray(body)
        throwLocalHttpException("Istek basarisiz", path, connection, code, body)
    }
