/*
 * Sends a JSON vault request with any HTTP method. The session header is added only for a
 * non-blank token, and a body only for a non-null payload. Errors are routed by bearerAuth.
 */
package eu.galvavo.app

import org.json.JSONObject

internal suspend fun GalvaVoRepository.vaultRequestObjectRequest(
    bearerAuth: Boolean,
    baseUrl: String,
    path: String,
    auth: String,
    method: String,
    sessionToken: String,
    payload: JSONObject?,
): JSONObject {
    val connection = if (bearerAuth) {
        createBearerConnection(baseUrl, path, auth, method)
    } else {
        createConnection(baseUrl, path, auth, method)
    }
    if (sessionToken.isNotBlank()) {
        connection.setRequestProperty("X-GalvaVo-Vault-Session", sessionToken)
    }
    if (payload != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // Writing the payload must happen before responseCode is read, because the response code
        // is what sends the request.
        connection.outputStream.use { output ->
            output.write(payload.toString().toByteArray(Charsets.UTF_8))
        }
    }
    val code = connection.responseCode
    val body = readBody(connection, code)
    if (code !in 200..299) {
        if (bearerAuth) {
            throw relayHttpException("Vault istegi basarisiz", path, code, body)
        }
        throwLocalHttpException("Vault istegi basarisiz", path, connection, code, body)
    }
    // A blank success body yields an empty JSONObject instead of a parse error.
    return if (body.isBlank()) JSONObject() else JSONObject(body)
}
