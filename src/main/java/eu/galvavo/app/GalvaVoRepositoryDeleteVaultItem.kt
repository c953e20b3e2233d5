/*
 * Deletes a vault item through either the relay or the local server and attaches the vault session
 * token. A failed response is reported with the exception helper that matches the chosen
 * transport.
 */
package eu.galvavo.app

internal suspend fun GalvaVoRepository.deleteVaultItemRequest(
    bearerAuth: Boolean,
    baseUrl: String,
    path: String,
    auth: String,
    sessionToken: String,
) {
    // bearerAuth picks the connection factory here and, further down, the error helper that
    // reports a failure.
    val connection = if (bearerAuth) {
        createBearerConnection(baseUrl, path, auth, "DELETE")
    } else {
        createConnection(baseUrl, path, auth, "DELETE")
    }
    // The header must be set before responseCode is read, because reading it sends the request.
    connection.setRequestProperty("X-GalvaVo-Vault-Session", sessionToken)
    val responseCode = connection.responseCode
    val body = readBody(connection, responseCode)
    if (responseCode !in 200..299) {
        if (bearerAuth) {
            throw relayHttpException("Vault ogesi silinemedi", path, responseCode, body)
        }
        throwLocalHttpException("Vault ogesi silinemedi", path, connection, responseCode, body)
    }
}
