package eu.galvavo.app

internal suspend fun GalvaVoRepository.deleteVaultItemRequest(
    remote: Boolean,
    baseUrl: String,
    path: String,
    token: String,
    vaultSessionToken: String,
) {
    val connection = if (remote) {
        createBearerConnection(baseUrl, path, token, "DELETE")
    } else {
        createConnection(baseUrl, path, token, "DELETE")
    }
    // The vault session header is sent on both relay and local connections.
    connection.setRequestProperty("X-GalvaVo-Vault-Session", vaultSessionToken)
    val responseCode = connection.responseCode
    val body = readBody(connection, responseCode)
    if (responseCode !in 200..299) {
        // Relay and local failures raise different exception types.
        if (remote) {
            throw relayHttpException("Vault ogesi silinemedi", path, responseCode, body)
        }
        throwLocalHttpException("Vault ogesi silinemedi", path, connection, responseCode, body)
    }
}
