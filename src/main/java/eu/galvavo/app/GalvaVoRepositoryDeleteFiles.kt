package eu.galvavo.app

import java.io.IOException
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Moves the given files of a library to the PC's trash and returns how many were moved.
 */
internal suspend fun GalvaVoRepository.deleteFilesRequest(
    libraryId: String,
    baseUrl: String,
    apiKey: String,
    relativePaths: List<String>,
): Int {
    val path = "/api/libraries/$libraryId/delete"
    val connection = createConnection(baseUrl, path, apiKey, "POST")
    writeDeletePaths(connection, relativePaths)
    val code = connection.responseCode
    val body = readBody(connection, code)
    if (code !in 200..299) {
        throwLocalHttpException("Dosyalar silinemedi", path, connection, code, body)
    }
    return JSONObject(body).optInt("deletedCount", 0)
}

internal suspend fun GalvaVoRepository.deleteFilesViaRelayRequest(
    deviceId: String,
    libraryId: String,
    relayUrl: String,
    accessToken: String,
    relativePaths: List<String>,
): Int = try {
    val path = "/api/proxy/${encode(deviceId)}/libraries/${encode(libraryId)}/delete"
    val connection = createBearerConnection(normalizeRelayUrl(relayUrl), path, accessToken, "POST")
    writeDeletePaths(connection, relativePaths)
    val code = connection.responseCode
    val body = readBody(connection, code)
    if (code !in 200..299) {
        throw relayHttpException("Relay dosyalari silinemedi", path, code, body)
    }
    JSONObject(body).optInt("deletedCount", 0)
} catch (error: RelayHttpException) {
    throw error
} catch (error: IOException) {
    throw RelayNetworkException(error)
}

private fun writeDeletePaths(connection: HttpURLConnection, relativePaths: List<String>) {
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    val payload = JSONObject().put("paths", JSONArray(relativePaths)).toString()
    connection.outputStream.use { output ->
        output.write(payload.toByteArray(Charsets.UTF_8))
    }
}
