package eu.galvavo.app

/**
 * A catch for IllegalStateException also catches this; retryAfterSeconds may be null.
 */
private class LocalHttpException(
    val statusCode: Int,
    val requestPath: String,
    val responseBody: String,
    val retryAfterSeconds: Int?,
    message: String,
) : IllegalStateException(message)
