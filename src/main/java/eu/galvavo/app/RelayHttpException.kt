package eu.galvavo.app

/**
 * Keeps status code, request path and raw body alongside the message; file-private.
 */
private class RelayHttpException(
    val statusCode: Int,
    val requestPath: String,
    val responseBody: String,
    message: String
) : IllegalStateException(message)
