/*
 * Posts a JSON favorite toggle for one relative path in a library, off the main thread, and
 * returns the favorite state the server confirms.
 */
package eu.galvavo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun GalvaVoRepository.setFavoriteRequest(
    libraryId: String,
    baseUrl: String,
    apiKey: String,
    relativePath: String,
    favorite: Boolean
): Boolean = withContext(Dispatchers.IO) {
    val requestPath = "/api/libraries/$libraryId/favorites"
    val connection = createConnection(baseUrl, requestPath, apiKey, "POST")
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    // The body is written before responseCode is read, because reading the code is what sends the
    // request and collects the reply.
    connection.outputStream.use { output ->
        output.write(JSONObject().put("path", relativePath).put("favorite", favorite).toString().toByteArray())
    }
    val status = connection.responseCode
    val body = readBody(connection, status)
    // Any non-2xx status ends in throwLocalHttpException, so the JSON below is only parsed for a
    // successful reply.
    if (status !in 200..299) {
        throwLocalHttpException("Favori guncellenemedi", requestPath, connection, status, body)
    }
    // The server's answer wins; the requested state is the fallback
    JSONObject(body).optBoolean("favorite", favorite)
}
