/*
 * Turns a failed local HTTP response into an exception that keeps the status, path, body and retry
 * delay. Its message uses the server's error text or falls back to the status code.
 */
package eu.galvavo.app

internal class LocalHttpException(
    val statusCode: Int,
    val requestPath: String,
    val responseBody: String,
    val retryAfterSeconds: Int?,
    message: String,
) : IllegalStateException(message)

internal fun localHttpException(
    actionLabel: String,
    requestPath: String,
    statusCode: Int,
    responseBody: String,
    retryAfterSeconds: Int?,
): LocalHttpException {
    val reason = extractError(responseBody) ?: "HTTP $statusCode"
    /**
     * Added only when a retry delay is known; a delay of 30 appends a hint naming 30 seconds.
     */
    val retryHint = retryAfterSeconds?.let { ". $it sn sonra tekrar dene." }.orEmpty()
    return LocalHttpException(statusCode, requestPath, responseBody, retryAfterSeconds, "$actionLabel: $reason$retryHint")
}
