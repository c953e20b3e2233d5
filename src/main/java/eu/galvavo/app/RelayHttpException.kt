package eu.galvavo.app

/**
 * Keeps status code, request path and raw body alongside the message.
 */
internal class RelayHttpException(
    val statusCode: Int,
    val requestPath: String,
    val responseBody: String,
    message: String
) : IllegalStateException(message)

/**
 * The message is the action label and the relay's own "error" text, or the status when it sent none.
 */
internal fun relayHttpException(actionLabel: String, path: String, statusCode: Int, body: String): RelayHttpException =
    RelayHttpException(statusCode, path, body, "$actionLabel: ${extractError(body) ?: "HTTP $statusCode"}")
