/*
 * Reports an HTTP error as an IOException that also keeps the numeric status code beside the
 * message.
 */
package eu.galvavo.app

import java.io.IOException

internal class MobileBridgeHttpException(
    val statusCode: Int,
    message: String,
) : IOException(message)
