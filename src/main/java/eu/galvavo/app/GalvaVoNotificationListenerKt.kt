package eu.galvavo.app

/**
 * Store name under which the keys below are kept.
 */
private const val CompanionPrefs = "galvavo_companion_events"

private const val PendingNotifications = "pending_notifications"

private const val PendingClipboard = "pending_clipboard"

private const val LastClipboard = "last_clipboard"
