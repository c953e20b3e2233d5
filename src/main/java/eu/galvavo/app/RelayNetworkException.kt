/*
 * Wraps any IOException in one fixed user-facing message and keeps the original as its cause.
 */
package eu.galvavo.app

import java.io.IOException

internal class RelayNetworkException(cause: IOException) : IOException(
    "Relay bağlantısına ulaşılamadı. İnternet veya Wi-Fi bağlantısını kontrol et.",
    cause
)
