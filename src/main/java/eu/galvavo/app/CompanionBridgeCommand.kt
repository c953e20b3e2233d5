package eu.galvavo.app

/**
 * A PC request for the phone: a reply to the notification notificationId, or, without one, text
 * for the phone clipboard.
 */
internal data class CompanionBridgeCommand(
    val id: String,
    val type: String,
    val text: String,
    val notificationId: String?,
)
